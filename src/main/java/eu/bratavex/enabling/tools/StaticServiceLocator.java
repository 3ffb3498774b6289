package eu.bratavex.enabling.tools;

import org.springframework.beans.factory.annotation.Required;

/**
 * Locator of a service given once, in the Spring context: a local bean or a client proxy.
 */
public class StaticServiceLocator<T> implements ServiceLocator<T> {

	private T service;

	@Override
	public T getService() {
		return service;
	}

	@Required
	public void setService(final T service) {
		this.service = service;
	}
}

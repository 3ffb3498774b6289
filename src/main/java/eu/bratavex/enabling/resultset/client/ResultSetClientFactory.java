package eu.bratavex.enabling.resultset.client;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.enabling.resultset.rmi.ResultSetService;
import eu.bratavex.enabling.tools.ServiceResolver;

/**
 * Makes clients that read the records of a result set, given its endpoint reference, from the
 * result-set service that holds it, page by page.
 */
public class ResultSetClientFactory {

	private ServiceResolver serviceResolver;

	private final int pageSize = 100;

	public IterableResultSetClient getClient(final W3CEndpointReference epr) {
		return new IterableResultSetClient(serviceResolver.getService(ResultSetService.class, epr), serviceResolver.getResourceIdentifier(epr),
				pageSize);
	}

	public ServiceResolver getServiceResolver() {
		return serviceResolver;
	}

	@Required
	public void setServiceResolver(final ServiceResolver serviceResolver) {
		this.serviceResolver = serviceResolver;
	}
}

package eu.bratavex.soap;

/**
 * Tells where a published endpoint of type T answers.
 */
public interface EndpointReferenceBuilder<T> {

	String getAddress(T endpoint);
}

package eu.bratavex.enabling.tools;

/**
 * Hands out the one service of type T that a component talks to.
 */
public interface ServiceLocator<T> {

	T getService();
}

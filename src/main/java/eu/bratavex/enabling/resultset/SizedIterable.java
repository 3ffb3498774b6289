package eu.bratavex.enabling.resultset;

/**
 * An iterable that knows how many elements it gives.
 */
public interface SizedIterable<T> extends Iterable<T> {

	int getNumberOfElements();
}

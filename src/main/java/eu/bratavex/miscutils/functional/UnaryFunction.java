package eu.bratavex.miscutils.functional;

/**
 * A function of one argument of type K giving a T.
 */
public interface UnaryFunction<T, K> {

	T evaluate(K arg);
}

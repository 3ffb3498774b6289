package eu.bratavex.miscutils.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Collections that are never null.
 */
public class EnsureCollection {

	/**
	 * @return the list, or a new empty list for null
	 */
	public static <T> List<T> list(final List<T> list) {
		if (list == null) return new ArrayList<T>();
		return list;
	}
}

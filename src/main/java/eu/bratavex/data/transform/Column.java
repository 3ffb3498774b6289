package eu.bratavex.data.transform;

/**
 * A named value of a row.
 */
public class Column<K, V> {

	private final K name;

	private final V value;

	public Column(final K name, final V value) {
		this.name = name;
		this.value = value;
	}

	public K getName() {
		return name;
	}

	public V getValue() {
		return value;
	}
}

/*
 * Holds a row's key, column family and columns. Iteration walks the columns in list order, and
 * toString names the columns without their byte values.
 */
package eu.bratavex.data.transform;

import java.util.Iterator;
import java.util.List;

/**
 * A row to store: its key, the column family of its columns and the columns.
 */
public class Row implements Iterable<Column<String, byte[]>> {

	private final String key;

	private final String columnFamily;

	private final List<Column<String, byte[]>> columns;

	public Row(final String key, final String columnFamily, final List<Column<String, byte[]>> columns) {
		this.key = key;
		this.columnFamily = columnFamily;
		// The caller's list is stored as given, so later changes to it show up in iteration and in
		// toString.
		this.columns = columns;
	}

	public String getKey() {
		return key;
	}

	public String getColumnFamily() {
		return columnFamily;
	}

	@Override
	public Iterator<Column<String, byte[]>> iterator() {
		return columns.iterator();
	}

	@Override
	public String toString() {
		// For example, row "r1" in family "cf" with columns a and b prints "row r1 cf: a b".
		final StringBuilder s = new StringBuilder("row " + key + " " + columnFamily + ":");
		for (final Column<String, byte[]> c : columns) {
			s.append(' ').append(c.getName());
		}
		return s.toString();
	}
}

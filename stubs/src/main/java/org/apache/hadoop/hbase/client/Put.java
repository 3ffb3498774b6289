/* Stand-in for HBase (no HBase server can run here): the Put members that StoreHBaseRecords calls. */
package org.apache.hadoop.hbase.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HBase's Put (no HBase server can run here; see eu.bratavex.stubs.hbase.HBaseTables):
 * the cells to write into one row.
 */
public class Put {

	private final byte[] row;

	private final List<byte[][]> cells = new ArrayList<byte[][]>();

	public Put(final byte[] row) {
		this.row = row;
	}

	/**
	 * Adds the cell family:qualifier = value.
	 */
	public Put add(final byte[] family, final byte[] qualifier, final byte[] value) {
		cells.add(new byte[][] { family, qualifier, value });
		return this;
	}

	byte[] getRow() {
		return row;
	}

	List<byte[][]> getCells() {
		return cells;
	}
}

/* Stand-in for HBase (no HBase server can run here): the HTable members that StoreHBaseRecords calls, on HBaseTables. */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

import eu.bratavex.stubs.hbase.HBaseTables;

/**
 * Stand-in for HBase's HTable (no HBase server can run here): the members StoreHBaseRecords calls,
 * writing into the in-memory tables of eu.bratavex.stubs.hbase.HBaseTables. Without auto-flush the
 * puts wait in the write buffer until flushCommits (or close).
 */
public class HTable {

	private final Map<String, Map<String, byte[]>> table;

	private final List<Put> buffer = new ArrayList<Put>();

	private boolean autoFlush = true;

	private boolean clearBufferOnFail;

	public HTable(final Configuration conf, final String tableName) throws IOException {
		table = HBaseTables.table(tableName);
	}

	public void setAutoFlush(final boolean autoFlush, final boolean clearBufferOnFail) {
		this.autoFlush = autoFlush;
		this.clearBufferOnFail = clearBufferOnFail;
	}

	public void put(final List<Put> puts) throws IOException {
		buffer.addAll(puts);
		if (autoFlush) flushCommits();
	}

	public void flushCommits() throws IOException {
		try {
			for (final Put put : buffer) {
				final String row = new String(put.getRow(), StandardCharsets.UTF_8);
				for (final byte[][] cell : put.getCells()) {
					HBaseTables.put(table, row, new String(cell[0], StandardCharsets.UTF_8) + ":" + new String(cell[1], StandardCharsets.UTF_8), cell[2]);
				}
			}
			buffer.clear();
		} catch (final RuntimeException e) {
			if (clearBufferOnFail) buffer.clear();
			throw new IOException(e);
		}
	}

	public void close() throws IOException {
		flushCommits();
	}
}

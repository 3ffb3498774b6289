/* Part of the HBase stand-in: the tables, kept in memory. */
package eu.bratavex.stubs.hbase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the HBase server (none can run here): its tables in memory, each a map from row key
 * to the cells of the row (family:qualifier to value), made when first written. The HBase client
 * classes of this folder (HTable, Put, Bytes) write into them.
 */
public final class HBaseTables {

	private static final Map<String, Map<String, Map<String, byte[]>>> TABLES = new ConcurrentHashMap<String, Map<String, Map<String, byte[]>>>();

	private HBaseTables() {}

	/**
	 * @return the rows of the table by key
	 */
	public static Map<String, Map<String, byte[]>> table(final String name) {
		return TABLES.computeIfAbsent(name, n -> new ConcurrentSkipListMap<String, Map<String, byte[]>>());
	}

	public static void put(final Map<String, Map<String, byte[]>> table, final String row, final String column, final byte[] value) {
		table.computeIfAbsent(row, r -> new ConcurrentSkipListMap<String, byte[]>()).put(column, value);
	}
}

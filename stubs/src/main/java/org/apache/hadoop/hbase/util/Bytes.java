/* Stand-in for HBase (no HBase server can run here): the Bytes members that StoreHBaseRecords calls. */
package org.apache.hadoop.hbase.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for HBase's Bytes (no HBase server can run here; see eu.bratavex.stubs.hbase.HBaseTables):
 * the member StoreHBaseRecords calls.
 */
public class Bytes {

	/**
	 * @return the UTF-8 bytes of the string
	 */
	public static byte[] toBytes(final String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}

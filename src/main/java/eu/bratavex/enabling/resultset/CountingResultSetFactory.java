package eu.bratavex.enabling.resultset;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import eu.bratavex.miscutils.functional.UnaryFunction;

/**
 * Makes result sets that pass the records of another result set on unchanged and count them as
 * they are read.
 */
public class CountingResultSetFactory extends MappedResultSetFactory {

	private static final Log log = LogFactory.getLog(CountingResultSetFactory.class);

	/**
	 * Counts the records that pass through it.
	 */
	protected static class Counter implements UnaryFunction<String, String> {

		private int count = 0;

		@Override
		public String evaluate(final String record) {
			counted(++count);
			return record;
		}

		/**
		 * Told of every record read, with the number read so far.
		 */
		protected void counted(final int count) {
			if (count % 100 == 0) log.info("read " + count + " records");
		}
	}

	public W3CEndpointReference createCountingResultSet(final W3CEndpointReference epr) {
		return createMappedResultSet(epr, new Counter());
	}
}

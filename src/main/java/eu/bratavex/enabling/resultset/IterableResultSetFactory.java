package eu.bratavex.enabling.resultset;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Makes result sets of the records of an iterable (e.g. a SizedIterable), read as they are
 * asked for.
 */
public class IterableResultSetFactory extends ResultSetFactory {

	public W3CEndpointReference createIterableResultSet(final Iterable<String> records) {
		return createResultSet(records);
	}
}

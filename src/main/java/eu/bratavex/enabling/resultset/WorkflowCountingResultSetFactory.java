package eu.bratavex.enabling.resultset;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import com.googlecode.sarasvati.NodeToken;

/**
 * Makes counting result sets that keep the number of records read so far in the env of a
 * workflow token, as "total".
 */
public class WorkflowCountingResultSetFactory extends CountingResultSetFactory {

	public W3CEndpointReference createCountingResultSet(final W3CEndpointReference epr, final NodeToken token) {
		return createMappedResultSet(epr, new Counter() {

			@Override
			protected void counted(final int count) {
				token.getEnv().setAttribute("total", count);
			}
		});
	}
}

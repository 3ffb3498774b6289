package eu.bratavex.enabling.resultset;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.springframework.beans.factory.annotation.Required;

/**
 * Makes result sets of records on the local result-set service.
 */
public class ResultSetFactory {

	private ResultSetServiceImpl resultSetService;

	/**
	 * @return the endpoint reference of a new result set whose records are read from the
	 *         iterable as they are asked for
	 */
	public W3CEndpointReference createResultSet(final Iterable<String> records) {
		return resultSetService.register(records);
	}

	@Required
	public void setResultSetService(final ResultSetServiceImpl resultSetService) {
		this.resultSetService = resultSetService;
	}
}

/* Stand-in for the API of the database service (served by no registry). */
package eu.bratavex.enabling.database.rmi;

import javax.jws.WebService;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import eu.bratavex.common.rmi.BaseService;

/**
 * Stand-in for the API of the database service (not served by any registry): SQL on the
 * databases it keeps, by name. A query's rows are result-set records
 * &lt;ROW&gt;&lt;FIELD name="column"&gt;value&lt;/FIELD&gt;...&lt;/ROW&gt;. On its blackboard:
 * EXEC {db, sql}.
 */
@WebService(targetNamespace = BaseService.NAMESPACE)
public interface DatabaseService extends BaseService {

	/**
	 * @return a result set of the rows of the query
	 */
	W3CEndpointReference searchSQL(String db, String sql);

	/**
	 * @return a result set of the rows of the query, each transformed by the XSLT
	 */
	W3CEndpointReference xsltSearchSQL(String db, String sql, String xslt);

	/**
	 * As xsltSearchSQL; sqlForSize counts the rows the query gives.
	 */
	W3CEndpointReference alternativeXsltSearchSQL(String db, String sql, String sqlForSize, String xslt);

	/**
	 * @return false if the statements could not be run
	 */
	boolean updateSQL(String db, String sql);

	/**
	 * @return whether a row of the table has the value in the column
	 */
	boolean contains(String db, String table, String column, String value);
}

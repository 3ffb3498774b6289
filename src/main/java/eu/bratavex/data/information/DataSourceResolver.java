package eu.bratavex.data.information;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Resolves a data source descriptor (dnet://EPR/&lt;path-encoded endpoint reference&gt;,
 * dnet://MDStore/&lt;id&gt;) into the data source it names.
 */
public interface DataSourceResolver {

	/**
	 * A data source: the records of a result set.
	 */
	interface DataSource {

		/**
		 * @return the endpoint reference of the result set of the records
		 */
		W3CEndpointReference retrieve() throws DataSinkSourceException;
	}

	DataSource resolve(String descriptor) throws DataSinkSourceException;
}

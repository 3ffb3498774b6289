/*
 * A record transform that replaces a record's hosting datasource value with the matching
 * datasourceid from the database. If the collecting and hosting ids read through the configured
 * XPaths are equal, the record is returned untouched. Otherwise the hosting value is looked up by
 * access_info_package in the datasources table and read from a result set. The answer is cached
 * per hosting value for later records. Records that fail to parse are logged and returned
 * unchanged.
 */
package eu.bratavex.enabling.manager.msro.openaire.db.feed;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import eu.bratavex.enabling.database.rmi.DatabaseService;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.miscutils.functional.UnaryFunction;

import java.io.StringReader;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Required;

public class RepositoryResolver implements UnaryFunction<String, String> {

	private static final Log log = LogFactory.getLog(RepositoryResolver.class);

	private ResultSetClientFactory resultSetClientFactory;
	private ServiceLocator<DatabaseService> dbServiceLocator;
	private String databaseName;

	private String collectedDatasourceIdXpath;
	private String hostingDatasoureIdXpath;

	/**
	 * Maps a hosting value to its resolved datasourceid; entries are never removed, so each value
	 * is queried at most once per instance.
	 */
	private Map<String, String> idCache = Maps.newHashMap();

	private SAXReader reader = new SAXReader();

	@Override
	public String evaluate(final String record) {

		try {
			Document doc = reader.read(new StringReader(record));
			String collectDsId = doc.valueOf(getCollectedDatasourceIdXpath());
			String hostingDsId = doc.valueOf(getHostingDatasoureIdXpath());

			// Equal ids need no rewrite; if both XPaths match nothing, both values are empty
			// strings, count as equal, and the record passes through.
			if (collectDsId.equals(hostingDsId)) return record;

			if (!idCache.containsKey(hostingDsId)) {

				// quotes are doubled so that the record value stays inside the SQL string literal
				final Iterable<String> rsClient = resultSetClientFactory.getClient(
						getDbServiceLocator().getService().searchSQL(getDatabaseName(),
								"SELECT datasourceid FROM datasources WHERE access_info_package = '" + hostingDsId.replace("'", "''") + "'"));

				// getOnlyElement needs exactly one row: none throws NoSuchElementException and
				// more than one throws IllegalArgumentException, neither of which is caught here.
				final Document res = reader.read(new StringReader(Iterables.getOnlyElement(rsClient)));

				// If the row has no datasourceid FIELD, valueOf yields an empty string, and that
				// empty value is cached and written. E.g. when hosting value U resolves to D, the
				// hosting node's text becomes D and later records carrying U skip the database.
				idCache.put(hostingDsId, res.valueOf("//FIELD[./@name = 'datasourceid']"));
				
				log.info("resolving url: " + hostingDsId + " to id: " + idCache.get(hostingDsId));
			}

			// now set the hosting repository ID for the given endpoint
			doc.selectSingleNode(getHostingDatasoureIdXpath()).setText(idCache.get(hostingDsId));

			// The document is serialized again, so the output's formatting can differ from the
			// input record.
			return doc.asXML();
		} catch (DocumentException e) {
			log.warn("unable to parse record", e);
			return record;
		}
	}

	public ResultSetClientFactory getResultSetClientFactory() {
		return resultSetClientFactory;
	}

	@Required
	public void setResultSetClientFactory(ResultSetClientFactory resultSetClientFactory) {
		this.resultSetClientFactory = resultSetClientFactory;
	}

	public ServiceLocator<DatabaseService> getDbServiceLocator() {
		return dbServiceLocator;
	}

	@Required
	public void setDbServiceLocator(final ServiceLocator<DatabaseService> dbServiceLocator) {
		this.dbServiceLocator = dbServiceLocator;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	@Required
	public void setDatabaseName(final String databaseName) {
		this.databaseName = databaseName;
	}

	public String getCollectedDatasourceIdXpath() {
		return collectedDatasourceIdXpath;
	}

	@Required
	public void setCollectedDatasourceIdXpath(final String collectedDatasourceIdXpath) {
		this.collectedDatasourceIdXpath = collectedDatasourceIdXpath;
	}

	public String getHostingDatasoureIdXpath() {
		return hostingDatasoureIdXpath;
	}

	@Required
	public void setHostingDatasoureIdXpath(final String hostingDatasoureIdXpath) {
		this.hostingDatasoureIdXpath = hostingDatasoureIdXpath;
	}
}

/*
 * Marks the datasources referenced by a result set of records as compliant and returns their
 * resource identifiers as a new result set. evaluate reads each record and collects both its
 * collecting and its hosting datasource id with the two configured XPaths. It drops blank ids and
 * quotes the rest into an SQL array literal. With at least one id, it runs an UPDATE setting
 * openairecompliant and then a SELECT of those rows on the configured database. The SELECT's
 * result-set reference is what evaluate returns.
 */
package eu.bratavex.enabling.manager.msro.openaire.compliance;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import eu.bratavex.enabling.database.rmi.DatabaseService;
import eu.bratavex.enabling.manager.msro.wf.resultset.AbstractResultSetJobNode;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.enabling.tools.ServiceLocator;

import java.io.StringReader;
import java.util.Set;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Required;

/**
 * The Class PrepareCompliance.
 */
public class PrepareCompliance extends AbstractResultSetJobNode {

	/**
	 * The Constant log.
	 */
	private static final Log log = LogFactory.getLog(PrepareCompliance.class);

	/**
	 * The db service locator.
	 */
	private ServiceLocator<DatabaseService> dbServiceLocator;

	/**
	 * The material database name.
	 */
	private String databaseName;

	private ResultSetClientFactory resultSetClientFactory;
	private String collectedDatasourceIdXpath;
	private String hostingDatasoureIdXpath;

	/**
	 * The transformer: quotes a value as an SQL string literal
	 */
	private Function<String, String> joiner = new Function<String, String>() {
		// Doubling embedded quotes keeps the value inside one literal, e.g. o'x becomes 'o''x'.
		@Override
		public String apply(final String s) {
			return '\'' + s.replace("'", "''") + '\'';
		}
	};

	/**
	 * The filter
	 */
	private Predicate<String> filter = new Predicate<String>() {
		@Override
		public boolean apply(final String s) {
			// Ids that are empty or whitespace only are dropped; the ids that are kept are not
			// trimmed.
			return !s.trim().isEmpty();
		}
	};

    @Override
	protected W3CEndpointReference evaluate(W3CEndpointReference epr) {

		// A set, so an id shared by many records, or used in both roles by one record, appears in
		// the SQL only once.
		Set<String> idCache = Sets.newHashSet();
		final SAXReader reader = new SAXReader();

		for(String record : getResultSetClientFactory().getClient(epr)) {
			Document doc = parseDocument(reader, record);
			String collectDsId = doc.valueOf(getCollectedDatasourceIdXpath());
			String hostingDsId = doc.valueOf(getHostingDatasoureIdXpath());
			idCache.add(collectDsId);
			idCache.add(hostingDsId);
		}

		// Used when no id survives the filter: it selects only rows whose datasourceid is null,
		// and no UPDATE is run.
		String sql = "SELECT _dnet_resource_identifier_ FROM datasources WHERE datasourceid is null";

		// Iterables.filter returns a lazy view, so the size logged below and the join each walk
		// the set again through the filter.
		final Iterable<String> filtered = Iterables.filter(idCache, filter);

		log.info("compliance prepared for " + Iterables.size(filtered) + " datasources");

		// Example: ids a and o'b give 'a', 'o''b', in hash-set order, which is then placed inside
		// ARRAY[...] below.
		String values = Joiner.on(", ").join(Iterables.transform(filtered, joiner));

		if (!values.isEmpty()) {
			sql = "SELECT _dnet_resource_identifier_ FROM datasources WHERE datasourceid = any(ARRAY["
					+ values + "])";
			String update = "UPDATE datasources SET openairecompliant = 'true' WHERE datasourceid = any(ARRAY["
					+ values + "])";
			log.info(update);
					// The UPDATE is issued before the SELECT, so the flag is already set on the
					// rows the query then returns.
					getDbServiceLocator().getService().updateSQL(getDatabaseName(), update);
		}

		log.debug(sql);

		// searchSQL returns an endpoint reference to the query results, and that reference becomes
		// this node's output.
		return getDbServiceLocator().getService().searchSQL(getDatabaseName(), sql);

	}

	/**
	 * A record that is not well-formed XML raises a RuntimeException, which aborts the whole
	 * evaluate.
	 */
	private Document parseDocument(final SAXReader reader, final String record) {
		try {
			return reader.read(new StringReader(record));
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the collectedDatasourceIdXpath
	 */
	public String getCollectedDatasourceIdXpath() {
		return collectedDatasourceIdXpath;
	}

	/**
	 * @param collectedDatasourceIdXpath
	 *            the collectedDatasourceIdXpath to set
	 */
	@Required
	public void setCollectedDatasourceIdXpath(final String collectedDatasourceIdXpath) {
		this.collectedDatasourceIdXpath = collectedDatasourceIdXpath;
	}

	/**
	 * @return the hostingDatasoureIdXpath
	 */
	public String getHostingDatasoureIdXpath() {
		return hostingDatasoureIdXpath;
	}

	/**
	 * @param hostingDatasoureIdXpath
	 *            the hostingDatasoureIdXpath to set
	 */
	@Required
	public void setHostingDatasoureIdXpath(final String hostingDatasoureIdXpath) {
		this.hostingDatasoureIdXpath = hostingDatasoureIdXpath;
	}

	/**
	 * @return the resultSetClientFactory
	 */
	public ResultSetClientFactory getResultSetClientFactory() {
		return resultSetClientFactory;
	}

	/**
	 * @param resultSetClientFactory
	 *            the resultSetClientFactory to set
	 */
	@Required
	public void setResultSetClientFactory(final ResultSetClientFactory resultSetClientFactory) {
		this.resultSetClientFactory = resultSetClientFactory;
	}

	/**
	 * Gets the db service locator.
	 * 
	 * @return the db service locator
	 */
	public ServiceLocator<DatabaseService> getDbServiceLocator() {
		return dbServiceLocator;
	}

	/**
	 * Sets the db service locator.
	 * 
	 * @param dbServiceLocator
	 *            the new db service locator
	 */
	@Required
	public void setDbServiceLocator(final ServiceLocator<DatabaseService> dbServiceLocator) {
		this.dbServiceLocator = dbServiceLocator;
	}

	/**
	 * Gets the material database name
	 * 
	 * @return the material database name
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Sets the material database name
	 * 
	 * @param databaseName
	 *            the new database name
	 */
	@Required
	public void setDatabaseName(final String databaseName) {
		this.databaseName = databaseName;
	}

}

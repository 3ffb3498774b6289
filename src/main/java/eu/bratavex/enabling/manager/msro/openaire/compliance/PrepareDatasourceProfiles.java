package eu.bratavex.enabling.manager.msro.openaire.compliance;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.information.DataSinkSourceException;
import eu.bratavex.data.information.DataSourceResolver;
import eu.bratavex.enabling.database.rmi.DatabaseService;
import eu.bratavex.enabling.resultset.XSLTMappedResultSetFactory;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import java.io.StringReader;
import java.util.Set;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

/**
 * The Class PrepareDatasourceProfiles.
 */
public class PrepareDatasourceProfiles extends AbstractJobNode {

	/**
	 * The Constant log.
	 */
	private static final Log log = LogFactory.getLog(PrepareDatasourceProfiles.class);

	/**
	 * The db service locator.
	 */
	private ServiceLocator<DatabaseService> dbServiceLocator;

	/**
	 * Turns descriptor strings into endpoint references; it is used by resolve.
	 */
	private DataSourceResolver dataSourceResolver;

	private String databaseName;

	private ResultSetClientFactory resultSetClientFactory;

	private String hostingDatasoureIdXpath;

	/**
	 * Builds a result set whose records are the query rows passed through the xslt.
	 */
	private XSLTMappedResultSetFactory mappedResultSetFactory;

	private Resource xslt;

	/**
	 * The transformer: quotes a value as an SQL string literal
	 */
	private Function<String, String> joiner = new Function<String, String>() {
		@Override
		public String apply(final String s) {
			// This is the same SQL quoting as in PrepareCompliance: o'x becomes 'o''x'.
			return "'" + s.replace("'", "''") + "'";
		}
	};

	/**
	 * The filter
	 */
	private Predicate<String> filter = new Predicate<String>() {
		@Override
		public boolean apply(final String s) {
			// Blank ids are dropped; a record whose XPath matches nothing yields an empty string.
			return !s.trim().isEmpty();
		}
	};

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		try {
			final String dataSource = token.getFullEnv().getAttribute("dataSource");

			final SAXReader reader = new SAXReader();

			Set<String> ids = Sets.newHashSet();

			for (String record : getResultSetClientFactory().getClient(resolve(dataSource))) {
				// Null and empty entries, such as the empty strings
				// RepositoryProfileFilter.evaluate returns for records it rejects, are skipped
				// because there is no XML to parse.
				if (record != null && !record.isEmpty()) {
					Document doc = parseDocument(reader, record);
					String datasourceId = doc.valueOf(getHostingDatasoureIdXpath());
					// The set removes duplicates, so a datasource that hosts many records is
					// queried only once.
					ids.add(datasourceId);
				}

			}

			final Iterable<String> filtered = Iterables.filter(ids, filter);

			log.info("preparing " + Iterables.size(filtered) + " new datasource profiles");

			String values = Joiner.on(", ").join(Iterables.transform(filtered, joiner));

			// The query is built before the emptiness check, but it is only sent when values is
			// not empty.
			String sql = "SELECT * FROM datasources WHERE datasourceid = any(ARRAY[" + values + "])";
			if (values.isEmpty()) {
				// The workflow must define an arc named skip from this node; the token takes it
				// when no usable id was found.
				engine.complete(token, "skip");
			} else {
				log.debug(sql);

				// The SELECT returns a result-set reference to the rows, and the mapped result set
				// applies the xslt to each row.
				final W3CEndpointReference epr = getMappedResultSetFactory().createMappedResultSet(getDbServiceLocator().getService().searchSQL(getDatabaseName(), sql),
					getXslt());

				// Stored under a fixed name that a later node can read back, such as
				// UpdateIsProfiles when its inputName is datasourceProfiles.
				token.getEnv().setAttribute("datasourceProfiles", toDataSource(epr));

				engine.complete(token, Arc.DEFAULT_ARC);
			}
		} catch (Exception e) {
			failed(engine, token, e);
		}
	}

	private Document parseDocument(final SAXReader reader, final String record) {
		try {
			return reader.read(new StringReader(record));
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
	}

	protected String toDataSource(final W3CEndpointReference epr) throws URIException {
		return "dnet://EPR/" + URIUtil.encodePath(epr.toString());
	}

	/**
	 * Looks the descriptor up in the data source resolver and returns the endpoint reference it
	 * retrieves.
	 */
	protected W3CEndpointReference resolve(final String dataSource) throws DataSinkSourceException {
		return getDataSourceResolver().resolve(dataSource).retrieve();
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
	 * @return the mappedResultSetFactory
	 */
	public XSLTMappedResultSetFactory getMappedResultSetFactory() {
		return mappedResultSetFactory;
	}

	/**
	 * @param mappedResultSetFactory
	 *            the mappedResultSetFactory to set
	 */
	@Required
	public void setMappedResultSetFactory(final XSLTMappedResultSetFactory mappedResultSetFactory) {
		this.mappedResultSetFactory = mappedResultSetFactory;
	}

	/**
	 * @return the xslt
	 */
	public Resource getXslt() {
		return xslt;
	}

	/**
	 * @param xslt
	 *            the xslt to set
	 */
	@Required
	public void setXslt(final Resource xslt) {
		this.xslt = xslt;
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

	public DataSourceResolver getDataSourceResolver() {
		return dataSourceResolver;
	}

	@Required
	public void setDataSourceResolver(final DataSourceResolver dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
	}

}

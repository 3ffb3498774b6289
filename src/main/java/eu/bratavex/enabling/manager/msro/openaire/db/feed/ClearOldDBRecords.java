/*
 * A blackboard workflow node that prepares an EXEC job deleting a repository's earlier rows from a
 * database. prepareJob reads repositoryId from the token environment and asks the lookup service
 * for the OpenAireDataSourceId field value in that repository's profile. It renders the SQL
 * template with that value as datasourceid and puts the database name and the SQL into the job
 * parameters. locateService returns the identifier of a DatabaseServiceResourceType profile, or
 * null if the lookup throws.
 */
package eu.bratavex.enabling.manager.msro.openaire.db.feed;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.workflow.BlackboardJobNode;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class ClearOldDBRecords extends BlackboardJobNode {

	/**
	 * logger
	 */
	private static final Log log = LogFactory.getLog(ClearOldDBRecords.class);

	private ServiceLocator<ISLookUpService> lookupLocator;
	private StringTemplate clearOldSqlTemplate;
	private String databaseName;

	protected String locateService(final NodeToken token) {
		String query = "//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'DatabaseServiceResourceType']//RESOURCE_IDENTIFIER/@value/string()";
		try {
			return lookupLocator.getService().getResourceProfileByQuery(query);
		} catch (ISLookUpException e) {
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void prepareJob(final BlackboardJob job, final NodeToken token) {

		// Parent preparation runs first, so the action and parameters set below take effect after
		// whatever it has set.
		super.prepareJob(job, token);

		try {
			String repositoryId = token.getEnv().getAttribute("repositoryId");
			// Selects the value of the FIELD keyed OpenAireDataSourceId in the profile whose
			// resource identifier equals repositoryId; the id is inserted directly into the query
			// text.
			String xquery = "for $x in //RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = '" + repositoryId + "']//FIELD " + "return $x[./key = 'OpenAireDataSourceId']/value/text()";
			log.debug("cleaning old results for datasource: \n" + xquery);
			String dataSourceId = lookupLocator.getService().getResourceProfileByQuery(xquery);

			job.setAction("EXEC");
			job.getParameters().put("db", databaseName);
			job.getParameters().put("sql", getSQL(dataSourceId));
		} catch (Exception e) {
			// Any lookup or template failure is logged and rethrown unchecked, so prepareJob never
			// returns normally with the sql parameter missing.
			log.error("Job preparation FAILED", e);
			throw new RuntimeException("Job preparation FAILED", e);
		}

	}

	private String getSQL(final String dataSourceId) {
		// A new StringTemplate is built from the shared template's text on each call. Otherwise
		// the attribute would be set on the injected instance, and repeated jobs would add up
		// datasourceid values instead of replacing them. For an id X, every reference to
		// datasourceid in the template renders as X.
		StringTemplate sqlTemplate = new StringTemplate(getClearOldSqlTemplate().getTemplate());
		sqlTemplate.setAttribute("datasourceid", dataSourceId);

		String sql = sqlTemplate.toString();
		log.debug("cleaning old results with SQL:\n" + sql);
		return sql;
	}

	public StringTemplate getClearOldSqlTemplate() {
		return clearOldSqlTemplate;
	}

	@Required
	public void setClearOldSqlTemplate(final StringTemplate clearOldSqlTemplate) {
		this.clearOldSqlTemplate = clearOldSqlTemplate;
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	@Required
	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	@Required
	public void setDatabaseName(final String databaseName) {
		this.databaseName = databaseName;
	}

}

package eu.bratavex.enabling.manager.msro.wf;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.information.MDStoreDataSinkSourceDescriptorGenerator;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;

/**
 * Feeds a repository's index anew from its metadata store (node type of the graph that
 * ReindexAllWorkflowGenerator writes): the store is the one of the repository's aggregating
 * unit, the index the one the manager map has fed from it; their identifiers, format and layout
 * go into the token env ("id", "dataSource", "format", "layout") before the FEED job of
 * RefreshIndexJob is made.
 */
public class RepositoryReindexJob extends RefreshIndexJob {

	private static final Log log = LogFactory.getLog(RepositoryReindexJob.class);

	private String repositoryId;

	private String repositoryName;

	@Resource
	private MDStoreDataSinkSourceDescriptorGenerator sourceDescriptionGenerator;

	@Override
	protected String locateService(final NodeToken token) {
		final String query = "let $m := //REPOSITORY_SERVICE_IDENTIFIER[. = '" + repositoryId.replace("'", "''")
				+ "']/../..//AGGREGATING_UNIT/MDSTORE_DS_IDENTIFIER/text() "
				+ "for $i in //RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'ManagerServiceMapDSResourceType']//INDEX[MDSTORE/@id = $m] "
				+ "return concat($i/@id, ':-:', $i/MDSTORE/@id, ':-:', $i/@format, ':-:', $i/@layout)";
		try {
			final String[] index = getLookupLocator().getService().getResourceProfileByQuery(query).split(":-:");
			log.info("reindexing repository " + repositoryName + ": index " + index[0] + " from mdstore " + index[1]);
			token.getEnv().setAttribute("id", index[0]);
			token.getEnv().setAttribute("dataSource", sourceDescriptionGenerator.generateDataSourceDescriptor(index[1]));
			token.getEnv().setAttribute("format", index[2]);
			token.getEnv().setAttribute("layout", index[3]);
		} catch (final ISLookUpException e) {
			log.warn("no index for repository " + repositoryId, e);
			return null;
		}
		return super.locateService(token);
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(final String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(final String repositoryName) {
		this.repositoryName = repositoryName;
		setExtraDescription(repositoryName);
	}
}

/*
 * Verify node that passes when, for the configured metadata format, each repository's
 * NUMBER_OF_OBJECTS equals the INDEX_SIZE of its index. The join links each repository to its
 * harvesting instance by repository id, the instance to a manager-map INDEX by MDStore id and
 * format, and that INDEX to its index profile by id; only mismatched rows are returned.
 * ActionUpdateRepoSize runs the same query and applies the corrections.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class TestIndexRepoSize extends AbstractVerifyNode {

	/**
	 * Picks which INDEX format is compared; it is inserted between single quotes in the query.
	 */
	private String mdFormat;

	@Resource(name="lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;

	private final static Log log = LogFactory.getLog(TestIndexRepoSize.class);

	@Override
	public boolean verifyRule() {
		try {
			// The query is built on each call, so a format set through the setter applies to the
			// next check.
			String xquery = 
					"for $repo  in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')\n" +
					"for $hi    in collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')\n" +
					"for $msidx in collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')//INDEX\n" +
					"for $idx   in collection('/db/DRIVER/IndexDSResources/IndexDSResourceType')\n" +
					"where $hi//REPOSITORY_SERVICE_IDENTIFIER = $repo//RESOURCE_IDENTIFIER/@value\n" +
					"and   $hi//MDSTORE_DS_IDENTIFIER = $msidx/MDSTORE/@id\n" +
					"and   $msidx/@format = '"+mdFormat+"'\n" +
					"and   $msidx/@id = $idx//RESOURCE_IDENTIFIER/@value\n" +
					"and   $repo//NUMBER_OF_OBJECTS != $idx//INDEX_SIZE\n" +
					"return concat($repo//RESOURCE_IDENTIFIER/@value,'|',$repo//NUMBER_OF_OBJECTS,'|',$idx//INDEX_SIZE)";

			// Repositories with no complete chain of instance, map entry and index produce no
			// rows, so they never fail this rule.
			return isLookUpLocator.getService().quickSearchProfile(xquery).isEmpty();
		} catch (Exception e) {
			// Errors are logged and count as a failed rule.
			log.error("Error verifying rule", e);
		}
		return false;
	}



	public String getMdFormat() {
		return mdFormat;
	}

	@Required
	public void setMdFormat(String mdFormat) {
		this.mdFormat = mdFormat;
	}

}

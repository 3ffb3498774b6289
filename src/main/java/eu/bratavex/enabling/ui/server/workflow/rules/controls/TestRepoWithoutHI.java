/*
 * Passes only when every repository service profile is named by at least one harvesting instance
 * through REPOSITORY_SERVICE_IDENTIFIER; any lookup error fails the rule.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestRepoWithoutHI extends AbstractVerifyNode {

	@Resource(name = "lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;
	
	private static final Log log = LogFactory.getLog(TestRepoWithoutHI.class);


	/**
	 * Returns each repository identifier no harvesting instance points to; for repositories A and
	 * B with an instance only for A, it yields just A's sibling B's identifier and the rule fails.
	 */
	public static final String xquery = "for $rid in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')//RESOURCE_IDENTIFIER/@value/string() "
					+ "where not(collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')//REPOSITORY_SERVICE_IDENTIFIER/text() = $rid) return $rid";
	@Override
	public boolean verifyRule() {
		try {
			return isLookUpLocator.getService().quickSearchProfile(xquery).isEmpty();
		} catch (Exception e) {
			log.error("Error verifying rule", e);
			return false;
		}
	}

}

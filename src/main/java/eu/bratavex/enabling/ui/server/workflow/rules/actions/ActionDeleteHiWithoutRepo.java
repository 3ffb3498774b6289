/*
 * Removes harvesting instance profiles whose repository service no longer exists, as the
 * corrective step of a workflow action node. performCorrectiveAction sends one XQuery update to
 * the registry service from the injected locator, and that single call both selects and deletes
 * the profiles.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionDeleteHiWithoutRepo extends AbstractActionNode {

	@Resource(name="registryLocator")
	private ServiceLocator<ISRegistryService> isRegistryLocator;
	private static final Log log = LogFactory.getLog(ActionDeleteHiWithoutRepo.class);

	/**
	 * Deletes each harvesting instance profile whose REPOSITORY_SERVICE_IDENTIFIER does not appear
	 * among the repository service resource identifiers.
	 */
	private String removeXquery = "declare namespace dnet='http://namespace.bratavex.eu/xquery/dnet';\n"
			+ "import module namespace status='http://namespace.bratavex.eu/xquery/dnet' at 'resource:eu/bratavex/enabling/is/store/xquery/dnet.xqm';\n"
			+ "for $hi in collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType') \n"
			+ "where exists($hi//REPOSITORY_SERVICE_IDENTIFIER/text()) and not(collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')//RESOURCE_IDENTIFIER/@value/string() = $hi//REPOSITORY_SERVICE_IDENTIFIER/text()) \n"
			+ "return dnet:deleteDocument($hi/RESOURCE_PROFILE)";

	/**
	 * The query binds the prefix status to the same namespace URI as dnet, so dnet:deleteDocument
	 * resolves to a function of the module it imports.
	 */
	@Override
	protected void performCorrectiveAction() {
		try {
			// Errors are only logged. The node then completes as if the deletion had run.
			isRegistryLocator.getService().executeXUpdate(removeXquery);
		} catch (ISRegistryException e) {
			// Only ISRegistryException is caught here; unchecked exceptions from the locator or
			// the call propagate out of the node.
			log.error("Error verifying rule", e);
		} 
	}


}

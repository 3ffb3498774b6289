/*
 * Removes MD store profiles that no harvesting instance references, as the corrective step of a
 * workflow action node. performCorrectiveAction passes one XQuery update to the registry service
 * from the injected locator, and the query does both the selection and the deletion.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionDeleteMDStoreWithoutHI extends AbstractActionNode {

	/**
	 * Injected from the bean named registryLocator.
	 */
	@Resource(name="registryLocator")
	private ServiceLocator<ISRegistryService> isRegistryLocator;
	private static final Log log = LogFactory.getLog(ActionDeleteMDStoreWithoutHI.class);

	/**
	 * Deletes each MD store profile whose identifier is not referenced by any harvesting
	 * instance's MDSTORE_DS_IDENTIFIER.
	 */
	private String removeXquery = "declare namespace dnet='http://namespace.bratavex.eu/xquery/dnet';\n"
			+ "import module namespace status='http://namespace.bratavex.eu/xquery/dnet' at 'resource:eu/bratavex/enabling/is/store/xquery/dnet.xqm';\n"
			+ "for $md  in collection('/db/DRIVER/MDStoreDSResources/MDStoreDSResourceType') "
			+ "where not(collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')//MDSTORE_DS_IDENTIFIER/text() = $md//RESOURCE_IDENTIFIER/@value/string()) "
			+ "return dnet:deleteDocument($md/RESOURCE_PROFILE)";


	/**
	 * The query has no exists test, so when no harvesting instance holds an MDSTORE_DS_IDENTIFIER
	 * the comparison with the empty sequence is false and every MD store profile is deleted.
	 */
	@Override
	protected void performCorrectiveAction() {
		try {
			// Errors are only logged. The node then completes as if the deletion had run.
			isRegistryLocator.getService().executeXUpdate(removeXquery);
		} catch (ISRegistryException e) {
			log.error("Error verifying rule", e);
		} 
	}

}

/*
 * Workflow action that resets the object count of pending repository profiles to zero. A lookup
 * XQuery lists the identifier of each pending repository whose NUMBER_OF_OBJECTS is not 0. For
 * each of these, the registry replaces that node with a zero value.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionResetPendingRepo extends AbstractActionNode {

	@Resource(name="lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;

	@Resource(name="registryLocator")
	private ServiceLocator<ISRegistryService> isRegistryLocator;

	private final static Log log = LogFactory.getLog(ActionResetPendingRepo.class);
	
	
	@Override
	protected void performCorrectiveAction() {
		try {
			List<String> list = isLookUpLocator.getService().quickSearchProfile(
					"for $repo in collection('/db/DRIVER/PendingRepositoryResources/RepositoryServiceResourceType')\n" +
					"where $repo//NUMBER_OF_OBJECTS != 0\n" +
					"return $repo//RESOURCE_IDENTIFIER/@value/string()");

			for (String r : list) {
				// The XPath //NUMBER_OF_OBJECTS selects the node inside profile r that gets
				// replaced.
				isRegistryLocator.getService().updateProfileNode(r, "//NUMBER_OF_OBJECTS", "<NUMBER_OF_OBJECTS>0</NUMBER_OF_OBJECTS>");
				log.info("Resetted Size of repo "+r);
			}	
		} catch (Exception e) {
			// One catch covers the lookup and the whole loop, so a failure on any repository stops
			// the loop; the repositories after it keep their old count.
			log.error("Error verifying rule", e);
		}
	}

}

/*
 * Workflow action that asks the registry to invalidate each repository profile that no harvesting
 * instance refers to. The lookup service runs an XQuery that returns the identifier of every
 * repository whose RESOURCE_IDENTIFIER value matches no harvesting instance's
 * REPOSITORY_SERVICE_IDENTIFIER. The registry then invalidates these profiles one at a time.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionInvalidateRepoWithoutHI extends AbstractActionNode {

	@Resource(name="lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;

	@Resource(name="registryLocator")
	private ServiceLocator<ISRegistryService> isRegistryLocator;

	private final static Log log = LogFactory.getLog(ActionInvalidateRepoWithoutHI.class);
	
	
	@Override
	protected void performCorrectiveAction() {
		try {
			// An empty result means every repository has a harvesting instance, and the loop does
			// nothing.
			List<String> list = isLookUpLocator.getService().quickSearchProfile(
					"for $rid in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')//RESOURCE_IDENTIFIER/@value/string() where not(" +
							"collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')//REPOSITORY_SERVICE_IDENTIFIER/text() = " +
							"$rid) return $rid");
			for (String rid : list) {
				// The try sits inside the loop, so a registry failure on one repository is logged
				// and the rest are still invalidated.
				try {
					isRegistryLocator.getService().invalidateProfile(rid);
				} catch (ISRegistryException e) {
					log.error("Error invalidating repo "+rid, e);
				}
			}	
		} catch (ISLookUpException e) {
			// A failed lookup skips the whole action, and no profile is invalidated.
			log.error("Error executing xquery",e);
		}
	}

}

/*
 * Passes only when every metadata store profile is referenced by at least one harvesting instance
 * profile, by running one XQuery through the lookup service and checking that it returns nothing.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class reports if there are is at least one metadatastore that has no association with any harvesting instance.
 * 
 *
 */
public class TestMDStoreWithoutHI extends AbstractVerifyNode {

	@Resource(name = "lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;
	private static final Log log = LogFactory.getLog(TestMDStoreWithoutHI.class);

	/**
	 * Yields each MDStore RESOURCE_IDENTIFIER that matches no MDSTORE_DS_IDENTIFIER of any
	 * harvesting instance, so a single orphan store makes the result non-empty.
	 */
	private String xquery = "for $md  in collection('/db/DRIVER/MDStoreDSResources/MDStoreDSResourceType')//RESOURCE_IDENTIFIER/@value/string() "
				+ "where not(collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')" +
						"//MDSTORE_DS_IDENTIFIER/text() = $md) return $md";

	@Override
	public boolean verifyRule() {
		try {
			return isLookUpLocator.getService().quickSearchProfile(xquery).isEmpty();
		} catch (Exception e) {
			// A lookup failure counts as a failed rule, not as a pass.
			log.error("Error verifying rule", e);
			return false;
		}
	}

}

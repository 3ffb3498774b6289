/*
 * Verify node that passes when every harvesting instance that names a repository points to an
 * existing repository profile. The XQuery returns the identifier of each instance whose
 * REPOSITORY_SERVICE_IDENTIFIER matches no repository RESOURCE_IDENTIFIER, so an empty list means
 * the rule holds.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestHiWithoutRepo extends AbstractVerifyNode {

	@Resource(name="lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;

	private final static Log log = LogFactory.getLog(TestHiWithoutRepo.class);

	/**
	 * Instances with an empty repository identifier are dropped by exists() and never count as
	 * broken.
	 */
	private static final String xquery = "for $hi in collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType') where exists($hi//REPOSITORY_SERVICE_IDENTIFIER/text()) and not(collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')//RESOURCE_IDENTIFIER/@value/string() = $hi//REPOSITORY_SERVICE_IDENTIFIER/text()) return $hi//RESOURCE_IDENTIFIER/@value/string()";

	@Override
	public boolean verifyRule() {
		try {
			return isLookUpLocator.getService().quickSearchProfile(xquery).isEmpty();
		} catch (Exception e) {
			// Lookup errors are logged and make the rule fail.
			log.error("Error verifying rule", e);
		}
		return false;
	}

}

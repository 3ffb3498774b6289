/*
 * Passes only when every pending repository profile reports zero objects, that is, when the lookup
 * query for non-empty pending repositories returns nothing; errors fail the rule.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestResetRepo extends AbstractVerifyNode{

	/**
	 * A profile without NUMBER_OF_OBJECTS is not returned, since comparing an empty sequence is
	 * false; the newlines only shape the query text.
	 */
	public static final String xquery = 
		"for $repo in collection('/db/DRIVER/PendingRepositoryResources/RepositoryServiceResourceType')\n"
		+ "where $repo//NUMBER_OF_OBJECTS != 0\n"
		+ "return $repo//RESOURCE_IDENTIFIER/@value/string()";

	@Resource(name = "lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;

	private static final Log log = LogFactory.getLog(TestResetRepo.class);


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

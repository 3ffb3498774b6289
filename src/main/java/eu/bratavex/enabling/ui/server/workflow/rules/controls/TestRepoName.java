/*
 * Fails when any repository profile has an empty official or English name, running one lookup
 * query per field and stopping at the first that finds a match; lookup errors also fail the rule.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestRepoName extends AbstractVerifyNode {

	@Resource(name = "lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;

	private static final Log log = LogFactory.getLog(TestRepoName.class);

	/**
	 * The general comparison with '' selects a profile if any OFFICIAL_NAME inside it is empty; a
	 * profile with no such element is not selected.
	 */
	private static final String xquery1 = "for $x in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType') "
							+ "where $x//OFFICIAL_NAME='' return $x//RESOURCE_IDENTIFIER/@value/string()";

	private static final String xquery2 = "for $x in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')"
						+ "where $x//ENGLISH_NAME='' return $x//RESOURCE_IDENTIFIER/@value/string()";
	@Override
	public boolean verifyRule() {
		try {
			if (isLookUpLocator.getService().quickSearchProfile(xquery1).size() > 0)
				return false;
			// Runs only when the first query found nothing.
			if (isLookUpLocator.getService().quickSearchProfile(xquery2).size() > 0)
				return false;
			return true;
		} catch (Exception e) {
			log.error("Error verifying rule", e);
			return false;
		}
	}

}

package eu.bratavex.enabling.ui.server.workflow.rules.controls;

/**
 * Checks MDSTORE ids in manager service map profiles against MDStore identifiers.
 */
public class TestMDStoreManager extends AbstractXQueryExecutingVerifyNode {

	@Override
	String getXQuery() {
		// Returns the ids that name no MDStore, and an empty result passes.
		return  "for $x in //RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'ManagerServiceMapDSResourceType']//MDSTORE/@id/string() where not($x = //RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'MDStoreDSResourceType']//RESOURCE_IDENTIFIER/@value/string()) return $x";
	}

}

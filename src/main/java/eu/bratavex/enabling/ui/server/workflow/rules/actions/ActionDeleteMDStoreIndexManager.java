/*
 * Supplies an XUpdate that removes, from ManagerServiceMap profiles, each INDEX entry whose
 * MDSTORE id matches no existing MDStore profile's RESOURCE_IDENTIFIER value, for the inherited
 * action to send to the registry.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

public class ActionDeleteMDStoreIndexManager extends AbstractXUpdateActionNode {

	@Override
	protected String getXUpdate() {
		return "for $x in //RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'ManagerServiceMapDSResourceType']//MDSTORE/@id/string() where not($x = //RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'MDStoreDSResourceType']//RESOURCE_IDENTIFIER/@value/string()) return update remove //RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'ManagerServiceMapDSResourceType']//INDEX[./MDSTORE/@id = $x]";
	}
	
}

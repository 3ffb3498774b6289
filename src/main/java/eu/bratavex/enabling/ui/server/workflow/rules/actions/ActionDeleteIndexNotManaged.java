/*
 * Supplies the XUpdate that the inherited corrective action sends to the registry.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

/**
 * Deletes Index DS resources not managed by any ManagerServiceMap.
 */
public class ActionDeleteIndexNotManaged extends AbstractXUpdateActionNode {

	@Override
	protected String getXUpdate() {
		// Imports the dnet module. For each Index profile whose RESOURCE_IDENTIFIER value matches
		// no INDEX/@id under any ManagerServiceMap's INDEX_MAP, it calls dnet:deleteDocument on
		// that profile.
		return "declare namespace dnet='http://namespace.bratavex.eu/xquery/dnet';\n"
				+ "import module namespace status='http://namespace.bratavex.eu/xquery/dnet' at 'resource:eu/bratavex/enabling/is/store/xquery/dnet.xqm';\n"
				+ "for $idx in collection('/db/DRIVER/IndexDSResources/IndexDSResourceType') "
				+ "where not(collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')//INDEX_MAP/INDEX/@id/string() = $idx//RESOURCE_IDENTIFIER/@value/string()) "
				+ "return dnet:deleteDocument($idx/RESOURCE_PROFILE)";
	}
	
	
	
}

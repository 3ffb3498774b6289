/*
 * Verify rule that lists each index profile whose identifier appears as no INDEX id in any
 * manager-service map; it passes when there are none.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

public class TestIndexManager extends AbstractXQueryExecutingVerifyNode {

	@Override
	String getXQuery() {
		return  "for $idxid in collection('/db/DRIVER/IndexDSResources/IndexDSResourceType')//RESOURCE_IDENTIFIER/@value/string() where not(collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')//INDEX_MAP/INDEX/@id/string() = $idxid) return $idxid";
	}

}

/*
 * Workflow action that repairs empty name fields in repository profiles by sending three XUpdate
 * statements to the registry service, one after another. The first copies ENGLISH_NAME into any
 * empty OFFICIAL_NAME. The second sets any OFFICIAL_NAME that is still empty to a placeholder. The
 * third fills any empty ENGLISH_NAME from OFFICIAL_NAME.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionFixRepoNames extends AbstractActionNode{

	@Resource(name="registryLocator")
	private ServiceLocator<ISRegistryService> isRegistryLocator;

	private final static Log log = LogFactory.getLog(ActionFixRepoNames.class);
	
	private static final String xquery1 = "for $x in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType') where $x//OFFICIAL_NAME='' return update replace $x//OFFICIAL_NAME with <OFFICIAL_NAME>{$x//ENGLISH_NAME/text()}</OFFICIAL_NAME>";
	private static final String xquery2 = "for $x in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType') where $x//OFFICIAL_NAME='' return update replace $x//OFFICIAL_NAME with <OFFICIAL_NAME>No name</OFFICIAL_NAME>";
	private static final String xquery3 = "for $x in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType') where $x//ENGLISH_NAME='' return update replace $x//ENGLISH_NAME with <ENGLISH_NAME>{$x//OFFICIAL_NAME/text()}</ENGLISH_NAME>";
	
	@Override
	protected void performCorrectiveAction() {
		try {
			// Order matters: the placeholder step only reaches profiles whose English name was
			// also empty, and the last step then copies either the real official name or that
			// placeholder.
			isRegistryLocator.getService().executeXUpdate(xquery1);
			isRegistryLocator.getService().executeXUpdate(xquery2);
			isRegistryLocator.getService().executeXUpdate(xquery3);		
		} catch (Exception e) {
			// One catch covers all three statements, so if one fails the later ones are skipped;
			// the error is logged and not rethrown.
			log.error("Error fixing rule", e);
		}
	}

}

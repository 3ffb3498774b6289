/*
 * Workflow action that writes index sizes back into repository profiles when the two disagree. One
 * XQuery joins each repository to its harvesting instance, then to the manager-map INDEX entry
 * that has the configured format and the instance's MDStore id, then to that index's profile. It
 * returns "repoId|count|indexSize" for each mismatch. The registry then overwrites each listed
 * repository's NUMBER_OF_OBJECTS with the index size.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class ActionUpdateRepoSize extends AbstractActionNode {

	/**
	 * Metadata format compared against each INDEX entry's format attribute; it is inserted into
	 * the query between single quotes.
	 */
	private String mdFormat;

	@Resource(name="lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;

	@Resource(name="registryLocator")
	private ServiceLocator<ISRegistryService> isRegistryLocator;

	private final static Log log = LogFactory.getLog(ActionUpdateRepoSize.class);
	
	
	@Override
	protected void performCorrectiveAction() {
		try {
			String xquery = 
					"for $repo  in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')\n" +
					"for $hi    in collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')\n" +
					"for $msidx in collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')//INDEX\n" +
					"for $idx   in collection('/db/DRIVER/IndexDSResources/IndexDSResourceType')\n" +
					"where $hi//REPOSITORY_SERVICE_IDENTIFIER = $repo//RESOURCE_IDENTIFIER/@value\n" +
					"and   $hi//MDSTORE_DS_IDENTIFIER = $msidx/MDSTORE/@id\n" +
					"and   $msidx/@format = '"+mdFormat+"'\n" +
					"and   $msidx/@id = $idx//RESOURCE_IDENTIFIER/@value\n" +
					"and   $repo//NUMBER_OF_OBJECTS != $idx//INDEX_SIZE\n" +
					"return concat($repo//RESOURCE_IDENTIFIER/@value,'|',$repo//NUMBER_OF_OBJECTS,'|',$idx//INDEX_SIZE)";

			List<String> list = isLookUpLocator.getService().quickSearchProfile(xquery);

			for (String s : list) {
				// Example: "r1|10|12" splits into [r1, 10, 12], profile r1 gets NUMBER_OF_OBJECTS
				// 12, and the log shows "10 -> 12".
				String[] arr = s.split("\\|");
				// A row that does not split into exactly three parts is skipped without any log
				// entry.
				if (arr.length==3) {
					isRegistryLocator.getService().updateProfileNode(arr[0], "//NUMBER_OF_OBJECTS", "<NUMBER_OF_OBJECTS>"+arr[2]+"</NUMBER_OF_OBJECTS>");
					log.info("Fixed Size of repo "+arr[0]+": "+arr[1]+" -> "+arr[2]);
				}
			}	
		} catch (Exception e) {
			// A failure stops the loop; updates that were already made stay in place.
			log.error("Error verifying rule", e);
		}
	}

	public String getMdFormat() {
		return mdFormat;
	}

	@Required
	public void setMdFormat(String mdFormat) {
		this.mdFormat = mdFormat;
	}
}

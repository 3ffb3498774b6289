/*
 * Looks up the harvesting data-source profile linked to the workflow's repositoryId through the
 * lookup service, stores its identifier in the token environment, and sends the token down the
 * default arc. If the lookup throws ISLookUpException, it records a failure flag and message and
 * sends the token down the "failed" arc instead. The lookup locator must be injected through its
 * setter before execute runs.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericHDSForRepositoryJobNode extends AbstractJobNode{

	private static final Log log = LogFactory.getLog(GenericHDSForRepositoryJobNode.class);
	private ServiceLocator<ISLookUpService> lookupLocator;

	@Override
	public void execute(Engine engine, NodeToken token) {
		String repoId = token.getFullEnv().getAttribute("repositoryId");

		log.info("FINDING HDS for repository " + repoId);

		// escape single quotes so the id cannot break out of the XQuery string literal
		String quotedRepoId = repoId == null ? null : repoId.replace("'", "''");

		try {
			// The query matches profiles of type HarvestingDSResourceType whose repository service
			// identifier equals the escaped id, and returns their resource identifier value; for
			// example, O'Brien becomes O''Brien, which XQuery reads as one apostrophe inside the
			// literal.
			String hdsId = lookupLocator.getService().getResourceProfileByQuery("collection('')//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'HarvestingDSResourceType' and .//REPOSITORY_SERVICE_IDENTIFIER = '" + quotedRepoId + "']//RESOURCE_IDENTIFIER/@value/string()");
			
			// The same identifier is published under both dataDsId and hdsId so later nodes can
			// read either key.
			token.getEnv().setAttribute("dataDsId", hdsId); 
			token.getEnv().setAttribute("hdsId", hdsId); 
			
			engine.complete(token, Arc.DEFAULT_ARC);
		} catch (ISLookUpException e) {
			// The failure flag and message are set before completing on "failed", so the nodes on
			// that arc can read them.
			token.getEnv().setAttribute("hasFailed", true);
			token.getEnv().setAttribute("error", "cannot find harvesting instance for repository " + repoId);
			engine.complete(token, "failed");									
		}
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	public void setLookupLocator(ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	
}

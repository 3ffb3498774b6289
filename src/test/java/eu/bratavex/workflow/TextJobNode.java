/*
 * Blackboard job node for the tests: it finds the text service's identifier through the lookup
 * service and fills each job with the action and text from the token's env.
 */
package eu.bratavex.workflow;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;

/**
 * Test node: asks the text service to do the env's "action" on the env's "text".
 */
public class TextJobNode extends BlackboardJobNode {

	/**
	 * Must be set through setLookupLocator before locateService runs.
	 */
	private ServiceLocator<ISLookUpService> lookupLocator;

	@Override
	protected String locateService() {
		try {
			// Returns the RESOURCE_IDENTIFIER of the TextServiceResourceType profile; a lookup
			// failure yields null instead of an exception.
			return lookupLocator.getService().getResourceProfileByQuery(
					"collection('/db/DRIVER/ServiceResources/TextServiceResourceType')//RESOURCE_IDENTIFIER/@value/string()");
		} catch (final ISLookUpException e) {
			return null;
		}
	}

	@Override
	protected void prepareJob(final BlackboardJob job, final NodeToken token) {
		job.setAction(token.getFullEnv().getAttribute("action"));
		job.getParameters().put("text", token.getFullEnv().getAttribute("text"));
	}

	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}
}

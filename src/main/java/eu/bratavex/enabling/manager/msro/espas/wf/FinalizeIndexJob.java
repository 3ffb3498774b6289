/*
 * Prepares a blackboard job that deletes from an index every record whose __dsversion is earlier
 * than the indexDate attribute, and finds the index service to send it to through the lookup
 * service.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.workflow.BlackboardJobNode;

public class FinalizeIndexJob extends BlackboardJobNode {

    private ServiceLocator<ISLookUpService> lookupLocator;

    protected String locateService(final NodeToken token) {
        String indexId = token.getEnv().getAttribute("id");

        // Selects the identifier of the IndexServiceResourceType profile whose RESOURCE_URI equals
        // that of the profile identified by the token's id attribute, that is, the service hosting
        // that index.
        String query =
                "//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'IndexServiceResourceType' " +
                "and .//RESOURCE_URI/@value = " +
                "//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = '" + indexId + "']" + 
                "//RESOURCE_URI/@value]//RESOURCE_IDENTIFIER/@value/string()";
        
        try {
			return lookupLocator.getService().getResourceProfileByQuery(query);
		} catch (ISLookUpException e) {
			// A lookup failure yields null instead of an exception.
			return null;
		}
    }

    @Override
	protected void prepareJob(BlackboardJob job, NodeToken token) {
    	super.prepareJob(job, token);
        String indexId = token.getEnv().getAttribute("id");
        String format = token.getFullEnv().getAttribute("format");
        String layout = token.getFullEnv().getAttribute("layout");
        String interpretation = token.getFullEnv().getAttribute("interpretation");
        String indexDate = token.getFullEnv().getAttribute("indexDate");

        // For an indexDate value D this gives __dsversion < "D", the query sent with
        // DELETE_BY_QUERY; a missing indexDate puts the text null between the quotes.
        String query = "__dsversion < \"" + indexDate + "\"";

	    super.prepareJob(job, token);
        job.setAction("DELETE_BY_QUERY");
	    job.getParameters().put("id", indexId);
	    job.getParameters().put("query", query);
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	public void setLookupLocator(ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}
}

/*
 * Blackboard job node that deletes an index by sending action DELETE, with the index identifier,
 * to the index service hosted at the same URI as that index. Both locateService and prepareJob
 * read the identifier from the "id" attribute of the token's full environment.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.workflow.BlackboardJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteIndexJob extends BlackboardJobNode {

    /**
     * logger.
     */
    private static final Log log = LogFactory.getLog(DeleteIndexJob.class);

    /**
     * lookup locator.
     */
    private ServiceLocator<ISLookUpService> lookupLocator;

    public DeleteIndexJob() {
        super();
    }

    @Override
    protected String locateService(final NodeToken token) {
        final String indexId = token.getFullEnv().getAttribute("id");

        // finds the index service running at the same URI as the index
        final String query = "//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'IndexServiceResourceType' "
                + "and .//RESOURCE_URI/@value = //RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value" + " = '" + indexId
                + "']//RESOURCE_URI/@value]//RESOURCE_IDENTIFIER/@value/string()";

        try {
            return lookupLocator.getService().getResourceProfileByQuery(query);
        } catch (final ISLookUpException e) {
            // A lookup error is logged as a warning and null is returned in place of a service
            // identifier, so no exception reaches the caller.
            log.warn("cannot find service for index " + indexId, e);
            return null;
        }
    }

    @Override
    protected void prepareJob(final BlackboardJob job, final NodeToken token) {
        log.info("preparing index deletion blackboard job");
        // The action and the "id" parameter are written after super.prepareJob returns, on the
        // same job object.
        super.prepareJob(job, token);
        job.setAction("DELETE");

        final String indexId = token.getFullEnv().getAttribute("id");
        job.getParameters().put("id", indexId);
    }

    public ServiceLocator<ISLookUpService> getLookupLocator() {
        return lookupLocator;
    }

    public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
        this.lookupLocator = lookupLocator;
    }

}

/*
 * Blackboard job node that binds a harvesting instance profile to the aggregator service and then
 * asks that service to manage or release it. prepareJob reads "hiId" from the token's full
 * environment and gets the aggregator identifier through locateService. It writes that identifier
 * into the matching profile's AGGREGATOR_SERVICE_IDENTIFIER with an XUpdate. Only then does it run
 * the inherited job setup and set the action name and the "id" parameter.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.workflow.BlackboardJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class AggregatorHIJobNode extends BlackboardJobNode {

    /**
     * The two operations this node can request; the enum name MANAGE or RELEASE is sent as the
     * blackboard action text.
     */
    public enum AggregatorAction {
        MANAGE, RELEASE
    }

    private static final Log log = LogFactory.getLog(AggregatorHIJobNode.class);

    private ServiceLocator<ISLookUpService> lookupLocator;

    private ServiceLocator<ISRegistryService> registryLocator;

    private AggregatorAction action;

    @Override
    protected void prepareJob(final BlackboardJob job, final NodeToken token) {
        log.info("preparing blackboard job: " + job);

        final String aggregatorId = locateService();

        final String hiId = token.getFullEnv().getAttribute("hiId");

        try {
            // Runs before super.prepareJob, so the profile already points at the aggregator when
            // the job is built. A registry error aborts job preparation with
            // IllegalStateException.
            registryLocator.getService().executeXUpdate(
                    "for $x in collection('')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER[@value='" + hiId + "']]"
                            + "return update value $x//AGGREGATOR_SERVICE_IDENTIFIER with '" + aggregatorId + "'");
        } catch (final ISRegistryException e) {
            throw new IllegalStateException("cannot put aggregator service identifier in harvestin instance", e);
        }

        super.prepareJob(job, token);

        // action has no @Required marker, so if it was never configured getAction() returns null
        // and this line throws NullPointerException.
        job.setAction(getAction().toString());
        job.getParameters().put("id", hiId);
    }

    @Override
    protected String locateService() {
        try {
            // The query returns the resource identifier of the aggregator service profile as one
            // string; lookup errors are rethrown unchecked.
            return lookupLocator
                    .getService()
                    .getResourceProfileByQuery(
                            "collection('/db/DRIVER/ServiceResources/"
                                    + "AggregatorServiceResourceType')//RESOURCE_IDENTIFIER/@value/string()");
        } catch (final ISLookUpException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the lookupLocator
     */
    public ServiceLocator<ISLookUpService> getLookupLocator() {
        return lookupLocator;
    }

    /**
     * @param lookupLocator
     *            the lookupLocator to set
     */
    @Required
    public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
        this.lookupLocator = lookupLocator;
    }

    /**
     * @return the action
     */
    public AggregatorAction getAction() {
        return action;
    }

    /**
     * @param action
     *            the action to set
     */
    public void setAction(final AggregatorAction action) {
        this.action = action;
    }

    public ServiceLocator<ISRegistryService> getRegistryLocator() {
        return registryLocator;
    }

    @Required
    public void setRegistryLocator(final ServiceLocator<ISRegistryService> registryLocator) {
        this.registryLocator = registryLocator;
    }

}

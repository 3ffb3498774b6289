/*
 * Blackboard job node that links a data structure profile to a service instance chosen for the
 * repository, then asks that service to manage or release it. serviceName forms the collection
 * path of the candidate service profiles. bigServiceName forms the element names
 * <bigServiceName>_IDENTIFIER and <bigServiceName>_URI that get updated, and dsName names the
 * token attribute holding the data structure id. prepareJob calls locateService(token) and copies
 * the chosen service's identifier and URI into the data structure profile with an XUpdate. It then
 * completes the inherited job setup and sets the action and the "id" parameter.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.miscutils.collections.EnsureCollection;
import eu.bratavex.workflow.BlackboardJobNode;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class DataManagerServiceJobNode extends BlackboardJobNode {

    public enum AggregatorAction {
        MANAGE, RELEASE
    }

    private static final Log log = LogFactory.getLog(DataManagerServiceJobNode.class);

    private ServiceLocator<ISLookUpService> lookupLocator;

    private ServiceLocator<ISRegistryService> registryLocator;

    private AggregatorAction action;

    private String serviceName;

    private String bigServiceName;

    private String dsName;

    @Override
    protected void prepareJob(final BlackboardJob job, final NodeToken token) {
        log.info("preparing ds blackboard job: " + job + ", for " + getDsName());

        // Read from the token's own environment, not the full one, unlike repositoryId in
        // locateService. The attribute name is whatever dsName was configured to.
        final String dsId = token.getEnv().getAttribute(getDsName());

        final String serviceId = locateService(token);

        try {
            // Both profiles are bound in one FLWOR, so if either id matches no profile the
            // for-clause yields nothing and no update is applied.
            final String query = "for $x in collection('')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER[@value='" + dsId + "']],"
                    + " $y in collection('')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER[@value='" + serviceId + "']]"
                    + " return (update value $x//" + getBigServiceName() + "_IDENTIFIER with $y//RESOURCE_IDENTIFIER/@value/string(),"
                    + "update value $x//" + getBigServiceName() + "_URI with $y//RESOURCE_URI/@value/string())";

            getRegistryLocator().getService().executeXUpdate(query);
        } catch (final ISRegistryException e) {
            throw new IllegalStateException("cannot put service identifier in ds instance", e);
        }

        super.prepareJob(job, token);

        // action has no @Required marker; if it is left unset, getAction() is null and toString
        // throws NullPointerException.
        job.setAction(getAction().toString());
        job.getParameters().put("id", dsId);
    }

    @Override
    protected String locateService(final NodeToken token) {

        final String repositoryId = token.getFullEnv().getAttribute("repositoryId");
        // First choice is the service whose 'name' property equals the aggregatorName field of the
        // repository's profile.
        final String query = "collection('/db/DRIVER/ServiceResources/" + getServiceName() + "ResourceType')//RESOURCE_PROFILE[.//PROPERTY[@key='name' and @value= "
                + "//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = '" + repositoryId + "']//FIELD[key='aggregatorName']/value ]]//RESOURCE_IDENTIFIER/@value/string()";
        try {
            final List<String> candidates = EnsureCollection.list(lookupLocator.getService().quickSearchProfile(query));

            // Fallbacks come in order: first, service ids already recorded under
            // <bigServiceName>_IDENTIFIER in profiles linked to this repository; then the service
            // whose 'name' property is 'DRIVER'. Example: with no aggregatorName match, one
            // profile whose REPOSITORY_SERVICE_IDENTIFIER equals repositoryId and which carries an
            // identifier makes that identifier the result.
            if (candidates.isEmpty()) {

                // Uses the bigServiceName field directly; getBigServiceName returns the same
                // value.
                final String deletedQuery = "//RESOURCE_PROFILE[.//REPOSITORY_SERVICE_IDENTIFIER='" + repositoryId + "']//"
                        + bigServiceName + "_IDENTIFIER/text()";

                final List<String> deletedCandidates = EnsureCollection.list(lookupLocator.getService().quickSearchProfile(deletedQuery));

                if (deletedCandidates.isEmpty()) {
                    return lookupLocator
                            .getService()
                            .getResourceProfileByQuery(
                                    "collection('/db/DRIVER/ServiceResources/" + getServiceName() + "ResourceType')//RESOURCE_PROFILE[.//PROPERTY[@key='name']/@value = 'DRIVER']//RESOURCE_IDENTIFIER/@value/string()");
                }

                // When a query returns several matches, only the first result in returned order is
                // used; candidates below is handled the same way.
                return deletedCandidates.get(0);
            }

            return candidates.get(0);
        } catch (final ISLookUpException e) {
            // A failure in any of the three lookups is reported with the text of the first query.
            throw new IllegalStateException("searching for " + query, e);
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

    public String getServiceName() {
        return serviceName;
    }

    @Required
    public void setServiceName(final String serviceName) {
        this.serviceName = serviceName;
    }

    public String getDsName() {
        return dsName;
    }

    @Required
    public void setDsName(final String dsName) {
        this.dsName = dsName;
    }

    public String getBigServiceName() {
        return bigServiceName;
    }

    @Required
    public void setBigServiceName(final String bigServiceName) {
        this.bigServiceName = bigServiceName;
    }

}

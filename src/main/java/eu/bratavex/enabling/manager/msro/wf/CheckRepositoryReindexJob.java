/*
 * Workflow node that decides whether a repository's index needs rebuilding and routes the token to
 * match. execute runs one XQuery through the lookup service. It yields "true" only when the
 * repository's metadata store has records, an index is mapped to that store in the manager service
 * map, and the store was written after the index was last updated. It then re-submits the
 * repository profile through updateRepositoryDate. "true" completes on the default arc and
 * anything else on "skip"; any exception, including one from the profile update, goes to the
 * inherited failed handler.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class CheckRepositoryReindexJob extends AbstractJobNode {

    private static final Log log = LogFactory.getLog(CheckRepositoryReindexJob.class);

    private String repositoryId;

    private String repositoryName;

    private ServiceLocator<ISLookUpService> lookupLocator;

    private ServiceLocator<ISRegistryService> registryLocator;

    @Override
    public void execute(final Engine engine, final NodeToken token) {
        log.info("executing " + this + " repo: " + repositoryName);

        try {
            // $m is the metadata store id attached to this repository, $i the index id mapped to
            // that store, and $ip and $mp their profiles. The dates are compared as xs:dateTime,
            // so both fields must hold valid dateTime text.
            final String query = "let $m := //REPOSITORY_SERVICE_IDENTIFIER[. = '"
                    + repositoryId
                    + "']/../..//AGGREGATING_UNIT/MDSTORE_DS_IDENTIFIER/text(), $i := //RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'ManagerServiceMapDSResourceType']//MDSTORE[@id=$m]/../@id/string(), $ip := //RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = $i], $mp := //RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = $m] return //RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = $m]//NUMBER_OF_RECORDS > 0 and $ip"
                    + " and   xs:dateTime($mp//LAST_STORAGE_DATE) > xs:dateTime($ip//INDEX_LAST_UPDATE)";

            final String hasData = lookupLocator.getService().getResourceProfileByQuery(query);

            // Called before the branch, so the profile is re-submitted whether or not a reindex
            // follows.
            updateRepositoryDate();

            // Boolean.parseBoolean ignores case and yields false for null or any text other than
            // "true", so an empty result also takes "skip".
            if (Boolean.parseBoolean(hasData)) {
                engine.complete(token, Arc.DEFAULT_ARC);
            } else {
                engine.complete(token, "skip");
            }

        } catch (final Exception e) {
            failed(engine, token, e);
        }
    }

    private void updateRepositoryDate() {
        try {
            // Reads the current profile and writes it back unchanged under the repository resource
            // type. Checked lookup and registry errors become IllegalStateException, which
            // execute's catch sends to failed.
            final String profile = lookupLocator.getService().getResourceProfile(repositoryId);
            registryLocator.getService().updateProfile(repositoryId, profile, "RepositoryServiceResourceType");
        } catch (final ISLookUpException e) {
            throw new IllegalStateException(e);
        } catch (final ISRegistryException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the repositoryId
     */
    public String getRepositoryId() {
        return repositoryId;
    }

    /**
     * @param repositoryId
     *            the repositoryId to set
     */
    public void setRepositoryId(final String repositoryId) {
        this.repositoryId = repositoryId;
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

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(final String repositoryName) {
        this.repositoryName = repositoryName;
        // Also passes the name to the inherited setExtraDescription.
        setExtraDescription(repositoryName);
    }

    public ServiceLocator<ISRegistryService> getRegistryLocator() {
        return registryLocator;
    }

    @Required
    public void setRegistryLocator(final ServiceLocator<ISRegistryService> registryLocator) {
        this.registryLocator = registryLocator;
    }

}

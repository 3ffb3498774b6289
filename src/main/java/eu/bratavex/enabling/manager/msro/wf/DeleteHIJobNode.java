/*
 * Workflow node that deletes one profile from the registry. It takes the identifier from the
 * token's full environment, under the attribute named by inputAttribute. Success completes on the
 * default arc. A registry error records "hasFailed" and "error" on the token's own environment and
 * completes on "failed".
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

public class DeleteHIJobNode extends AbstractJobNode {

    private ServiceLocator<ISRegistryService> registryLocator;

    /**
     * Defaults to "hiId"; set it to read the identifier from a different environment attribute.
     */
    private String inputAttribute = "hiId";

    @Override
    public void execute(final Engine engine, final NodeToken token) {
        final String hiId = token.getFullEnv().getAttribute(getInputAttribute());

        try {
            // Only ISRegistryException is caught here; an unchecked exception from the locator or
            // the call leaves execute without completing the token.
            registryLocator.getService().deleteProfile(hiId);
            engine.complete(token, Arc.DEFAULT_ARC);
        } catch (final ISRegistryException e) {
            // On a registry error, "hasFailed" and "error" are set before completing, so
            // nodes on the "failed" arc can read them.
            token.getEnv().setAttribute("hasFailed", true);
            token.getEnv().setAttribute("error", "cannot find harvesting instance for repository " + hiId + ": " + e);
            engine.complete(token, "failed");
        }
    }

    /**
     * @return the inputAttribute
     */
    public String getInputAttribute() {
        return inputAttribute;
    }

    /**
     * @param inputAttribute
     *            the inputAttribute to set
     */
    public void setInputAttribute(final String inputAttribute) {
        this.inputAttribute = inputAttribute;
    }

    public ServiceLocator<ISRegistryService> getRegistryLocator() {
        return registryLocator;
    }

    public void setRegistryLocator(final ServiceLocator<ISRegistryService> registryLocator) {
        this.registryLocator = registryLocator;
    }
}

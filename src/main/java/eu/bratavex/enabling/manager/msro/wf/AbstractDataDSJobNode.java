/*
 * Workflow node that builds a profile document from an injected StringTemplate and registers it
 * with the registry service. execute fills a fresh copy of the template with every attribute of
 * the token's full environment, then calls the abstract prepareParameters hook, then submits the
 * rendered text through registerProfile. getDSType only labels log lines. On success the new
 * identifier is stored as "dataDsId" on the token's own environment and the token leaves on the
 * default arc. A registration failure sends it down the "failed" arc instead. dsTemplate and
 * registryLocator must be injected before execute runs.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public abstract class AbstractDataDSJobNode extends AbstractJobNode {

    private static final Log log = LogFactory.getLog(AbstractDataDSJobNode.class);

    private StringTemplate dsTemplate;

    private ServiceLocator<ISRegistryService> registryLocator;

    private ServiceLocator<ISLookUpService> lookupLocator;

    protected abstract String getDSType();

    @Override
    public void execute(final Engine engine, final NodeToken token) {

        log.info("CREATING " + getDSType());

        // Marks this token as not running a blackboard job; the flag goes on the token's own
        // environment, not the full one.
        token.getEnv().setAttribute("isBlackboard", false);

        // A new template is built from the configured template's text on every run, so attributes
        // set here never pile up on the shared injected instance between executions.
        final StringTemplate template = new StringTemplate(dsTemplate.getTemplate());
        final Env env = token.getFullEnv();
        for (String key : env.getAttributeNames()) {
            template.setAttribute(key, env.getAttribute(key));
        }

        // The subclass hook runs after the environment copy, so it sees every copied value and can
        // add attributes the environment lacks.
        prepareParameters(template, env);

        log.debug(getDSType() + ": " + template);

        try {
            final String dataDsId = registryLocator.getService().registerProfile(template.toString());
            log.info(getDSType() + " created: " + dataDsId);
            token.getEnv().setAttribute("dataDsId", dataDsId);
            engine.complete(token, Arc.DEFAULT_ARC);
        } catch (ISRegistryException e) {
            log.fatal("CANNOT REGISTER " + getDSType(), e);
            engine.complete(token, "failed");
        } catch (RuntimeException e) {
            // Unchecked failures also send the token to "failed" before being rethrown, so the
            // workflow records the failure even though the caller still gets the exception.
            log.fatal("CANNOT REGISTER " + getDSType(), e);
            engine.complete(token, "failed");
            // rethrow
            throw e;
        }
    }

    /**
     * This method allows the specialized classes to populate parameters in the DS template
     * 
     * @param template
     *            template in which to configure parameters
     * @param env
     *            environment of the token containing the parameters
     */
    protected abstract void prepareParameters(StringTemplate template, Env env);

    /**
     * @return the dsTemplate
     */
    public StringTemplate getDsTemplate() {
        return dsTemplate;
    }

    /**
     * @param dsTemplate
     *            the dsTemplate to set
     */
    @Required
    public void setDsTemplate(final StringTemplate dsTemplate) {
        this.dsTemplate = dsTemplate;
    }

    public ServiceLocator<ISRegistryService> getRegistryLocator() {
        return registryLocator;
    }

    @Required
    public void setRegistryLocator(final ServiceLocator<ISRegistryService> registryLocator) {
        this.registryLocator = registryLocator;
    }

    public ServiceLocator<ISLookUpService> getLookupLocator() {
        return lookupLocator;
    }

    public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
        this.lookupLocator = lookupLocator;
    }

}

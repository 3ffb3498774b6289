/*
 * Blackboard job node that asks the master index service to create an index. locateService takes
 * that service's identifier from the injected ManagerMap. prepareJob lets the base class set up
 * the job first. It then sets action CREATE and copies "format", "interpretation" and "layout"
 * from the token's full environment into the job parameters under the same keys.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.manager.msro.ManagerMap;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.workflow.BlackboardJobNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateIndexJob extends BlackboardJobNode {

    /**
     * logger.
     */
    private static final Log log = LogFactory.getLog(CreateIndexJob.class);

    /**
     * lookup locator.
     */
    private ServiceLocator<ISLookUpService> lookupLocator;

    /**
     * manager map.
     */
    @Resource
    private ManagerMap managerMap;

    /**
     * creates a new job node object.
     */
    public CreateIndexJob() {
        super();
    }

    /**
     * finds service through which action will be submitted.
     * 
     * @return resource identifier of the service to use
     */
    @Override
    protected String locateService() {
        // managerMap is filled by @Resource field injection or by the setter; if neither has run,
        // this throws NullPointerException.
        return managerMap.getMasterIndexService();
    }

    @Override
    protected void prepareJob(final BlackboardJob job, final NodeToken token) {
        log.info("preparing index creation blackboard job");
        super.prepareJob(job, token);
        // The action and the three parameters are written after super.prepareJob returns, on the
        // same job object.
        job.setAction("CREATE");

        final String format = token.getFullEnv().getAttribute("format");
        final String interpretation = token.getFullEnv().getAttribute("interpretation");
        final String layout = token.getFullEnv().getAttribute("layout");

        job.getParameters().put("format", format);
        job.getParameters().put("interpretation", interpretation);
        job.getParameters().put("layout", layout);

    }

    public ServiceLocator<ISLookUpService> getLookupLocator() {
        return lookupLocator;
    }

    public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
        this.lookupLocator = lookupLocator;
    }

	public ManagerMap getManagerMap() {
		return managerMap;
	}

	public void setManagerMap(ManagerMap managerMap) {
		this.managerMap = managerMap;
	}
}

/*
 * Base corrective action that runs the XUpdate string returned by a subclass against the registry
 * service obtained from the injected locator. A registry exception is logged and swallowed, so the
 * inherited execute still completes the token on the default arc.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.actions;

import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractActionNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractXUpdateActionNode extends AbstractActionNode {

	@Resource(name="registryLocator")
	private ServiceLocator<ISRegistryService> isRegistryLocator;
	private static final Log log = LogFactory.getLog(ActionDeleteIndexNotManaged.class);

	@Override
	protected void performCorrectiveAction() {
		try {
			isRegistryLocator.getService().executeXUpdate(getXUpdate());
		} catch (ISRegistryException e) {
			log.error("Error correcting rule", e);
		} 
		
	}

	/**
	 * Returns the complete update statement that is sent to the registry as it stands.
	 */
	protected abstract String getXUpdate();
	
}

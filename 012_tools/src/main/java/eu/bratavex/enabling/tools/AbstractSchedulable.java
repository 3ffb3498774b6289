package eu.bratavex.enabling.tools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task run periodically by a scheduler (e.g. Spring's task:scheduled on execute): each run
 * does doExecute() unless the task is disabled.
 */
public abstract class AbstractSchedulable {

	private static final Log log = LogFactory.getLog(AbstractSchedulable.class);

	private boolean enabled = true;

	public void execute() {
		if (!enabled) return;
		log.debug("running " + getClass().getSimpleName());
		doExecute();
	}

	protected abstract void doExecute();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
}

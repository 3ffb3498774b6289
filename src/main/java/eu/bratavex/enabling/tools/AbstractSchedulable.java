package eu.bratavex.enabling.tools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task run periodically by a scheduler (e.g. Spring's task:scheduled on execute): each run
 * does doExecute().
 */
public abstract class AbstractSchedulable {

	private static final Log log = LogFactory.getLog(AbstractSchedulable.class);

	public void execute() {
		log.debug("running " + getClass().getSimpleName());
		doExecute();
	}

	protected abstract void doExecute();
}

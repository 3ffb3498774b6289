package eu.bratavex.enabling.ui.server.workflow;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

/**
 * Keeps the token of each rule whose run waits for the choice of a corrective action, until the
 * choice completes it on the arc of that action.
 */
public class NodeTokensRegistry {

	private static final Log log = LogFactory.getLog(NodeTokensRegistry.class);

	private final Map<String, NodeToken> tokens = new HashMap<String, NodeToken>();

	private Engine engine;

	public synchronized void suspendNode(final String ruleId, final NodeToken token) {
		log.info("Rule " + ruleId + " waits for a corrective action");
		tokens.put(ruleId, token);
	}

	/**
	 * @return the parked token of the rule, null if none
	 */
	public synchronized NodeToken getSuspendedNode(final String ruleId) {
		return tokens.get(ruleId);
	}

	/**
	 * Completes the parked token of the rule on the arc of the action.
	 * 
	 * @return false if no token of the rule is parked or its node has no such action
	 */
	public boolean reactivateNode(final String ruleId, final String action) {
		final NodeToken token;
		synchronized (this) {
			token = tokens.get(ruleId);
			if (token == null || action == null || token.getProcess().getGraph().getOutputArcs(token.getNode(), action).isEmpty()) {
				return false;
			}
			tokens.remove(ruleId);
		}
		log.info("Rule " + ruleId + " reactivated with action " + action);
		engine.complete(token, action);
		return true;
	}

	@Required
	public void setEngine(final Engine engine) {
		this.engine = engine;
	}
}

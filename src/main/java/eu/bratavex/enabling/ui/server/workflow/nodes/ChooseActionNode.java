/*
 * Workflow node that chooses how to continue, using the autoCorrection, scheduled, ruleId and
 * defaultAction attributes in the token's full environment. With auto correction the token leaves
 * on the arc named by defaultAction. Otherwise the token is handed to the token registry under the
 * rule id instead of being completed. Only scheduled runs send a notification, and a failed
 * notification is logged at info level without affecting the token.
 */
package eu.bratavex.enabling.ui.server.workflow.nodes;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.ui.server.workflow.NodeTokensRegistry;
import eu.bratavex.enabling.ui.server.workflow.notifier.Notifier;
import eu.bratavex.workflow.AbstractJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class ChooseActionNode extends AbstractJobNode {

	private NodeTokensRegistry tokenRegistry;
	private Notifier notifier;
	private static final Log log = LogFactory.getLog(ChooseActionNode.class);

	public void execute(Engine engine, NodeToken token) {
		// Only the exact string "true" enables a flag; a missing attribute or "TRUE" counts as
		// false.
		boolean auto = "true".equals(token.getFullEnv().getAttribute(
				"autoCorrection"));
		boolean scheduled = "true".equals(token.getFullEnv().getAttribute(
				"scheduled"));
		String ruleId = token.getFullEnv().getAttribute("ruleId");
		String defaultAction = token.getFullEnv().getAttribute("defaultAction");

		if (auto) {
			// The token is completed before the notifier runs, and the notifier's exceptions are
			// caught below, so the workflow moves on even if notification fails.
			engine.complete(token, defaultAction);
			if (scheduled)
				try {
					notifier.informRuleCorrected(ruleId, defaultAction);
				} catch (Exception e) {
					log.info("Notification not sent: " + e.getMessage());
				}
		} else {
			// The token is not completed here, so this branch of the process does not advance
			// until the registry's holder acts on it.
			tokenRegistry.suspendNode(ruleId, token);
			if (scheduled)
				try {
					notifier.informRuleBlocked(ruleId);
				} catch (Exception e) {
					log.info("Notification not sent: " + e.getMessage());
				}
		}
	}

	public NodeTokensRegistry getTokenRegistry() {
		return tokenRegistry;
	}

	@Required
	public void setTokenRegistry(NodeTokensRegistry tokenRegistry) {
		this.tokenRegistry = tokenRegistry;
	}


	public Notifier getNotifier() {
		return notifier;
	}

	@Required
	public void setNotifier(Notifier notifier) {
		this.notifier = notifier;
	}
	
	

}

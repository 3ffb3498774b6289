/*
 * Node that writes its configured status string into the process environment under "finalStatus"
 * and then completes the token on the default arc.
 */
package eu.bratavex.enabling.ui.server.workflow.nodes;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.mem.MemNode;

import org.springframework.beans.factory.annotation.Required;

public class FinalNode extends MemNode {

	public static final String ENV_ATTRIBUTE = "finalStatus";
	private String finalStatus;

	public void execute(Engine engine, NodeToken token) {
		// Uses the process environment rather than the token's own, so the status can be read at
		// process level once this node has run.
		token.getProcess().getEnv().setAttribute(ENV_ATTRIBUTE, finalStatus);

		engine.complete(token, Arc.DEFAULT_ARC);
	}

	public String getFinalStatus() {
		return finalStatus;
	}

	@Required
	public void setFinalStatus(String finalStatus) {
		this.finalStatus = finalStatus;
	}

}

/*
 * Base workflow node that runs a check supplied by a subclass. It completes the token on the
 * default arc when the check passes, and on the arc named "problem" when it fails.
 */
package eu.bratavex.enabling.ui.server.workflow.nodes;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Required;

public abstract class AbstractVerifyNode extends AbstractJobNode implements
		BeanNameAware {

	/**
	 * Detail text that a subclass may replace; until then it holds a placeholder message.
	 */
	private String verificationResult = "no other info";
	
	public void execute(Engine engine, NodeToken token) {
		if (verifyRule())
			engine.complete(token, Arc.DEFAULT_ARC);
		else
			engine.complete(token, "problem");
	}

	/**
	 * Returns true when the rule holds, and that choice selects the outgoing arc in execute.
	 */
	public abstract boolean verifyRule();

	@Required
	public void setDescription(String description) {
		super.setDescription(description);
	}

	public void setBeanName(String name) {
		// The bean name with its first "wfNode" removed becomes the node type; for example
		// "wfNodeCheckX" gives "CheckX".
		setType(name.replaceFirst("wfNode", ""));
	}

	public String getVerificationResult() {
		return verificationResult;
	}

	public void setVerificationResult(String verificationResult) {
		this.verificationResult = verificationResult;
	}
	
	

}

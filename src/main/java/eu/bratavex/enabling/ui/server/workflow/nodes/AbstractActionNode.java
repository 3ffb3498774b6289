package eu.bratavex.enabling.ui.server.workflow.nodes;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Required;

/**
 * Abstract corrective action node. Performs the corrective action implemented by subclasses, then completes the
 * token on the default arc.
 */
public abstract class AbstractActionNode extends AbstractJobNode implements
		BeanNameAware {

	/**
	 * The token completes only after the action returns. An exception thrown by the action leaves
	 * the token uncompleted.
	 */
	public void execute(Engine engine, NodeToken token) {
		performCorrectiveAction();
		engine.complete(token, Arc.DEFAULT_ARC);
	}
	
	protected abstract void performCorrectiveAction();

	@Required
	public void setDescription(String description) {
		super.setDescription(description);
	}

	@Required
	public void setName(String name) {
		super.setName(name);
	}

	public void setBeanName(String name) {
		// The node type is the bean name with its first "wfNode" removed, e.g. "wfNodeDeleteX"
		// becomes "DeleteX".
		setType(name.replaceFirst("wfNode", ""));
	}
	
}

package eu.bratavex.workflow;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

/**
 * Test node: puts the process env's "attribute" into the token env, where the next nodes read it.
 */
public class EnvJobNode extends AbstractJobNode {

	private String attribute;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		token.getEnv().setAttribute(attribute, token.getFullEnv().getAttribute(attribute));
		engine.complete(token, Arc.DEFAULT_ARC);
	}

	public void setAttribute(final String attribute) {
		this.attribute = attribute;
	}
}

/*
 * Overwrites "hasFailed" with false on the token's own environment, then calls the inherited
 * execute with the same engine and token.
 */
package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

/**
 * Cleanup job node resets the failed attribute
 */
public class CleanupJobNode extends AbstractJobNode {


	@Override
	public void execute(final Engine engine, final NodeToken token) {
		token.getEnv().setAttribute("hasFailed", false);
		super.execute(engine, token);
	}
	
}

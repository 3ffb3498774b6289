/*
 * Copies the cswId attribute from the token's full environment into the token's own environment,
 * then completes the token on the default arc, doing nothing else.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

public class DummyStartDeleteMDStoreJob extends AbstractJobNode {

	/* (non-Javadoc)
	 * @see eu.bratavex.workflow.AbstractJobNode#execute(com.googlecode.sarasvati.Engine, com.googlecode.sarasvati.NodeToken)
	 */
	@Override
	public void execute(final Engine engine, final NodeToken token) {
		token.getEnv().setAttribute("cswId", token.getFullEnv().getAttribute("cswId"));
		engine.complete(token, Arc.DEFAULT_ARC);
	}

}

package eu.bratavex.enabling.manager.msro.wf;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

/**
 * The Class EatErrorJobNode eats the 'hasFailed', 'error' and 'errorDetails' attributes and transits on success.
 */
public class EatErrorJobNode extends AbstractJobNode {

    @Override
    public void execute(final Engine engine, final NodeToken token) {
    	// These attributes are removed outright from the token's own environment, unlike
    	// CleanupJobNode, and the token always leaves on the default arc.
    	token.getEnv().removeAttribute("hasFailed");
    	token.getEnv().removeAttribute("error");
    	token.getEnv().removeAttribute("errorDetails");
        engine.complete(token, Arc.DEFAULT_ARC);
    }
}

package eu.bratavex.workflow;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

/**
 * A job node whose work runs on a thread of its own; executeAsync completes the token when done, so
 * the engine is not held while it runs.
 */
public abstract class AsyncJobNode extends AbstractJobNode {

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		new Thread("job node " + getName()) {
			@Override
			public void run() {
				executeAsync(engine, token);
			}
		}.start();
	}

	protected abstract void executeAsync(final Engine engine, final NodeToken token);
}

package eu.bratavex.workflow;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.mem.MemNode;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the workflow job nodes. The inherited execute completes the token on the default arc;
 * failed() records the error in the token env and takes the "failed" arc.
 */
public abstract class AbstractJobNode extends MemNode {

	private static final Log log = LogFactory.getLog(AbstractJobNode.class);

	private String description;

	private String extraDescription;

	protected void failed(final Engine engine, final NodeToken token, final Throwable e) {
		log.error("job node " + getName() + " failed", e);
		final StringWriter details = new StringWriter();
		e.printStackTrace(new PrintWriter(details));
		token.getEnv().setAttribute("hasFailed", true);
		token.getEnv().setAttribute("error", String.valueOf(e.getMessage()));
		token.getEnv().setAttribute("errorDetails", details.toString());
		engine.complete(token, "failed");
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getExtraDescription() {
		return extraDescription;
	}

	public void setExtraDescription(final String extraDescription) {
		this.extraDescription = extraDescription;
	}
}

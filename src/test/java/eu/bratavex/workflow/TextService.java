package eu.bratavex.workflow;

import eu.bratavex.common.rmi.BaseService;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.stubs.BlackboardServer;

/**
 * Test service answering on its blackboard: UPPERCASE gives the "text" upper-cased as "result".
 */
public class TextService implements BaseService, BlackboardServer.Performer {

	@Override
	public String identify() {
		return "text service";
	}

	@Override
	public void perform(final BlackboardJob job) {
		if (!"UPPERCASE".equals(job.getAction())) throw new IllegalArgumentException("unknown action " + job.getAction());
		job.getParameters().put("result", job.getParameters().get("text").toUpperCase());
	}
}

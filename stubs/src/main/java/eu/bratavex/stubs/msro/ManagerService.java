/* Stand-in for the manager service (MSRO, API eu.bratavex.enabling.manager.msro.rmi): the workflow engine's processes. */
package eu.bratavex.stubs.msro;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.env.Env;
import com.googlecode.sarasvati.mem.MemNode;

import eu.bratavex.enabling.manager.msro.rmi.MSROService;
import eu.bratavex.enabling.manager.msro.rmi.ProcessDescription;
import eu.bratavex.enabling.manager.msro.rmi.ProcessDescription.CompletionStatus;
import eu.bratavex.enabling.manager.msro.rmi.ProcessDescription.ProcessStatus;
import eu.bratavex.workflow.GraphHtml;
import eu.bratavex.workflow.GraphProcessRegistry;

/**
 * Stand-in for the manager service (MSRO), a separate service that cannot run here: the processes
 * of its workflow engine, every one the engine started (by a notification handler or the
 * runner), and the resources they were started for (GraphProcessRegistry). A completed process
 * failed when its last token has hasFailed=true (set by a failed node, removed by EatErrorJobNode).
 */
public class ManagerService implements MSROService {

	private Engine engine;

	private GraphProcessRegistry processRegistry;

	@Override
	public String identify() {
		return "manager service stand-in, " + engine.getProcesses().size() + " processes";
	}

	@Override
	public List<ProcessDescription> listOrchestrationProcesses(final String rsId, final int max) {
		final List<GraphProcess> processes = rsId == null || rsId.isEmpty() ? engine.getProcesses() : processRegistry.getProcesses(rsId);
		Collections.sort(processes, Comparator.comparingLong(GraphProcess::getLastActivity).reversed());
		final List<ProcessDescription> res = new ArrayList<ProcessDescription>();
		final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (final GraphProcess process : processes) {
			if (max > 0 && res.size() == max) break;
			final ProcessDescription d = new ProcessDescription();
			d.setProcessId(process.getId());
			d.setWorkflowName(process.getGraph().getName());
			d.setLastActivity(date.format(new Date(process.getLastActivity())));
			d.setStatus(process.isComplete() ? ProcessStatus.COMPLETED : ProcessStatus.RUNNING);
			d.setCompletionStatus(completionStatus(process));
			res.add(d);
		}
		return res;
	}

	@Override
	public String processHtmlMap(final String processId) {
		GraphProcess process = null;
		for (final GraphProcess p : engine.getProcesses()) {
			if (p.getId().equals(processId)) process = p;
		}
		if (process == null) return "<p>No process " + esc(processId) + "</p>";
		final Map<MemNode, String> states = GraphHtml.states(process);
		final StringBuilder html = new StringBuilder("<div class='process'><h3>").append(esc(process.getGraph().getName())).append(" (")
				.append(esc(process.getId())).append(")</h3><p>").append(process.getState()).append(", ").append(completionStatus(process))
				.append("</p><table class='graph'><tr><th>node</th><th>type</th><th>arcs</th><th></th></tr>");
		for (final MemNode node : process.getGraph().getNodes()) {
			final String state = states.getOrDefault(node, "");
			html.append(GraphHtml.row(state)).append("<td>").append(esc(node.getName())).append("</td><td>").append(esc(node.getType()))
					.append("</td><td>").append(GraphHtml.arcs(process.getGraph(), node)).append("</td><td>").append(state).append("</td></tr>");
		}
		html.append("</table><h4>env</h4><table class='env'>");
		final Env env = finalEnv(process);
		for (final String name : env.getAttributeNames()) {
			html.append("<tr><td>").append(esc(name)).append("</td><td>").append(esc(env.getAttribute(name))).append("</td></tr>");
		}
		return html.append("</table></div>").toString();
	}

	/**
	 * @return the env where the process is or ended: its last token's env over the process env
	 */
	public static Env finalEnv(final GraphProcess process) {
		final List<NodeToken> tokens = process.getNodeTokens();
		return tokens.isEmpty() ? process.getEnv() : tokens.get(tokens.size() - 1).getFullEnv();
	}

	private static CompletionStatus completionStatus(final GraphProcess process) {
		if (!process.isComplete()) return CompletionStatus.UNKNOWN;
		final List<NodeToken> tokens = process.getNodeTokens();
		final boolean failed = !tokens.isEmpty() && "true".equals(tokens.get(tokens.size() - 1).getEnv().getAttribute("hasFailed"));
		return failed ? CompletionStatus.FAILURE : CompletionStatus.SUCCESS;
	}

	private static String esc(final String s) {
		return GraphHtml.esc(s);
	}

	@Required
	public void setEngine(final Engine engine) {
		this.engine = engine;
	}

	@Required
	public void setProcessRegistry(final GraphProcessRegistry processRegistry) {
		this.processRegistry = processRegistry;
	}
}

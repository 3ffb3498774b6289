package eu.bratavex.enabling.ui.server.workflow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.Graph;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.env.Env;
import com.googlecode.sarasvati.mem.MemNode;

import eu.bratavex.enabling.ui.common.beans.GraphInfo;
import eu.bratavex.enabling.ui.server.workflow.configuration.RuleConfiguration;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;
import eu.bratavex.enabling.ui.server.workflow.nodes.ChooseActionNode;
import eu.bratavex.enabling.ui.server.workflow.nodes.FinalNode;
import eu.bratavex.enabling.ui.server.workflow.scheduler.RuleScheduler;
import eu.bratavex.workflow.AbstractJobNode;
import eu.bratavex.workflow.GraphHtml;

/**
 * A rule: the process definition named by its id (a check, the choice of a corrective action, the
 * actions, a re-check and the final nodes), its runs one at a time, and the runs it finished (the
 * saved graphs, the latest first). The corrective actions are the arcs that leave the
 * ChooseActionNode; their names are the actions.
 */
public class Rule {

	private static final Log log = LogFactory.getLog(Rule.class);

	public static final String NOT_RUNNING = "NOT RUNNING";

	private String id;
	private String category;
	private String description;
	private Engine engine;
	private NodeTokensRegistry tokenRegistry;

	private GraphProcess current;
	private String currentStart;
	private final List<GraphProcess> savedProcesses = new ArrayList<GraphProcess>();
	private final List<GraphInfo> savedGraphs = new ArrayList<GraphInfo>();

	public String execute(final RuleConfiguration config) {
		return execute(config, false);
	}

	/**
	 * Runs the rule unless a run of it is still waiting. The run's env tells the nodes the rule,
	 * whether to correct with the default action, and whether to send notices: only for scheduled
	 * runs whose configuration asks for them.
	 */
	public synchronized String execute(final RuleConfiguration config, final boolean scheduled) {
		archive();
		if (current == null || current.isComplete()) {
			final RuleConfiguration cfg = config == null ? getDefaultConfiguration() : config;
			final GraphProcess process = engine.getFactory().newProcess(getGraph());
			final Env env = process.getEnv();
			env.setAttribute("ruleId", id);
			env.setAttribute("autoCorrection", Boolean.toString(cfg.isAuto()));
			env.setAttribute("defaultAction", cfg.getDefaultAction() == null ? getDefaultConfiguration().getDefaultAction() : cfg.getDefaultAction());
			env.setAttribute("scheduled", Boolean.toString(scheduled && Boolean.TRUE.equals(cfg.getNotification())));
			log.info("Executing rule " + id + (scheduled ? " (scheduled)" : ""));
			current = process;
			currentStart = now(System.currentTimeMillis());
			engine.startProcess(process);
		}
		return generateImageMap();
	}

	/** Saves the current run once it has finished. */
	private void archive() {
		if (current != null && current.isComplete() && !savedProcesses.contains(current)) {
			savedProcesses.add(0, current);
			savedGraphs.add(0, new GraphInfo(current.getEnv().getAttribute(FinalNode.ENV_ATTRIBUTE), currentStart, now(current.getLastActivity())));
		}
	}

	private static String now(final long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** The configuration of a rule that has none: manual correction with the first action, no scheduling, no notices. */
	public RuleConfiguration getDefaultConfiguration() {
		final List<String> actions = getCorrectiveActions();
		final String first = actions.isEmpty() ? null : actions.get(0).split("\\|")[0];
		return new RuleConfiguration(id, false, first, false, RuleScheduler.DEFAULT_SCHEDULING, false);
	}

	/** @return "action|label" for each corrective action */
	public List<String> getCorrectiveActions() {
		final List<String> res = new ArrayList<String>();
		final Graph graph = getGraph();
		for (Arc arc : graph.getArcs()) {
			if (arc.getStartNode() instanceof ChooseActionNode) {
				res.add(arc.getName() + "|" + label(arc.getEndNode()));
			}
		}
		return res;
	}

	private static String label(final MemNode node) {
		return node instanceof AbstractJobNode ? ((AbstractJobNode) node).getDescription() : node.getName();
	}

	public synchronized String getStatus() {
		if (current == null || current.isComplete()) return NOT_RUNNING;
		return tokenRegistry.getSuspendedNode(id) != null ? "WAITING FOR AN ACTION" : "RUNNING";
	}

	/** @return the nodes the current run is at, or the final status of the last run */
	public synchronized String getCurrentNode() {
		archive();
		if (current == null) return "never run";
		if (current.isComplete()) return esc(savedGraphs.get(0).getFinalNode());
		final StringBuilder res = new StringBuilder();
		for (NodeToken token : current.getActiveNodeTokens()) {
			res.append(esc(token.getNode().getName())).append("<br/>");
		}
		return res.toString();
	}

	public synchronized String generateImageMap() {
		archive();
		return render(current);
	}

	public synchronized String generateSavedImageMap(final int index) {
		archive();
		if (index < 0 || index >= savedProcesses.size()) return "No saved graph " + index;
		return render(savedProcesses.get(index));
	}

	public synchronized List<GraphInfo> getSavedGraphs() {
		archive();
		return new ArrayList<GraphInfo>(savedGraphs);
	}

	/**
	 * The graph as a table, one row a node (current nodes orange, visited ones green) with its
	 * arcs; while the run waits, a link for each corrective action to the page that chooses it.
	 */
	private String render(final GraphProcess process) {
		final Graph graph = process == null ? getGraph() : process.getGraph();
		final Map<MemNode, String> states = GraphHtml.states(process);
		final StringBuilder html = new StringBuilder("<div class='rule'><h3>").append(esc(id)).append(": ").append(esc(description)).append("</h3>");
		if (process != null) {
			html.append("<p>").append(process.isComplete() ? "Final status: " + esc(process.getEnv().getAttribute(FinalNode.ENV_ATTRIBUTE)) : getStatus())
					.append("</p>");
		}
		html.append("<table class='graph'>");
		for (MemNode node : graph.getNodes()) {
			html.append(GraphHtml.row(states.get(node))).append("<td><b>").append(esc(node.getName()))
					.append("</b></td><td>").append(esc(node instanceof FinalNode ? ((FinalNode) node).getFinalStatus() : label(node)));
			if (node instanceof AbstractVerifyNode && states.containsKey(node)) {
				html.append(" (").append(esc(((AbstractVerifyNode) node).getVerificationResult())).append(")");
			}
			html.append("</td><td>").append(GraphHtml.arcs(graph, node)).append("</td></tr>");
		}
		html.append("</table>");
		final NodeToken parked = tokenRegistry.getSuspendedNode(id);
		if (process != null && parked != null && parked.getProcess() == process) {
			final String defaultAction = process.getEnv().getAttribute("defaultAction");
			html.append("<p>Choose a corrective action:</p><ul>");
			for (Arc arc : graph.getArcs()) {
				if (arc.getStartNode() != parked.getNode()) continue;
				html.append("<li><a href='#reactivaterule_").append(esc(id + "|" + arc.getName())).append("'>").append(esc(label(arc.getEndNode())))
						.append("</a>").append(arc.getName().equals(defaultAction) ? " (*)" : "").append("</li>");
			}
			html.append("</ul>");
		}
		return html.append("</div>").toString();
	}

	private static String esc(final String s) {
		return GraphHtml.esc(s);
	}

	private Graph getGraph() {
		final Graph graph = engine.getRepository().getLatestGraph(id);
		if (graph == null) throw new IllegalStateException("no process definition " + id);
		return graph;
	}

	public String getId() {
		return id;
	}

	@Required
	public void setId(final String id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	@Required
	public void setCategory(final String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	@Required
	public void setDescription(final String description) {
		this.description = description;
	}

	@Required
	public void setEngine(final Engine engine) {
		this.engine = engine;
	}

	@Required
	public void setTokenRegistry(final NodeTokensRegistry tokenRegistry) {
		this.tokenRegistry = tokenRegistry;
	}
}

package eu.bratavex.workflow;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Graph;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.mem.MemNode;

/**
 * The pieces of a graph drawn as an HTML table, one row a node: the state of each node in a
 * process (current nodes orange, visited ones green) and the arcs leaving it.
 */
public final class GraphHtml {

	private GraphHtml() {}

	/**
	 * @return "current" or "visited" for the nodes the process reached (none without a process)
	 */
	public static Map<MemNode, String> states(final GraphProcess process) {
		final Map<MemNode, String> states = new HashMap<MemNode, String>();
		if (process != null) {
			for (final NodeToken token : process.getNodeTokens()) states.put(token.getNode(), "visited");
			for (final NodeToken token : process.getActiveNodeTokens()) states.put(token.getNode(), "current");
		}
		return states;
	}

	/**
	 * @return the opening tag of the row of a node in that state
	 */
	public static String row(final String state) {
		final String colour = "current".equals(state) ? "#fd9" : "visited".equals(state) ? "#cfc" : "#fff";
		return "<tr class='" + (state == null ? "" : state) + "' style='background:" + colour + "'>";
	}

	/**
	 * @return the arcs leaving the node, "name: &rarr; target" each, a line each
	 */
	public static String arcs(final Graph graph, final MemNode node) {
		final StringBuilder html = new StringBuilder();
		for (final Arc arc : graph.getArcs()) {
			if (arc.getStartNode() != node) continue;
			html.append(arc.getName().isEmpty() ? "" : esc(arc.getName()) + ": ").append("&rarr; ").append(esc(arc.getEndNode().getName())).append("<br/>");
		}
		return html.toString();
	}

	public static String esc(final String s) {
		return s == null ? "" : StringEscapeUtils.escapeHtml(s);
	}
}

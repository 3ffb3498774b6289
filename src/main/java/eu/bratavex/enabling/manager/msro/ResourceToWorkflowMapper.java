package eu.bratavex.enabling.manager.msro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.springframework.beans.factory.annotation.Required;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.Graph;

import eu.bratavex.enabling.tools.OpaqueResource;

/**
 * Maps a profile to the workflows to start for it: each configured XPath condition that holds on
 * the profile gives the newest version of the graph named with it.
 */
public class ResourceToWorkflowMapper {

	@Resource
	private transient Engine engine;

	/** XPath condition -> graph name */
	private Map<String, String> workflows;

	public Iterable<Graph> getWorkflowsForResource(final OpaqueResource resource) throws XPathExpressionException {
		final List<Graph> res = new ArrayList<Graph>();
		final XPath xpath = XPathFactory.newInstance().newXPath();
		for (final Map.Entry<String, String> e : workflows.entrySet()) {
			if ((Boolean) xpath.evaluate(e.getKey(), resource.asDom(), XPathConstants.BOOLEAN)) {
				final Graph graph = engine.getRepository().getLatestGraph(e.getValue());
				if (graph == null) throw new IllegalStateException("no workflow " + e.getValue());
				res.add(graph);
			}
		}
		return res;
	}

	@Required
	public void setWorkflows(final Map<String, String> workflows) {
		this.workflows = workflows;
	}
}

/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * the in-memory engine, which is also its own graph loader, repository and process factory.
 * A node of type T is a new instance of the Spring prototype bean "wfNodeT" whose properties are set
 * from the node's <custom> children; an untyped node is a plain MemNode. complete() may be called
 * from any thread; completing a completed token does nothing; while a node executes, the arcs it
 * completes on are followed only after execute returns; an arc name the node does not have ends
 * the token. The engine keeps every process it starts, and loads the process definitions it is
 * given (resources) when its repository is first asked for a graph.
 */
package com.googlecode.sarasvati;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.core.io.Resource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.googlecode.sarasvati.load.SarasvatiLoadException;
import com.googlecode.sarasvati.mem.MemNode;
import com.googlecode.sarasvati.xml.XmlLoader;
import com.googlecode.sarasvati.xml.XmlProcessDefinition;

public class Engine implements BeanFactoryAware {

	private static final Log log = LogFactory.getLog(Engine.class);

	private static final String NODE_BEAN_PREFIX = "wfNode";

	private BeanFactory beanFactory;

	private final Map<String, List<Graph>> graphs = new HashMap<String, List<Graph>>();

	private final List<GraphProcess> processes = new ArrayList<GraphProcess>();

	private Resource[] processDefinitions;

	@Override
	public void setBeanFactory(final BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	public Engine getLoader() {
		return this;
	}

	public Engine getRepository() {
		return this;
	}

	public Engine getFactory() {
		return this;
	}

	/** Reads a process-definition file and adds it as the newest version of its graph. */
	public Graph load(final File file) {
		return loadDefinition(new XmlLoader().translate(file));
	}

	public synchronized Graph loadDefinition(final XmlProcessDefinition definition) {
		if (!graphs.containsKey(definition.getName())) graphs.put(definition.getName(), new ArrayList<Graph>());
		final List<Graph> versions = graphs.get(definition.getName());
		final Graph graph = new Graph(definition.getName());

		final Map<String, MemNode> nodes = new LinkedHashMap<String, MemNode>();
		for (Element e : children(definition.getRoot(), "node")) {
			final MemNode node = newNode(e);
			nodes.put(node.getName(), node);
			graph.getNodes().add(node);
		}
		for (Element e : children(definition.getRoot(), "node")) {
			for (Element a : children(e, "arc")) {
				final MemNode target = nodes.get(a.getAttribute("to"));
				if (target == null) {
					throw new SarasvatiLoadException("arc from " + e.getAttribute("name") + " to unknown node " + a.getAttribute("to"), null);
				}
				graph.getArcs().add(new Arc(a.getAttribute("name"), nodes.get(e.getAttribute("name")), target));
			}
		}
		versions.add(graph);
		return graph;
	}

	private MemNode newNode(final Element e) {
		final String type = e.getAttribute("type");
		final MemNode node;
		try {
			node = type.isEmpty() ? new MemNode() : beanFactory.getBean(NODE_BEAN_PREFIX + type, MemNode.class);
			final BeanWrapperImpl properties = new BeanWrapperImpl(node);
			for (Element custom : children(e, "custom")) {
				for (Element property : children(custom, null)) {
					properties.setPropertyValue(property.getLocalName(), property.getTextContent());
				}
			}
		} catch (RuntimeException ex) {
			throw new SarasvatiLoadException("cannot make node " + e.getAttribute("name") + " of type " + type, ex);
		}
		node.setName(e.getAttribute("name"));
		node.setType(type.isEmpty() ? null : type);
		node.setStart("true".equals(e.getAttribute("isStart")));
		node.setJoin("and".equals(e.getAttribute("joinType")));
		return node;
	}

	private static List<Element> children(final Element parent, final String localName) {
		final List<Element> res = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				res.add((Element) n);
			}
		}
		return res;
	}

	public synchronized Graph getLatestGraph(final String name) {
		if (processDefinitions != null) {
			final Resource[] resources = processDefinitions;
			processDefinitions = null;
			for (Resource resource : resources) {
				try (InputStream in = resource.getInputStream()) {
					loadDefinition(new XmlLoader().translate(in, resource.getDescription()));
				} catch (IOException e) {
					throw new SarasvatiLoadException("cannot read " + resource, e);
				}
			}
		}
		final List<Graph> versions = graphs.get(name);
		return versions == null ? null : versions.get(versions.size() - 1);
	}

	public GraphProcess newProcess(final Graph graph) {
		return new GraphProcess(graph);
	}

	public void startProcess(final GraphProcess process) {
		synchronized (processes) {
			processes.add(process);
		}
		run(process.start());
	}

	/** @return every process started, oldest first */
	public List<GraphProcess> getProcesses() {
		synchronized (processes) {
			return new ArrayList<GraphProcess>(processes);
		}
	}

	/** The process definitions to load (e.g. classpath*:workflows/*.xml). */
	public void setProcessDefinitions(final Resource[] processDefinitions) {
		this.processDefinitions = processDefinitions;
	}

	public void complete(final NodeToken token, final String arcName) {
		if (token.complete(arcName)) {
			run(token.getProcess().follow(token));
		}
	}

	private void run(final List<NodeToken> tokens) {
		final Deque<NodeToken> queue = new ArrayDeque<NodeToken>(tokens);
		while (!queue.isEmpty()) {
			final NodeToken token = queue.poll();
			try {
				token.getNode().execute(this, token);
			} catch (RuntimeException e) {
				log.error("node " + token.getNode().getName() + " failed", e);
			}
			if (token.endExecution()) {
				queue.addAll(token.getProcess().follow(token));
			}
		}
	}
}

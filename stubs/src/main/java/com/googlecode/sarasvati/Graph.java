/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * a loaded version of a process definition, its nodes and arcs.
 */
package com.googlecode.sarasvati;

import java.util.ArrayList;
import java.util.List;

import com.googlecode.sarasvati.mem.MemNode;

public class Graph {

	private final String name;
	private final List<MemNode> nodes = new ArrayList<MemNode>();
	private final List<Arc> arcs = new ArrayList<Arc>();

	public Graph(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<MemNode> getNodes() {
		return nodes;
	}

	public List<Arc> getArcs() {
		return arcs;
	}

	/** The arcs leaving the node under the given name (null is the default arc). */
	public List<Arc> getOutputArcs(final MemNode node, final String arcName) {
		final String name = arcName == null ? Arc.DEFAULT_ARC : arcName;
		final List<Arc> res = new ArrayList<Arc>();
		for (Arc arc : arcs) {
			if (arc.getStartNode() == node && arc.getName().equals(name)) {
				res.add(arc);
			}
		}
		return res;
	}
}

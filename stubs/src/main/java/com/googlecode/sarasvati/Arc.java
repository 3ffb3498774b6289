/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * an arc of a graph. Only the members the project and the engine stand-in use.
 */
package com.googlecode.sarasvati;

import com.googlecode.sarasvati.mem.MemNode;

public class Arc {

	/** The name of the unnamed arc; completing on null means the same. */
	public static final String DEFAULT_ARC = "";

	private final String name;
	private final MemNode startNode;
	private final MemNode endNode;

	public Arc(final String name, final MemNode startNode, final MemNode endNode) {
		this.name = name == null ? DEFAULT_ARC : name;
		this.startNode = startNode;
		this.endNode = endNode;
	}

	public String getName() {
		return name;
	}

	public MemNode getStartNode() {
		return startNode;
	}

	public MemNode getEndNode() {
		return endNode;
	}
}

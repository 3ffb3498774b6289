/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * a node of a graph. The loader sets its name (the graph node name), its type and whether it is a
 * start node or an AND join. Plain nodes pass their token on along the default arc.
 */
package com.googlecode.sarasvati.mem;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

public class MemNode {

	private String name;
	private String type;
	private boolean start;
	private boolean join;

	public void execute(final Engine engine, final NodeToken token) {
		engine.complete(token, Arc.DEFAULT_ARC);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(final boolean start) {
		this.start = start;
	}

	public boolean isJoin() {
		return join;
	}

	public void setJoin(final boolean join) {
		this.join = join;
	}
}

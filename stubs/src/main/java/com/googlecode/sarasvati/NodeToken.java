/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * a token at a node of a process. Its env starts as a copy of its parent tokens' envs; the full env
 * reads the token env first, then the process env, and writes to the token env.
 */
package com.googlecode.sarasvati;

import com.googlecode.sarasvati.env.Env;
import com.googlecode.sarasvati.mem.MemNode;

public class NodeToken {

	private final GraphProcess process;
	private final MemNode node;
	private final Env env = new Env();
	private boolean executing = true;
	private boolean complete;
	private String arcName;

	NodeToken(final GraphProcess process, final MemNode node, final Iterable<NodeToken> parents) {
		this.process = process;
		this.node = node;
		for (NodeToken parent : parents) {
			env.importEnv(parent.getEnv());
		}
	}

	public Env getEnv() {
		return env;
	}

	public Env getFullEnv() {
		return new Env(env, process.getEnv());
	}

	public GraphProcess getProcess() {
		return process;
	}

	public MemNode getNode() {
		return node;
	}

	public synchronized boolean isComplete() {
		return complete;
	}

	synchronized String getArcName() {
		return arcName;
	}

	/** Records the completion; true if the caller must now follow the arcs (the node is not executing). */
	synchronized boolean complete(final String arc) {
		if (complete) return false;
		complete = true;
		arcName = arc;
		return !executing;
	}

	/** Ends the node's execute; true if the token was completed meanwhile and its arcs must be followed. */
	synchronized boolean endExecution() {
		executing = false;
		return complete;
	}
}

/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * a running instance of a graph with its env and tokens. A token that arrives at an AND join waits
 * there until no other token of the process is active; then one token, child of all that waited,
 * runs the join node. The process is complete when no token is active or waiting. Processes are
 * numbered in the order they are made.
 */
package com.googlecode.sarasvati;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.googlecode.sarasvati.env.Env;
import com.googlecode.sarasvati.mem.MemNode;

public class GraphProcess {

	private static final AtomicLong ids = new AtomicLong();

	private final String id = Long.toString(ids.incrementAndGet());
	private final Graph graph;
	private final Env env = new Env();
	private final List<NodeToken> nodeTokens = new ArrayList<NodeToken>();
	private final Set<NodeToken> activeTokens = new LinkedHashSet<NodeToken>();
	private final Map<MemNode, List<NodeToken>> joining = new LinkedHashMap<MemNode, List<NodeToken>>();
	private ProcessState state = ProcessState.Created;
	private long lastActivity = System.currentTimeMillis();

	GraphProcess(final Graph graph) {
		this.graph = graph;
	}

	public String getId() {
		return id;
	}

	/** @return when a token last arrived at a node or left it (milliseconds) */
	public synchronized long getLastActivity() {
		return lastActivity;
	}

	public Graph getGraph() {
		return graph;
	}

	public Env getEnv() {
		return env;
	}

	public synchronized ProcessState getState() {
		return state;
	}

	public synchronized boolean isComplete() {
		return state == ProcessState.Completed;
	}

	public synchronized List<NodeToken> getNodeTokens() {
		return new ArrayList<NodeToken>(nodeTokens);
	}

	public synchronized List<NodeToken> getActiveNodeTokens() {
		return new ArrayList<NodeToken>(activeTokens);
	}

	/** Waits until the process is complete or the time is up; true if complete. */
	public synchronized boolean awaitCompletion(final long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		while (state != ProcessState.Completed && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return state == ProcessState.Completed;
	}

	/** Puts a token on every start node; returns the tokens to execute. */
	synchronized List<NodeToken> start() {
		state = ProcessState.Executing;
		final List<NodeToken> next = new ArrayList<NodeToken>();
		for (MemNode node : graph.getNodes()) {
			if (node.isStart()) {
				next.add(newToken(node, new ArrayList<NodeToken>()));
			}
		}
		checkDone(next);
		return next;
	}

	/** Moves a completed token along the arcs of its arc name; returns the tokens to execute. */
	synchronized List<NodeToken> follow(final NodeToken token) {
		activeTokens.remove(token);
		lastActivity = System.currentTimeMillis();
		final List<NodeToken> next = new ArrayList<NodeToken>();
		for (Arc arc : graph.getOutputArcs(token.getNode(), token.getArcName())) {
			final MemNode target = arc.getEndNode();
			if (target.isJoin()) {
				if (!joining.containsKey(target)) joining.put(target, new ArrayList<NodeToken>());
				joining.get(target).add(token);
			} else {
				next.add(newToken(target, List.of(token)));
			}
		}
		checkDone(next);
		return next;
	}

	private void checkDone(final List<NodeToken> next) {
		if (!activeTokens.isEmpty()) return;
		for (Map.Entry<MemNode, List<NodeToken>> e : joining.entrySet()) {
			next.add(newToken(e.getKey(), e.getValue()));
		}
		joining.clear();
		if (activeTokens.isEmpty()) {
			state = ProcessState.Completed;
			notifyAll();
		}
	}

	private NodeToken newToken(final MemNode node, final List<NodeToken> parents) {
		final NodeToken token = new NodeToken(this, node, parents);
		nodeTokens.add(token);
		lastActivity = System.currentTimeMillis();
		activeTokens.add(token);
		return token;
	}
}

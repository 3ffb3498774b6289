/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * the attributes of a token or a process. Values are stored as strings; transient attributes hold
 * objects. A nested env (NodeToken.getFullEnv) writes to its own attributes and reads missing ones
 * from its parent.
 */
package com.googlecode.sarasvati.env;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Env {

	private final Map<String, String> attributes;
	private final Map<String, Object> transientAttributes;
	private final Env parent;

	public Env() {
		this(Collections.synchronizedMap(new LinkedHashMap<String, String>()), Collections.synchronizedMap(new HashMap<String, Object>()), null);
	}

	/** A view writing to the attributes of env and reading the missing ones from parent. */
	public Env(final Env env, final Env parent) {
		this(env.attributes, env.transientAttributes, parent);
	}

	private Env(final Map<String, String> attributes, final Map<String, Object> transientAttributes, final Env parent) {
		this.attributes = attributes;
		this.transientAttributes = transientAttributes;
		this.parent = parent;
	}

	public String getAttribute(final String name) {
		final String value = attributes.get(name);
		return value == null && parent != null ? parent.getAttribute(name) : value;
	}

	public void setAttribute(final String name, final String value) {
		attributes.put(name, value);
	}

	public void setAttribute(final String name, final Object value) {
		attributes.put(name, value == null ? null : value.toString());
	}

	public void removeAttribute(final String name) {
		attributes.remove(name);
	}

	public Iterable<String> getAttributeNames() {
		final Set<String> names = new LinkedHashSet<String>();
		if (parent != null) {
			for (String name : parent.getAttributeNames()) {
				names.add(name);
			}
		}
		synchronized (attributes) {
			names.addAll(attributes.keySet());
		}
		return names;
	}

	public Object getTransientAttribute(final String name) {
		final Object value = transientAttributes.get(name);
		return value == null && parent != null ? parent.getTransientAttribute(name) : value;
	}

	public void setTransientAttribute(final String name, final Object value) {
		transientAttributes.put(name, value);
	}

	/** Copies the attributes and transient attributes of another env into this one. */
	public void importEnv(final Env env) {
		synchronized (env.attributes) {
			attributes.putAll(env.attributes);
		}
		synchronized (env.transientAttributes) {
			transientAttributes.putAll(env.transientAttributes);
		}
	}
}

/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * a read process definition, <process-definition name=…> with <node name type isStart joinType>
 * elements holding <arc to name> and <custom> children.
 */
package com.googlecode.sarasvati.xml;

import org.w3c.dom.Element;

public class XmlProcessDefinition {

	private final Element root;

	public XmlProcessDefinition(final Element root) {
		this.root = root;
	}

	public String getName() {
		return root.getAttribute("name");
	}

	public Element getRoot() {
		return root;
	}
}

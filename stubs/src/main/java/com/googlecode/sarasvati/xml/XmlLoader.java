/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * reads a process-definition file.
 */
package com.googlecode.sarasvati.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import com.googlecode.sarasvati.load.SarasvatiLoadException;

public class XmlLoader {

	public XmlProcessDefinition translate(final File file) {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new XmlProcessDefinition(factory.newDocumentBuilder().parse(file).getDocumentElement());
		} catch (Exception e) {
			throw new SarasvatiLoadException("cannot read process definition " + file, e);
		}
	}
}

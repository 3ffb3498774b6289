/*
 * Stand-in for the Sarasvati workflow engine (com.googlecode.sarasvati), which no registry serves:
 * reads a process-definition file.
 */
package com.googlecode.sarasvati.xml;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import com.googlecode.sarasvati.load.SarasvatiLoadException;

public class XmlLoader {

	public XmlProcessDefinition translate(final File file) {
		return translate(new InputSource(file.toURI().toString()), file.toString());
	}

	public XmlProcessDefinition translate(final InputStream in, final String description) {
		return translate(new InputSource(in), description);
	}

	private XmlProcessDefinition translate(final InputSource source, final String description) {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new XmlProcessDefinition(factory.newDocumentBuilder().parse(source).getDocumentElement());
		} catch (Exception e) {
			throw new SarasvatiLoadException("cannot read process definition " + description, e);
		}
	}
}

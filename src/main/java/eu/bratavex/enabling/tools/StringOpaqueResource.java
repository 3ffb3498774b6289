/*
 * Parses an XML string into a namespace-aware DOM once, in the constructor. Every call to asDom
 * returns that same Document, so changes made by one caller are seen by the others.
 */
package eu.bratavex.enabling.tools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A profile given as an XML string; it is parsed once, when constructed.
 */
public class StringOpaqueResource implements OpaqueResource {

	private final Document dom;

	public StringOpaqueResource(final String xml) throws SAXException, IOException, ParserConfigurationException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Lets callers match elements by namespace URI.
		factory.setNamespaceAware(true);
		this.dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Override
	public Document asDom() {
		return dom;
	}
}

/*
 * Compiles an XSLT once into Templates and builds a mapped result set whose mapper runs each
 * record string through that stylesheet, writing the output without an XML declaration. Records
 * are parsed and transformed one at a time, as the new result set reads them.
 */
package eu.bratavex.enabling.resultset;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

import eu.bratavex.miscutils.functional.UnaryFunction;

/**
 * Makes result sets whose records are those of another result set transformed by an XSLT.
 */
public class XSLTMappedResultSetFactory extends MappedResultSetFactory {

	private static final Log log = LogFactory.getLog(XSLTMappedResultSetFactory.class);

	public W3CEndpointReference createMappedResultSet(final W3CEndpointReference epr, final Resource xslt)
			throws IOException, TransformerConfigurationException {
		// The resource's URL is passed as the system id, so relative imports and includes in the
		// stylesheet resolve against it.
		return createMappedResultSet(epr, new StreamSource(xslt.getInputStream(), xslt.getURL().toString()), xslt.getDescription());
	}

	public W3CEndpointReference createMappedResultSet(final W3CEndpointReference epr, final Source xslt, final String description)
			throws TransformerConfigurationException {
		// Compiling here means a bad stylesheet fails at once with
		// TransformerConfigurationException, before any record is read.
		final Templates templates = TransformerFactory.newInstance().newTemplates(xslt);
		log.debug("mapping result set with " + description);
		return createMappedResultSet(epr, new UnaryFunction<String, String>() {

			@Override
			public String evaluate(final String record) {
				try {
					// Templates can be shared, but a Transformer carries per-run state, so a fresh
					// one is made for each record.
					final Transformer transformer = templates.newTransformer();
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					final StringWriter res = new StringWriter();
					transformer.transform(new StreamSource(new StringReader(record)), new StreamResult(res));
					return res.toString();
				} catch (final TransformerException e) {
					// A record that is not well-formed, or that the stylesheet rejects, stops the
					// read with an unchecked exception naming the stylesheet and the record.
					throw new IllegalStateException("cannot apply " + description + " to " + record, e);
				}
			}
		});
	}
}

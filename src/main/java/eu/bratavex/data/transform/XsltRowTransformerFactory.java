package eu.bratavex.data.transform;

import java.io.StringReader;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Makes the transformers of records into rows.
 */
public class XsltRowTransformerFactory {

	/**
	 * @param xslt
	 *            the text of the XSLT giving the rows of a record, or null when the records are rows
	 *            already
	 */
	public XsltRowTransformer getTransformer(final String xslt) throws TransformerConfigurationException {
		if (xslt == null) return new XsltRowTransformer(null);
		return new XsltRowTransformer(TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(xslt))));
	}
}

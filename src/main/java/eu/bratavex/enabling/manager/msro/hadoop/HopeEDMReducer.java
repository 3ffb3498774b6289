/*
 * Joins all records that share one key into a single XML document and turns it into an output
 * record with an XSLT stylesheet taken from the job configuration. The mapper supplies each key as
 * a unit's persistent id, with the unit and its resources as values. The parsed root elements are
 * placed under one "objectRecord" wrapper. The stylesheet gets repoId and the key as parameters,
 * and the transformed XML is written under the same key.
 */
package eu.bratavex.enabling.manager.msro.hadoop;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class HopeEDMReducer
		extends Reducer<Text, Text, Text, Text> {
	private final Text result = new Text();
	private final TransformerFactory factory = TransformerFactory.newInstance();

	@Override
	public void reduce(Text key, Iterable<Text> values,
				Context context
	) throws IOException, InterruptedException {
		// Both values are set by the job driver; xsltCode is the stylesheet text itself, not a
		// path.
		String repoId = context.getConfiguration().get("repoId");
		String xsltCode = context.getConfiguration().get("xsltCode");

		//Reassemble original collection-like object
		Element item = DocumentHelper.createElement("objectRecord");
		Document d = DocumentHelper.createDocument(item);

		//reading xml content
		SAXReader sr = new SAXReader();
		Document doc;
		try {
			// external entities and DTDs are not resolved
			sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			for (Text val : values) {
				doc = sr.read(new StringReader(val.toString()));
				// Each value is parsed on its own and its root element is added under the wrapper,
				// in the order the values arrive.
				item.add(doc.getRootElement());
			}
			DocumentResult output = new DocumentResult();
			DocumentSource source = new DocumentSource(d);
			// The stylesheet is compiled again for each key from the configured text.
			Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(xsltCode)));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setParameter("repoId", repoId);
			// objId is the reduce key, that is, the unit's persistent id from the mapper.
			transformer.setParameter("objId", key.toString());
			transformer.transform(source, output);
			// The transformed document is serialized to a string and stored in the reused Text
			// before it is written.
			result.set(output.getDocument().asXML());
			context.write(key,result);
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}

	}
}

/*
 * Emits stored records together with their tags so a reducer can merge them by record id. A
 * document whose id starts with "tags_" is a tag document: its XML is searched for "tags" elements
 * and each theme or export tag is emitted as a prefixed string under the id that remains once the
 * prefix is removed. Any other document is emitted whole, with its id as the key. Both kinds
 * therefore reach HopeTagReducer under the same key.
 */
package eu.bratavex.enabling.manager.msro.hadoop;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.bson.BSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Mapper for tagging du and dr by item identifier
 */
public class HopeTagMapper
		extends Mapper<Object, BSONObject, Text, Text> {
	private static final Log log = LogFactory.getLog(HopeTagMapper.class);
	private final Text mapValue = new Text();
	private final Text mapKey = new Text();
	/**
	 * One factory is kept per mapper; its features are set again on every map call before a
	 * builder is made.
	 */
	private final DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

	@Override
	public void map(Object key, BSONObject value, Context context
	) throws IOException, InterruptedException {

		DocumentBuilder builder;
		try {
			// external entities and DTDs are not resolved
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = domFactory.newDocumentBuilder();

			// Input documents must have "id" and "body" fields.
			String identifier = value.get("id").toString();
			String bodyContent = value.get("body").toString();

			if (identifier.startsWith("tags_")) {
				// Removing the five-character "tags_" prefix turns "tags_abc" into "abc", the id
				// the tagged record is emitted under.
				String mdIdentifier = identifier.substring(5);
				mapKey.set(mdIdentifier);

				//find tags:
				Document doc = builder.parse(new InputSource(new StringReader(bodyContent)));
				NodeList tagNodes = doc.getElementsByTagName("tags");
				List<String> tags = findTags(tagNodes);
				for (String t : tags) {
					mapValue.set(t);
					// One pair is written per tag, so a tag document with no usable tags writes
					// nothing.
					context.write(mapKey, mapValue);
				}
			} else {
				mapKey.set(identifier);
				mapValue.set(bodyContent);
				context.write(mapKey, mapValue);
			}
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each "tags" element must have a "kind" attribute; only "theme" and "exporttag" are used, and
	 * other kinds add nothing.
	 */
	private List<String> findTags(NodeList tagNodes) {
		List<String> res = Lists.newArrayList();

		for (int i = 0; i < tagNodes.getLength(); i++) {
			Node t = tagNodes.item(i);
			String tagType = t.getAttributes().getNamedItem("kind").getNodeValue();
			if (tagType.equals("theme")) {
				// Each child node's text is one tag value; children that hold only whitespace are
				// skipped, but a kept value is not trimmed.
				for (int j = 0; j < t.getChildNodes().getLength(); j++) {
					String themeString = t.getChildNodes().item(j).getTextContent();
					if (!themeString.trim().isEmpty())
						res.add("theme::-::" + themeString);
				}
			} else if (tagType.equals("exporttag")) {
				for (int j = 0; j < t.getChildNodes().getLength(); j++) {
					String exportString = t.getChildNodes().item(j).getTextContent();
					// Here a child is skipped only if its text is exactly empty.
					if (!exportString.isEmpty())
						res.add("export::-::" + exportString);
				}
			}
		}
		return res;
	}
}

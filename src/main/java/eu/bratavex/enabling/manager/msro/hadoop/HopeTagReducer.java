/*
 * Merges each record with the tags the mapper emitted under its id. Values with a theme or export
 * prefix are collected as tags, and any other value is parsed as the record. The record then has
 * its theme elements and export-tag fields replaced by the collected values and is written under
 * the same key.
 */
package eu.bratavex.enabling.manager.msro.hadoop;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class HopeTagReducer
		extends Reducer<Text, Text, Text, Text> {
	private static final Log log = LogFactory.getLog(HopeTagReducer.class);
	private final Text result = new Text();
	/**
	 * The reader is reused for every reduce call, and its features are set again each time.
	 */
	private final SAXReader saxReader = new SAXReader();

	public SAXReader getSaxReader() {
		return saxReader;
	}

	@Override
	public void reduce(final Text key, final Iterable<Text> values, final Context context) throws IOException, InterruptedException {
		// A key with tags only (its record missing) has no record to tag: nothing is written.
		Document doc = null;
		// external entities and DTDs are not resolved
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		List<String> themeTags = Lists.newArrayList();
		List<String> exportTags = Lists.newArrayList();
		for (Text value : values) {
			String val = value.toString();
			// Values are sorted by prefix only, so "theme::-::Labour" adds "Labour" to the themes,
			// and any value that does not start with "theme" or "export" is taken as the record
			// body.
			if (val.startsWith("theme")){
				themeTags.add(val.split("::-::")[1]);
			} else if(val.startsWith("export")){
				exportTags.add(val.split("::-::")[1]);
			}else {
				try {
					// If more than one value is a record, the last one read is the one kept.
					doc = saxReader.read(new StringReader(value.toString()));
				} catch (DocumentException e) {
					throw new RuntimeException("Can't read input value: " + value.toString());
				}
			}
		}

		if (doc == null) {
			return;
		}

		fillRecordWithThemes(doc, themeTags);
		fillRecordWithExports(doc, exportTags);

		result.set(doc.asXML());
		context.write(key, result);
	}

	/**
	 * Every associatedHopeTheme element in the document is removed, not only those under the unit,
	 * and the new ones are added to the first descriptiveUnit found. An empty list therefore
	 * clears all themes. Documents with no descriptiveUnit are left unchanged.
	 */
	protected void fillRecordWithThemes(final Document doc, final List<String> themes) {
		Node duNode = doc.selectSingleNode("//descriptiveUnit");
		if(duNode == null){
			return;
		}

		List<Node> themeNodes = doc.selectNodes("//associatedHopeTheme");
		for(Node themeNode : themeNodes){
			themeNode.detach();
		}
		log.debug("Now doc should have no <associatedHopeTheme>: ");
		log.debug(doc.asXML());

		if(!themes.isEmpty()) {
			for (String theme : themes) {
				((Element) duNode).addElement("associatedHopeTheme").addText(theme);
			}
		}
	}

	/**
	 * Documents without a digitalResource are left unchanged. The first misc element anywhere is
	 * used; if none exists, one is created under the digitalResource.
	 */
	protected void fillRecordWithExports(final Document doc, final List<String> exports){
		Node drNode = doc.selectSingleNode("//digitalResource");
		if(drNode == null){
			return;
		}

		Object o = doc.selectSingleNode("//misc");
		if (o == null) {
			o = ((Element)drNode).addElement("misc");
		}else { //here I'll get the exportTagNodes and remove them
			// Only miscfield entries whose key is "exportTag" are removed; other misc fields stay.
			List<Node> exportTagNodes = doc.selectNodes("//misc/miscfield[./key/text()='exportTag']");
			for (Node exportTagNode : exportTagNodes) {
				exportTagNode.detach();
			}
		}
		log.debug("Now doc should have no export tags: ");
		log.debug(doc.asXML());

		// Each export becomes a miscfield with key "exportTag" and the export as its value, so
		// "export::-::X" becomes key exportTag and value X.
		for(String exp : exports){
			Element miscField = ((Element)o).addElement("miscfield");
			miscField.addElement("key").addText("exportTag");
			miscField.addElement("value").addText(exp);
		}
	}
}

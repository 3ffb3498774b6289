/*
 * Parses each stored record's XML body and sends it to the reducer keyed by the persistent
 * identifier of the descriptive unit it belongs to. A digital resource is keyed by the unit it
 * represents and a descriptive unit by its own identifier, so a unit and its resources meet under
 * one key. Records of any other entity type, and those whose identifier does not start with
 * "http", are logged or dropped and never emitted.
 */
package eu.bratavex.enabling.manager.msro.hadoop;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.bson.BSONObject;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Mapper for building edm format records
 */
public class HopeEDMMapper
		extends Mapper<Object, BSONObject, Text, Text> {
	private static final Log log = LogFactory.getLog(HopeEDMMapper.class);
	private final Text mapValue = new Text();
	private final Text mapKey = new Text();

	@Override
	public void map(Object key, BSONObject value, Context context
	) throws IOException, InterruptedException {
		// The input document must have a "body" field holding the record XML.
		String bodyContent = value.get("body").toString();

		//reading xml content
		SAXReader sr = new SAXReader();
		Document doc;
		try {
			// external entities and DTDs are not resolved
			sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = sr.read(new StringReader(bodyContent));

			// The type is the local name of the last child element under hopeEntity, for example
			// "digitalResource" for hopeEntity/digitalResource.
			String entityType = doc.valueOf("local-name(//hopeEntity/*[last()])");
			if (entityType.equals("digitalResource")) {
				// A resource is keyed by the persistentID of the unit it represents, not by its
				// own id, so it joins that unit's group.
				String dr = doc.valueOf("//digitalResource/represents/@persistentID");
				// Only identifiers starting with "http" count as persistent ids; any other value
				// skips the record.
				if (dr.startsWith("http")) {
					mapKey.set(dr);
					log.debug("Found dr linked to: " + dr);
					mapValue.set(bodyContent);
					context.write(mapKey, mapValue);
				} else {
					log.info("Found dr whose du has a non-PID identifier (" + dr + ") ...dr skipped");
				}
			} else if (entityType.equals("descriptiveUnit")) {
				// A unit's key is its own persistentID, the same value resources carry in
				// represents/@persistentID.
				String du = doc.valueOf("//hopeEntity/persistentID");
				if (du.startsWith("http")) {
					mapKey.set(du);
					log.debug("Found du with persistentID: " + du);
					mapValue.set(bodyContent);
					context.write(mapKey, mapValue);
				} else {
					log.info("Found du with a non-PID identifier...du " + du +" skipped");
				}
			}
		} catch (DocumentException e) {
			// Parse or parser-setup failures become unchecked exceptions, which fail the task
			// instead of skipping the record.
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}
}

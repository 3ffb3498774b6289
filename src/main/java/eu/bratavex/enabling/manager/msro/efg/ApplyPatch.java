/*
 * Rewrites one stored record according to a patch profile and returns the patched record as XML,
 * serving as the per-record mapping function of a mapped result set. evaluate parses the patch,
 * reads the record identifier from its objIdentifier element, fetches that record from the
 * configured mdstore, and applies each patch element's operation at the node its xpath selects.
 * The SAXReader is set up in the constructor and reused by every evaluate call on the same
 * instance.
 */
package eu.bratavex.enabling.manager.msro.efg;

import eu.bratavex.data.mdstore.IMDStoreService;
import eu.bratavex.mdeditor.record.Operation;
import eu.bratavex.miscutils.functional.UnaryFunction;

import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ApplyPatch implements UnaryFunction<String, String> {

	/** The placeholder record with FAKE identifiers (also EseRecordValidator's for an invalid record). */
	static final String FAKE = "<record xmlns:dri='http://www.driver-repository.eu/namespace/dri'><header>" + "<dri:objIdentifier>FAKE</dri:objIdentifier>" + "<dri:repositoryId>FAKE</dri:repositoryId>"
			+ "</header><metadata /></record>";

	private IMDStoreService mdstoreService;
	private String mdstoreId;
	private Namespace defaultNS;

	/**
	 * defaultNS may be null, in which case VERIFYNODE creates elements with no namespace. The
	 * reader used below is the field initialised further down; field initializers run before the
	 * constructor body, so it is already set here.
	 */
	public ApplyPatch(IMDStoreService mdstoreService, String mdstoreId, Namespace defaultNS) {
		this.mdstoreService = mdstoreService;
		this.mdstoreId = mdstoreId;
		this.defaultNS = defaultNS;
		// do not resolve external entities while parsing patches and records
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			log.warn("cannot disable external entities", e);
		}
	}

	@Override
	public String evaluate(String patchProfile) {

		try {
			Document patchDoc = reader.read(new StringReader(patchProfile));

			// Matching by local name finds objIdentifier whatever prefix the patch uses, and the
			// first match in document order is taken.
			String recordID = patchDoc.valueOf("//*[local-name()='objIdentifier']");

			Document record = reader.read(new StringReader(mdstoreService.deliverRecord(mdstoreId, recordID)));

			// Patches are applied in document order, so each sees the record as changed by the
			// earlier ones: a DELETENODE followed by a VERIFYNODE for the same child name adds
			// that child back empty.
			for (Object o : patchDoc.selectNodes("//patch")) {

				String xpath = ((Element) o).valueOf("@xpath");
				String value = ((Element) o).valueOf("@value");
				Operation operation = Operation.valueOf(((Element) o).valueOf("@operation"));

				// Only the first node the xpath selects is patched.
				Node contextNode = record.selectSingleNode(xpath);

				if (contextNode != null && xpath != null && operation != null) {
					log.info("*** Patch: op=" + operation + ", value=" + value);

					switch (operation) {
					case EDIT:
						contextNode.setText(value);
						break;
					case DELETENODE:
						// Removes only the first child whose local name equals value; no match
						// leaves the record unchanged.
						Node dn = contextNode.selectSingleNode("./*[local-name() = '" + value + "' ]");

						if (dn != null) {
							dn.detach();
						}

						break;

					case VERIFYNODE:

						Node vn = contextNode.selectSingleNode("./*[local-name() = '" + value + "' ]");
						if (vn == null) {
							// check it's an Element
							if (contextNode instanceof Element) {
								// Example: with value "title" and the efg namespace passed by
								// PatchEFGIndexJob, the new child is efg:title.
								QName qname = defaultNS != null ? new QName(value, defaultNS) : new QName(value);
								((Element) contextNode).addElement(qname);
							}
						}
						break;
					case VERIFYATTRIBUTE:
						// For a missing attribute this yields an empty string, so the attribute is
						// then added with an empty value.
						String val = contextNode.valueOf("@" + value);
						if (val == null || val.isEmpty()) {
							// check it's an Element
							if (contextNode instanceof Element) {
								((Element) contextNode).addAttribute(value, "");
							}
						}
						break;
					case ADDSUBTREE:

						for (Object ob : ((Element) o).selectNodes("./*")) {
							log.info("ADDING SUBTREE");
							// TODO: adding subtree to the recordn. This is a try.
							// What kind of elements are contained in where they have to be added?
							((Element) contextNode).add(((Element) ob).createCopy());
						}
						break;
					}
				} else {
					log.warn("Context Node not found: " + xpath);
				}
			}
			return record.asXML();

		} catch (Exception e) {
			// Any failure, such as a parse error, an unknown operation name or a failed delivery,
			// returns the placeholder record instead of throwing, so the caller always receives a
			// string.
			log.error("Error applying patch", e);
			return FAKE;
		}

	}

	private SAXReader reader = new SAXReader();

	private static final Log log = LogFactory.getLog(ApplyPatch.class);

}

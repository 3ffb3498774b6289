/* Stand-in for the metadata-store service (API eu.bratavex.data.mdstore.IMDStoreService): stores in MongoDB. */
package eu.bratavex.stubs.mdstore;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Required;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import eu.bratavex.data.mdstore.IMDStoreService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.resultset.ResultSetServiceImpl;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.stubs.BlackboardServer;
import eu.bratavex.stubs.ProfileEditor;

/**
 * Stand-in for the metadata-store service (eu.bratavex.data.mdstore.IMDStoreService). A store is
 * an MDStoreDSResourceType profile (METADATA_FORMAT, interpretation, layout; STATUS/NUMBER_OF_RECORDS
 * and LAST_STORAGE_DATE) and the MongoDB collection named by its identifier, of {id, body}
 * records (as the metadata store connector keeps them). Blackboard: DELETE {id} drops the store
 * and its profile; INPLACE_FIXUP {id, progressKey} adds the back links of the store's records.
 */
public class MDStoreService implements IMDStoreService, BlackboardServer.Performer {

	private static final String PROFILE = "<RESOURCE_PROFILE><HEADER><RESOURCE_IDENTIFIER value=''/>"
			+ "<RESOURCE_TYPE value='MDStoreDSResourceType'/><RESOURCE_KIND value='MDStoreDSResources'/><RESOURCE_URI value=''/>"
			+ "<DATE_OF_CREATION value=''/></HEADER><BODY><CONFIGURATION><METADATA_FORMAT>%s</METADATA_FORMAT>"
			+ "<METADATA_FORMAT_INTERPRETATION>%s</METADATA_FORMAT_INTERPRETATION><METADATA_FORMAT_LAYOUT>%s</METADATA_FORMAT_LAYOUT>"
			+ "</CONFIGURATION><STATUS><NUMBER_OF_RECORDS>0</NUMBER_OF_RECORDS><LAST_STORAGE_DATE/></STATUS></BODY></RESOURCE_PROFILE>";

	private DB db;

	private ISRegistryService registry;

	private ProfileEditor profileEditor;

	private ResultSetServiceImpl resultSetService;

	/**
	 * Makes a store of the records (identifier to body).
	 *
	 * @return the store's identifier
	 */
	public String createStore(final String format, final String interpretation, final String layout, final Map<String, String> records)
			throws Exception {
		final String mdId = registry.registerProfile(String.format(PROFILE, format, interpretation, layout));
		addRecords(mdId, records);
		return mdId;
	}

	/**
	 * Stores the records (identifier to body) in the store, replacing those of the same identifiers.
	 */
	public void addRecords(final String mdId, final Map<String, String> records) throws Exception {
		final DBCollection collection = db.getCollection(store(mdId));
		for (final Map.Entry<String, String> r : records.entrySet()) {
			collection.update(new BasicDBObject("id", r.getKey()), new BasicDBObject("id", r.getKey()).append("body", r.getValue()),
					true, false);
		}
		final long size = collection.count();
		profileEditor.edit(mdId, doc -> {
			ProfileEditor.element(doc, "BODY", "STATUS", "NUMBER_OF_RECORDS").setText(String.valueOf(size));
			ProfileEditor.element(doc, "BODY", "STATUS", "LAST_STORAGE_DATE").setText(ProfileEditor.now());
		});
	}

	@Override
	public String identify() {
		return "metadata-store service stand-in";
	}

	@Override
	public String deliverRecord(final String mdId, final String recordId) {
		final DBObject record = db.getCollection(store(mdId)).findOne(new BasicDBObject("id", recordId));
		if (record == null) throw new IllegalArgumentException("no record " + recordId + " in mdstore " + mdId);
		return (String) record.get("body");
	}

	@Override
	public W3CEndpointReference deliverMDRecords(final String mdId) {
		final String store = store(mdId);
		return resultSetService.register(() -> {
			final DBCursor cursor = db.getCollection(store).find();
			return new Iterator<String>() {

				@Override
				public boolean hasNext() {
					return cursor.hasNext();
				}

				@Override
				public String next() {
					return (String) cursor.next().get("body");
				}
			};
		});
	}

	@Override
	public void perform(final BlackboardJob job) throws Exception {
		if ("INPLACE_FIXUP".equals(job.getAction())) {
			job.getParameters().put("fixed", String.valueOf(addBacklinks(store(job.getParameters().get("id")))));
			return;
		}
		if (!"DELETE".equals(job.getAction())) throw new IllegalArgumentException("unknown action " + job.getAction());
		final String mdId = store(job.getParameters().get("id"));
		if (db.collectionExists(mdId)) db.getCollection(mdId).drop();
		try {
			registry.deleteProfile(mdId);
		} catch (final ISRegistryException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A record links to another record of the store by an element of local name relation whose text
	 * is that record's identifier; the linked record gets the back link, an element of the same name
	 * with the linking record's identifier, under its root, unless it already links back.
	 *
	 * @return the number of records changed
	 */
	private int addBacklinks(final String mdId) throws DocumentException {
		final DBCollection collection = db.getCollection(mdId);
		final Map<String, Document> records = new LinkedHashMap<>();
		for (final DBObject r : collection.find()) {
			records.put((String) r.get("id"), DocumentHelper.parseText((String) r.get("body")));
		}
		final Set<String> changed = new HashSet<>();
		for (final Map.Entry<String, Document> r : records.entrySet()) {
			for (final Object o : r.getValue().selectNodes("//*[local-name()='relation']")) {
				final Element link = (Element) o;
				final String target = link.getTextTrim();
				if (target.equals(r.getKey()) || !records.containsKey(target) || linksTo(records.get(target), r.getKey())) continue;
				records.get(target).getRootElement().addElement(link.getQName()).setText(r.getKey());
				changed.add(target);
			}
		}
		for (final String id : changed) {
			collection.update(new BasicDBObject("id", id), new BasicDBObject("$set", new BasicDBObject("body", records.get(id).getRootElement().asXML())));
		}
		return changed.size();
	}

	private static boolean linksTo(final Document record, final String id) {
		for (final Object o : record.selectNodes("//*[local-name()='relation']")) {
			if (((Element) o).getTextTrim().equals(id)) return true;
		}
		return false;
	}

	/**
	 * @return the identifier, which must be that of a store's profile
	 */
	private String store(final String mdId) {
		profileEditor.require(mdId, "mdstore");
		return mdId;
	}

	@Required
	public void setDb(final DB db) {
		this.db = db;
	}

	@Required
	public void setRegistry(final ISRegistryService registry) {
		this.registry = registry;
	}

	@Required
	public void setProfileEditor(final ProfileEditor profileEditor) {
		this.profileEditor = profileEditor;
	}

	@Required
	public void setResultSetService(final ResultSetServiceImpl resultSetService) {
		this.resultSetService = resultSetService;
	}
}

/* Stand-in for the CSW harvester service: harvests a CSW GetRecords answer into a metadata store. */
package eu.bratavex.stubs.csw;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.common.rmi.BaseService;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.manager.msro.wf.SinkSourceParser;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.stubs.BlackboardServer;
import eu.bratavex.stubs.mdstore.MDStoreService;

/**
 * Stand-in for the CSW harvester service (CSHarvesterServiceResourceType). Blackboard:
 * START-HARVESTING {URL, FROM-DATE, TO-DATE, RECORD-TYPE, NEXT-RECORD, MAX-RECORDS, cswId,
 * dataSink} reads the records of a CSW GetRecords answer (the children of csw:SearchResults) from
 * URL: an http URL is asked page by page (KVP GetRecords from NEXT-RECORD, MAX-RECORDS a page,
 * the dates as a CQL_TEXT constraint on modified) until nextRecord is 0; any other URL (file:) is
 * read as one answer. The records (id: their dc:identifier) go into the metadata store named by
 * dataSink (dnet://MDStoreDS/&lt;id&gt;?...) if it exists, else into a new store (format CSW).
 * Reply: emf_native_id (the store), RESULT-SET-EPR (the endpoint reference of the store's records,
 * as XML) and NUMBER-OF-RECORDS (harvested).
 */
public class CSWHarvesterService implements BaseService, BlackboardServer.Performer {

	private static final Log log = LogFactory.getLog(CSWHarvesterService.class);

	private MDStoreService mdStore;

	private ISLookUpService lookup;

	@Override
	public String identify() {
		return "CSW harvester service stand-in";
	}

	@Override
	public void perform(final BlackboardJob job) throws Exception {
		if (!"START-HARVESTING".equals(job.getAction())) throw new IllegalArgumentException("unknown action " + job.getAction());
		final Map<String, String> params = job.getParameters();
		final Map<String, String> records = new LinkedHashMap<String, String>();
		int next = Integer.parseInt(params.get("NEXT-RECORD"));
		do {
			final String url = params.get("URL");
			final Document answer = read(url.startsWith("http") ? url + (url.contains("?") ? "&" : "?") + query(params, next) : url);
			final Element results = (Element) answer.selectSingleNode("//*[local-name()='SearchResults']");
			if (results == null) throw new IllegalStateException("no csw:SearchResults in the answer of " + url);
			for (final Object o : results.elements()) {
				final Element record = (Element) o;
				final String id = record.valueOf(".//*[local-name()='identifier'][1]");
				records.put(id.isEmpty() ? params.get("cswId") + "-" + records.size() : id, record.asXML());
			}
			next = url.startsWith("http") ? Integer.parseInt(results.attributeValue("nextRecord", "0")) - 1 : -1;
		} while (next >= 0);
		final String sink = params.get("dataSink");
		String mdId = sink == null || sink.isEmpty() ? null : new SinkSourceParser().getId(sink);
		if (mdId != null && exists(mdId)) {
			mdStore.addRecords(mdId, records);
		} else {
			mdId = mdStore.createStore("CSW", params.get("RECORD-TYPE"), "store", records);
		}
		log.info("harvested " + records.size() + " records from " + params.get("URL") + " into mdstore " + mdId);
		params.put("emf_native_id", mdId);
		params.put("RESULT-SET-EPR", mdStore.deliverMDRecords(mdId).toString());
		params.put("NUMBER-OF-RECORDS", String.valueOf(records.size()));
	}

	private static String query(final Map<String, String> params, final int next) {
		final StringBuilder q = new StringBuilder("service=CSW&version=2.0.2&request=GetRecords&resultType=results&elementSetName=full");
		q.append("&typeNames=").append(encode(params.get("RECORD-TYPE"))).append("&startPosition=").append(next + 1);
		q.append("&maxRecords=").append(params.get("MAX-RECORDS"));
		String constraint = "";
		if (!params.get("FROM-DATE").isEmpty()) constraint = "modified >= '" + params.get("FROM-DATE") + "'";
		if (!params.get("TO-DATE").isEmpty()) constraint += (constraint.isEmpty() ? "" : " AND ") + "modified <= '" + params.get("TO-DATE") + "'";
		if (!constraint.isEmpty()) q.append("&constraintLanguage=CQL_TEXT&constraint_language_version=1.1.0&constraint=").append(encode(constraint));
		return q.toString();
	}

	private static Document read(final String url) throws Exception {
		final SAXReader reader = new SAXReader();
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return reader.read(new URL(url));
	}

	private static String encode(final String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private boolean exists(final String mdId) {
		try {
			lookup.getResourceProfile(mdId);
			return true;
		} catch (final ISLookUpException e) {
			return false;
		}
	}

	@Required
	public void setMdStore(final MDStoreService mdStore) {
		this.mdStore = mdStore;
	}

	@Required
	public void setLookup(final ISLookUpService lookup) {
		this.lookup = lookup;
	}
}

/* Stand-in for the index service (API eu.bratavex.data.index.IIndexService): indexes in memory. */
package eu.bratavex.stubs.index;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.data.index.IIndexService;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.resultset.ResultSetServiceImpl;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.stubs.BlackboardServer;
import eu.bratavex.stubs.ProfileEditor;

/**
 * Stand-in for the index service (eu.bratavex.data.index.IIndexService), in memory. An index is
 * the list of its records, described by an IndexDSResourceType profile (format, layout,
 * interpretation; STATUS/INDEX_SIZE and INDEX_LAST_UPDATE kept current) with the service's
 * RESOURCE_URI. Blackboard: CREATE {format, interpretation, layout} replies id; FEED {id,
 * feeding_type, resultset_epr (Base64 of the endpoint reference)} reads the result set, stamping
 * each record with the feeding time (UTC) as __dsversion (REFRESH replaces the records,
 * INCREMENTAL and UPDATE add them); DELETE {id}; DELETE_BY_QUERY {id, query (CQL)}.
 * indexLookup answers a CQL query with a result set of the matching records.
 */
public class IndexService implements IIndexService, BlackboardServer.Performer {

	private static final Log log = LogFactory.getLog(IndexService.class);

	private static final String PROFILE = "<RESOURCE_PROFILE><HEADER><RESOURCE_IDENTIFIER value=''/>"
			+ "<RESOURCE_TYPE value='IndexDSResourceType'/><RESOURCE_KIND value='IndexDSResources'/><RESOURCE_URI value=''/>"
			+ "<DATE_OF_CREATION value=''/></HEADER><BODY><CONFIGURATION><METADATA_FORMAT/><METADATA_FORMAT_LAYOUT/>"
			+ "<METADATA_FORMAT_INTERPRETATION/></CONFIGURATION><STATUS><INDEX_SIZE>0</INDEX_SIZE><INDEX_LAST_UPDATE/></STATUS></BODY></RESOURCE_PROFILE>";

	private final Map<String, List<String>> indexes = new ConcurrentHashMap<String, List<String>>();

	private ISLookUpService lookup;

	private ISRegistryService registry;

	private ProfileEditor profileEditor;

	private ResultSetClientFactory resultSetClientFactory;

	private ResultSetServiceImpl resultSetService;

	@Override
	public String identify() {
		return "index service stand-in, " + indexes.size() + " indexes";
	}

	@Override
	public W3CEndpointReference indexLookup(final String id, final String query, final String mdFormatId, final String layoutId) {
		final CqlQuery cql = new CqlQuery(query);
		final List<String> ids = new ArrayList<String>();
		try {
			if ("all".equals(id)) {
				ids.addAll(lookup.quickSearchProfile("collection('/db/DRIVER/IndexDSResources/IndexDSResourceType')//RESOURCE_PROFILE["
						+ ".//METADATA_FORMAT='" + mdFormatId + "' and .//METADATA_FORMAT_LAYOUT='" + layoutId + "']//RESOURCE_IDENTIFIER/@value/string()"));
			} else {
				ids.add(id);
			}
		} catch (final ISLookUpException e) {
			throw new IllegalStateException(e);
		}
		final List<String> res = new ArrayList<String>();
		for (final String indexId : ids) {
			for (final String record : records(indexId)) {
				if (cql.test(parse(record))) res.add(record);
			}
		}
		return resultSetService.register(res);
	}

	@Override
	public void perform(final BlackboardJob job) throws Exception {
		final Map<String, String> params = job.getParameters();
		final String id = params.get("id");
		switch (job.getAction()) {
		case "CREATE":
			final Document profile = DocumentHelper.parseText(PROFILE);
			profile.selectSingleNode("//RESOURCE_URI/@value").setText(
					DocumentHelper.parseText(lookup.getResourceProfile(job.getServiceId())).valueOf("//RESOURCE_URI/@value"));
			profile.selectSingleNode("//METADATA_FORMAT").setText(params.get("format"));
			profile.selectSingleNode("//METADATA_FORMAT_LAYOUT").setText(params.get("layout"));
			profile.selectSingleNode("//METADATA_FORMAT_INTERPRETATION").setText(params.get("interpretation"));
			final String newId = registry.registerProfile(profile.asXML());
			indexes.put(newId, Collections.synchronizedList(new ArrayList<String>()));
			params.put("id", newId);
			break;
		case "FEED":
			final String epr = new String(Base64.decodeBase64(params.get("resultset_epr").getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII);
			final List<String> fed = new ArrayList<String>();
			final SimpleDateFormat version = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			version.setTimeZone(TimeZone.getTimeZone("UTC"));
			final String now = version.format(new Date());
			for (final String record : resultSetClientFactory.getClient(new W3CEndpointReference(new StreamSource(new StringReader(epr))))) {
				final Element root = parse(record).getRootElement();
				root.addElement("__dsversion").setText(now);
				fed.add(root.asXML());
			}
			final List<String> records = records(id);
			if (!"INCREMENTAL".equals(params.get("feeding_type")) && !"UPDATE".equals(params.get("feeding_type"))) records.clear();
			records.addAll(fed);
			log.info("index " + id + ": " + fed.size() + " records fed (" + params.get("feeding_type") + "), " + records.size() + " in all");
			updated(id);
			break;
		case "DELETE":
			records(id);
			indexes.remove(id);
			registry.deleteProfile(id);
			break;
		case "DELETE_BY_QUERY":
			final CqlQuery cql = new CqlQuery(params.get("query"));
			final List<String> indexed = records(id);
			final int before = indexed.size();
			indexed.removeIf(record -> cql.test(parse(record)));
			log.info("index " + id + ": " + (before - indexed.size()) + " records deleted by " + params.get("query") + ", " + indexed.size() + " left");
			updated(id);
			break;
		default:
			throw new IllegalArgumentException("unknown action " + job.getAction());
		}
	}

	/**
	 * @return the records of the index, which must have a profile
	 */
	private List<String> records(final String indexId) {
		profileEditor.require(indexId, "index");
		return indexes.computeIfAbsent(indexId, i -> Collections.synchronizedList(new ArrayList<String>()));
	}

	private void updated(final String indexId) throws Exception {
		final int size = records(indexId).size();
		profileEditor.edit(indexId, doc -> {
			ProfileEditor.element(doc, "BODY", "STATUS", "INDEX_SIZE").setText(String.valueOf(size));
			ProfileEditor.element(doc, "BODY", "STATUS", "INDEX_LAST_UPDATE").setText(ProfileEditor.now());
		});
	}

	private static Document parse(final String record) {
		try {
			return DocumentHelper.parseText(record);
		} catch (final DocumentException e) {
			throw new IllegalArgumentException("not an XML record: " + record, e);
		}
	}

	@Required
	public void setLookup(final ISLookUpService lookup) {
		this.lookup = lookup;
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
	public void setResultSetClientFactory(final ResultSetClientFactory resultSetClientFactory) {
		this.resultSetClientFactory = resultSetClientFactory;
	}

	@Required
	public void setResultSetService(final ResultSetServiceImpl resultSetService) {
		this.resultSetService = resultSetService;
	}
}

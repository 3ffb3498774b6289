/*
 * Answers the UI's GWT remote calls by building XQuery strings, running them through the lookup
 * service and turning the results into bean lists or string maps. The results are either XML
 * profiles or lines with fields separated by '|'. executeQuery is the common entry point: a failed
 * or null query comes back as an empty list, so most listings return empty rather than fail. The
 * repository listing combines three things: the aggregators the session's principal may see, a
 * query over registered and pending repositories, and a status-image map built from harvesting,
 * transformation and index-map queries. The clean-up finds orphaned profiles across repositories,
 * harvesting instances, MD stores and indices and, when asked, deletes or invalidates them through
 * the registry service.
 */
package eu.bratavex.enabling.ui.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.common.beans.AllDSInfo;
import eu.bratavex.enabling.ui.common.beans.BlackBoardInfo;
import eu.bratavex.enabling.ui.common.beans.CountryInfo;
import eu.bratavex.enabling.ui.common.beans.DHNInfo;
import eu.bratavex.enabling.ui.common.beans.IndexInfo;
import eu.bratavex.enabling.ui.common.beans.MDStoreInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryStatusInfo;
import eu.bratavex.enabling.ui.common.beans.ServiceInfo;
import eu.bratavex.enabling.ui.common.beans.UnibiServiceInfo;
import eu.bratavex.enabling.ui.common.services.LookupService;
import eu.bratavex.enabling.ui.common.services.MyGwtException;
import eu.bratavex.enabling.ui.server.auth.AuthenticationManager;
import eu.bratavex.enabling.ui.server.auth.Principal;
import eu.bratavex.enabling.ui.server.session.SessionManager;
import eu.bratavex.miscutils.datetime.DateUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Required;

/**
 * The Class LookupServlet, remote servlet to access the info space
 */
public class LookupServlet extends RemoteServiceServlet implements LookupService {

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 228602254444074392L;

	/**
	 * isLookUp service locator.
	 */
	private ServiceLocator<ISLookUpService> isLookUpLocator;

	/**
	 * isRegistry service locator: the clean-up deletes and invalidates through it.
	 */
	private ServiceLocator<ISRegistryService> isRegistryLocator;

	/**
	 * Resolves the session string given to listAggregatorsForUser into a Principal; a missing
	 * principal means every aggregator is visible.
	 */
	private SessionManager sessionManager;

	/**
	 * Decides, in listAggregatorsForUser, whether a principal sees every aggregator or only those
	 * it is authorized for under aggregatorPolicyAction.
	 */
	private AuthenticationManager authenticationManager;

	/**
	 * base url for SmokePing.
	 */
	private String smokepingBaseUrl;

	/**
	 * base url for munin.
	 */
	private String muninBaseUrl;

	/**
	 * Metadata format names for the aggregated and harvested stores: they select store identifiers
	 * inside the harvesting-instance query and label the status image, as in "1H.2A" for harvested
	 * format H and aggregated format A.
	 */
	private String mdAggrFormat;
	private String mdHarvFormat;

	/**
	 * Action name checked against each aggregator name when a principal lacks general
	 * authorization.
	 */
	private String aggregatorPolicyAction;

	/**
	 * Logger static object.
	 */
	private static final Log log = LogFactory.getLog(LookupServlet.class);

	public ServiceLocator<ISLookUpService> getIsLookUpLocator() {
		return isLookUpLocator;
	}

	@Required
	public void setIsLookUpLocator(final ServiceLocator<ISLookUpService> isLookUpLocator) {
		this.isLookUpLocator = isLookUpLocator;
	}

	@Required
	public void setIsRegistryLocator(final ServiceLocator<ISRegistryService> isRegistryLocator) {
		this.isRegistryLocator = isRegistryLocator;
	}

	public String getSmokepingBaseUrl() {
		return smokepingBaseUrl;
	}

	@Required
	public void setSmokepingBaseUrl(final String smokepingBaseUrl) {
		this.smokepingBaseUrl = smokepingBaseUrl;
	}

	public String getMuninBaseUrl() {
		return muninBaseUrl;
	}

	@Required
	public void setMuninBaseUrl(final String muninBaseUrl) {
		this.muninBaseUrl = muninBaseUrl;
	}

	/**
	 * Runs a raw XQuery on the lookup service and returns the result strings, one per item the
	 * query returns.
	 */
	@Override
	public List<String> executeQuery(final String query) {
		log.debug("Executing xquery: " + query);
		List<String> res = null;
		// Any exception from locating the service or running the query is swallowed into an empty
		// list, so callers cannot tell a failed query from one that matched nothing.
		try {
			res = isLookUpLocator.getService().quickSearchProfile(query);
		} catch (final Exception e) {
			return new ArrayList<String>();
		}
		// A null answer is also turned into an empty list so every caller can iterate without a
		// null check.
		if (res == null) return new ArrayList<String>();

		return res;
	}

	@Override
	public List<ServiceInfo> listServices() {
		return _listServices(null);
	}

	/**
	 * A null or empty DHNid lists every service profile ordered by resource type; otherwise only
	 * services whose PARENT_ID equals that node identifier, as listDHNs asks for each node.
	 */
	private List<ServiceInfo> _listServices(final String DHNid) {
		String query = "";
		if (DHNid == null || DHNid.isEmpty())
			query = "for $x in collection('/db/DRIVER/ServiceResources/') order by $x/RESOURCE_PROFILE/HEADER/RESOURCE_TYPE/@value return $x";
		else
			query = "for $x in collection('/db/DRIVER/ServiceResources') where $x//PARENT_ID/@value/string()='" + DHNid + "' " +
					"return $x";
		final List<String> elems = executeQuery(query);
		final List<ServiceInfo> ret = new ArrayList<ServiceInfo>();
		final SAXReader xmlParser = new SAXReader();
		for (final String xml : elems) {
			try {
				// A profile that fails to parse is dropped from the result without being logged.
				final Document doc = xmlParser.read(new StringReader(xml));
				final ServiceInfo row = new ServiceInfo();
				row.setId(doc.selectSingleNode("//RESOURCE_IDENTIFIER/@value").getText());
				row.setType(doc.selectSingleNode("//RESOURCE_TYPE/@value").getText());
				row.setDate(doc.selectSingleNode("//DATE_OF_CREATION/@value").getText());
				row.setUri(doc.selectSingleNode("//RESOURCE_URI/@value").getText());
				ret.add(row);
			} catch (final DocumentException e) {}
		}
		return ret;
	}

	/**
	 * Returns the resource type names sorted alphabetically; any failure gives an empty list.
	 */
	@Override
	public List<String> listSchemas() {
		try {
			final List<String> list = isLookUpLocator.getService().listResourceTypes();
			Collections.sort(list);
			return list;
		} catch (final Exception e) {
			return new ArrayList<String>();
		}
	}

	/**
	 * Builds one entry per hosting node manager profile, including its services, which costs one
	 * extra query per node.
	 */
	@Override
	public List<DHNInfo> listDHNs() {
		final String query = "for $x in collection('/db/DRIVER/ServiceResources/HostingNodeManagerServiceResourceType') return $x";

		final SAXReader reader = new SAXReader();

		final List<DHNInfo> res = new ArrayList<DHNInfo>();

		for (final String s : executeQuery(query)) {
			try {

				final Document doc = reader.read(new StringReader(s));
				final String id = doc.valueOf("//RESOURCE_IDENTIFIER/@value");
				String addr;
				int port;
				try {
					// The node's address comes from its RESOURCE_URI; URL.getPort returns -1 when
					// the URI names no port, so such a node shows as "host:-1".
					final URL url = new URL(doc.valueOf("//RESOURCE_URI/@value"));
					addr = url.getHost();
					port = url.getPort();
				} catch (final MalformedURLException e) {
					addr = "0.0.0.0";
					port = 80;
				}

				final DHNInfo dhn = new DHNInfo();
				dhn.setIdentifier(id);
				dhn.setAddress(addr + ":" + port);
				dhn.setName(doc.valueOf("//PROPERTY[@key='name']/@value"));
				// Coordinates and timezone are read as strings and converted by Common.toFloat.
				dhn.setLat(Common.toFloat(doc.valueOf("//PROPERTY[@key='latitude']/@value")));
				dhn.setLng(Common.toFloat(doc.valueOf("//PROPERTY[@key='longitude']/@value")));
				dhn.setTimezone(Common.toFloat(doc.valueOf("//PROPERTY[@key='timezone']/@value")));
				// The monitoring links are the base URL with the host appended directly, with no
				// separator added, so the base must end with whatever the link needs.
				dhn.setMuninUrl(muninBaseUrl + addr);
				dhn.setSmokepingUrl(smokepingBaseUrl + addr);
				dhn.setServices(_listServices(id));
				res.add(dhn);
			} catch (final DocumentException e) {
				log.error(e.getMessage());
			}
		}
		return res;
	}

	/**
	 * Summarizes each data-structure type: the query groups profiles by a RESOURCE_TYPE ending in
	 * "DSResourceType" and returns the newest creation date and the count, ordered by count
	 * descending.
	 */
	@Override
	public List<AllDSInfo> infoDataStructures() {
		final List<AllDSInfo> response = new ArrayList<AllDSInfo>();
		final String query = "for $x in distinct-values(collection('/db/DRIVER')//RESOURCE_TYPE/@value)\n" +
				"let $dates := collection('/db/DRIVER')//RESOURCE_TYPE[@value = $x]/../DATE_OF_CREATION/@value/string(),\n" +
				"$m := max($dates), $c := count($dates)\n" +
				"where ends-with($x, 'DSResourceType')\n" +
				"order by $c descending\n" +
				"return <r name='{$x}' date='{$m}' count='{$c}' />";

		final List<String> elems = executeQuery(query);
		final SAXReader xmlParser = new SAXReader();
		for (final String xml : elems) {
			try {
				final Document doc = xmlParser.read(new StringReader(xml));
				final String name = doc.valueOf("//r/@name");
				// The suffix is stripped for display, so "MDStoreDSResourceType" is shown as
				// "MDStore"; the suffix check repeats the query's own where clause.
				if (name.endsWith("DSResourceType")) {
					final AllDSInfo info = new AllDSInfo(name.replace("DSResourceType", ""), doc.valueOf("//r/@date"),
							Integer.parseInt(doc.valueOf("//r/@count")));
					response.add(info);
				}
			} catch (final DocumentException e) {}
		}
		return response;
	}

	/**
	 * subsequence(..., 1, limit) keeps the first limit profiles of all data-structure types,
	 * newest creation date first. A null type makes each row read its own type.
	 */
	@Override
	public List<Map<String, String>> listRecentDataStructures(final int limit) {
		final String query = "subsequence(for $x in collection('/db/DRIVER') where ends-with($x//RESOURCE_TYPE/@value, 'DSResourceType')" +
				" order by $x//DATE_OF_CREATION/@value descending return $x,1," + limit + ")";

		final List<String> elems = executeQuery(query);
		return _prepareListDataStructures(elems, null);
	}

	/**
	 * A short name such as "MDStore" becomes "MDStoreDSResourceType", while a name already ending
	 * in "ResourceType" is used as given; matches come back oldest first.
	 */
	@Override
	public List<Map<String, String>> listDataStructures(String type) {
		if (!type.endsWith("ResourceType")) {
			type = type + "DSResourceType";
		}
		// apostrophes are doubled to keep the value inside the XQuery string literal
		final List<String> elems = executeQuery("for $x in collection('/db/DRIVER/')\n" +
				"where $x//RESOURCE_TYPE/@value/string() = '" + type.replace("'", "''") + "'\n" +
				"order by $x//DATE_OF_CREATION/@value/string()\n" +
				"return $x");
		return _prepareListDataStructures(elems, type);
	}

	/**
	 * Turns each profile into a row with the keys "Identifier", "Last Update" and "Type", plus
	 * extra columns defined in datastructures.prop. A null type switches to mixed mode, where each
	 * document supplies its own type.
	 */
	private List<Map<String, String>> _prepareListDataStructures(final List<String> list, String type) {
		boolean mixed = false;
		if (type == null) {
			mixed = true;
		}
		final List<Map<String, String>> response = new ArrayList<Map<String, String>>();
		final SAXReader xmlParser = new SAXReader();
		for (final String xml : list) {
			try {
				final Document doc = xmlParser.read(new StringReader(xml));
				if (mixed) {
					// In mixed mode the type variable is overwritten for every document, so the
					// property lookup below uses that document's type.
					type = doc.valueOf("//RESOURCE_TYPE/@value");
				}
				final Map<String, String> row = new HashMap<String, String>();
				row.put("Identifier", doc.valueOf("//RESOURCE_IDENTIFIER/@value"));
				row.put("Last Update", doc.valueOf("//DATE_OF_CREATION/@value"));
				// The "DSResourceType" suffix is removed for display, e.g. "MDStoreDSResourceType"
				// becomes "MDStore".
				row.put("Type", type.replaceAll("DSResourceType", ""));

				final Properties props = new Properties();
				// The relative resource name resolves against this class's package; the properties
				// are reloaded for every row.
				final InputStream in = this.getClass().getResourceAsStream("datastructures.prop");
				props.load(in);
				in.close();

				// Each key of the form "<type>.<column>" holds an XPath evaluated on the profile,
				// and the column name is the part after the dot. For example, key
				// "MDStoreDSResourceType.Size" would fill column "Size".
				for (final Object k : props.keySet()) {
					final String key = k.toString();
					if (key.startsWith(type + ".")) {
						row.put(key.substring(type.length() + 1), doc.valueOf(props.getProperty(key)));
					}
				}
				response.add(row);
			} catch (final Exception e) {
				log.error(e.getMessage());
			}
		}
		return response;
	}

	/**
	 * Delegates with a null session, so visibility depends on what the session manager returns for
	 * null.
	 */
	@Override
	public List<RepositoryStatusInfo> listRepositories(boolean withTransformator) throws MyGwtException {
		log.warn("DEPRECATED list repositories without users");
		return listRepositoriesForUser(null, withTransformator);
	}

	@Override
	public List<RepositoryStatusInfo> listRepositoriesForUser(final String session, boolean withTransformator) throws MyGwtException {

		// The visible aggregator names restrict which repositories the XQuery filter lets through.
		final List<String> aggregators = listAggregatorsForUser(session);

		final List<RepositoryStatusInfo> response = new ArrayList<RepositoryStatusInfo>();

		// also with no aggregator: a user authorized for none sees only the repositories of no aggregator
		String filter = "let $aggregator := $e//EXTRA_FIELDS/FIELD[./key='aggregatorName']/value where not($aggregator) ";
		// Each name adds an "or" clause, with apostrophes doubled for the string literal; "ALL"
		// adds no clause. For ["X","ALL"] the filter ends in "where not($aggregator)  or
		// $aggregator = 'X'".
		for (final String aggregator : aggregators) {
			if (!"ALL".equals(aggregator)) {
				filter += " or $aggregator = '" + aggregator.replace("'", "''") + "'";
			}
		}

		log.debug("Filter: " + filter);

		// the first item of the returned line denotes if the repo is pending or not
		final String xquery = "for $e in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType') " + filter + "return concat('0',' | ',$e//RESOURCE_IDENTIFIER/@value/string(),' | ',$e//OFFICIAL_NAME,' | ',$e//COUNTRY,' | ',$e//NUMBER_OF_OBJECTS,' | ',$e//LATITUDE,' | ',$e//LONGITUDE,' | ',$e//EXTRA_FIELDS/FIELD[./key='aggregatorName']/value,' | ',$e//DATE_OF_CREATION/@value,' | ')" +
				", " +
				"for $e in collection('/db/DRIVER/PendingRepositoryResources/RepositoryServiceResourceType') " + filter + "return concat('1',' | ',$e//RESOURCE_IDENTIFIER/@value/string(),' | ',$e//OFFICIAL_NAME,' | ',$e//COUNTRY,' | ',$e//NUMBER_OF_OBJECTS,' | ',$e//LATITUDE,' | ',$e//LONGITUDE,' | ',$e//EXTRA_FIELDS/FIELD[./key='aggregatorName']/value,' | ',$e//DATE_OF_CREATION/@value,' | ')";

		// Each line reads "flag | id | name | country | size | lat | lng | aggregator | date | ",
		// with flag 0 for registered and 1 for pending repositories.
		final List<String> elems = executeQuery(xquery);

		// Store identifiers referenced by indices in the manager service map; a store listed here
		// counts as indexed.
		final String xqueryIndexed = "for $x in collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType') return $x//INDEX/MDSTORE/@id/string()";

		Map<String, String> statusImages = null;

		// withTransformator picks the source of the status images. True uses per-repository
		// harvest and transformation format/sink pairs; false uses harvesting-instance store
		// identifiers for the two configured formats.
		if (withTransformator) {
			// Each line is "repoId|harvFormat|harvSink|tranFormat|tranSink|...", with only the
			// first harvesting profile kept through $harv[1].
			final String xqueryStored = "for $r in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')" +
					" let $harv := ( " +
					"	for $h in collection('/db/DRIVER/HarvestingDSResources/HarvestingDSResourceType')" +
					" 	where $h//CONFIGURATION/REPOSITORY_SERVICE_IDENTIFIER = $r//RESOURCE_IDENTIFIER/@value" +
					" 	return concat($h//METADATA_FORMAT,'|',$h//DATA_SINK) " +
					" )" +
					" let $tran := ( " +
					"	for $h in collection('/db/DRIVER/TransformationDSResources/TransformationDSResourceType') " +
					"	where $h//CONFIGURATION/REPOSITORY_SERVICE_IDENTIFIER = $r//RESOURCE_IDENTIFIER/@value " +
					"	return concat($h//SINK_METADATA_FORMAT/@name,'|',$h//DATA_SINK)" +
					" )" +
					" return concat($r//RESOURCE_IDENTIFIER/@value,'|',$harv[1],'|',string-join($tran,'|')) ";

			statusImages = calculateStatusImages(executeQuery(xqueryStored), executeQuery(xqueryIndexed));

		} else {

			// Each line is "repoId|harv_<storeId>|aggr_<storeId>"; the five-character prefixes are
			// what calculateStatusImagesOLD strips with substring(5).
			final String xqueryStored = "for $h in collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType') " +
					"return concat($h//CONFIGURATION/REPOSITORY_SERVICE_IDENTIFIER," +
					"'|harv_',$h//MDSTORE_DS_IDENTIFIER[../METADATA_FORMAT/text() = '" + mdHarvFormat + "']," +
					"'|aggr_',$h//MDSTORE_DS_IDENTIFIER[../METADATA_FORMAT/text() = '" + mdAggrFormat + "'])";

			statusImages = calculateStatusImagesOLD(executeQuery(xqueryStored), executeQuery(xqueryIndexed));
		}

		for (final String s : elems) {
			final RepositoryStatusInfo repo = new RepositoryStatusInfo();
			// The trailing " | " in each line leaves a final single-space piece that split keeps,
			// so arr[8] exists even when the date or aggregator is empty; the spaces around
			// separators are why each field is trimmed.
			final String[] arr = s.split("\\|");

			if (arr[0].trim().equals("0"))
				repo.setPending(false);
			else
				repo.setPending(true);
			repo.setIdentifier(arr[1].trim());
			repo.setName(arr[2].trim());
			repo.setCountry(arr[3].trim());
			// An empty object count becomes 0 instead of failing the parse.
			repo.setSize(arr[4].trim().isEmpty() ? 0 : Integer.parseInt(arr[4].trim()));
			repo.setLat(Common.toFloat(arr[5]));
			repo.setLng(Common.toFloat(arr[6]));
			repo.setAggregator(arr[7].trim());
			try {
				// An unparsable date is logged and replaced by the epoch, so the repository is
				// still listed.
				repo.setLastUpdate(new DateUtils().parse(arr[8].trim()));
			} catch (final Exception e) {
				log.error("Error parsing date '" + arr[8].trim() + "' in repository profile: " + repo.getIdentifier());
				repo.setLastUpdate(new Date(0));
			}
			repo.setDeleted(false);

			// statusImage
			if (repo.isPending()) {
				// Gray - 0 (the repository is pending)
				repo.setStatusImage(0 + mdHarvFormat + ".0" + mdAggrFormat);
			} else if (statusImages.containsKey(arr[1].trim())) {
				// Keys are the trimmed identifiers, matching the repoId fields the status-image
				// builders read from their own query lines.
				repo.setStatusImage(statusImages.get(arr[1].trim()));
			} else {
				// Red - 2 (the indices are missing or not started)
				repo.setStatusImage(2 + mdHarvFormat + ".2" + mdAggrFormat);
			}

			response.add(repo);
		}
		return response;
	}

	private Map<String, String> calculateStatusImages(final List<String> list, final List<String> indexed) {
		final Map<String, String> res = new HashMap<String, String>();
		for (final String line : list) {
			final String[] arr = line.split("\\|");

			final String repoId = arr[0];
			log.debug("Processing image for repo: " + repoId);
			boolean mdHarvFormatFound = false;
			boolean mdAggrFormatFound = false;

			String image = "";
			// The bound arr.length - 1 guarantees arr[i + 1] exists, so an odd trailing field is
			// ignored. A line like "r1||" splits to ["r1"], skips the loop and yields "0H.0A".
			for (int i = 1; i < (arr.length - 1); i = i + 2) {
				final String mdFormat = arr[i];
				String mdId = arr[i + 1];
				if (mdFormat.equals(mdHarvFormat)) {
					mdHarvFormatFound = true;
				}
				if (mdFormat.equals(mdAggrFormat)) {
					mdAggrFormatFound = true;
				}

				// A sink URI is reduced to the store id between the prefix and '?', which is the
				// form the indexed list holds.
				if (mdId.startsWith("dnet://MDStoreDS/")) {
					mdId = mdId.substring("dnet://MDStoreDS/".length(), mdId.indexOf("?"));
				}
				log.debug(" - mdID : " + mdId);

				final String stHarv = indexed.contains(mdId) ? "1" : "2";
				image += stHarv + mdFormat + ".";
			}
			if (!mdHarvFormatFound) {
				image += "0" + mdHarvFormat + ".";
			}
			if (!mdAggrFormatFound) {
				image += "0" + mdAggrFormat + ".";
			}

			// Drops the dot after the last entry so the image has no trailing separator.
			if (image.endsWith(".")) {
				image = image.substring(0, image.length() - 1);
			}
			log.debug(" - image : " + image);
			res.put(repoId, image);
		}
		return res;
	}

	@Deprecated
	private Map<String, String> calculateStatusImagesOLD(final List<String> list, final List<String> indexed) {
		final Map<String, String> res = new HashMap<String, String>();
		for (final String line : list) {
			final String[] arr = line.split("\\|");

			final String repoId = arr[0];
			// substring(5) removes the "harv_" and "aggr_" prefixes the query adds; an empty
			// identifier leaves an empty string.
			String harvMdId = arr[1].substring(5);
			String aggrMdId = arr[2].substring(5);

			if (harvMdId.startsWith("dnet://MDStoreDS/")) {
				harvMdId = harvMdId.substring("dnet://MDStoreDS/".length(), harvMdId.indexOf("?"));
			}

			if (aggrMdId.startsWith("dnet://MDStoreDS/")) {
				aggrMdId = aggrMdId.substring("dnet://MDStoreDS/".length(), aggrMdId.indexOf("?"));
			}
			log.debug("Processing:");
			log.debug(" - repo : " + repoId);
			log.debug(" - harvMdID : " + harvMdId);
			log.debug(" - aggMdId : " + aggrMdId);

			// Green - 1 (the indices are up to date with the mdstores)
			// Red - 2 (the indices are missing or not started)
			String stHarv = "";
			if (isMissingMDF(harvMdId)) {
				// Gray - 0 (no harv mdstore for the repo)
				stHarv = "0";
			} else if (indexed.contains(harvMdId)) {
				stHarv = "1";
			} else {
				stHarv = "2";
			}

			String stAggr = "";
			if (isMissingMDF(aggrMdId)) {
				// Gray - 0 (no aggr mdstore for the repo)
				stAggr = "0";
			} else if (indexed.contains(aggrMdId)) {
				stAggr = "1";
			} else {
				stAggr = "2";
			}

			res.put(repoId, stHarv + mdHarvFormat + "." + stAggr + mdAggrFormat);
		}
		return res;
	}

	/**
	 * True for a null or empty identifier, which the image calculation shows as gray.
	 */
	private boolean isMissingMDF(final String id) {
		if (id == null) return true;
		else
			if (id.equals(""))
				return true;
			else
				return false;
	}

	/**
	 * Details are assembled by Common from the lookup service.
	 */
	@Override
	public RepositoryDetailsInfo getRepositoryDetailsInfo(final String id, boolean withTransformator) throws MyGwtException {
		return Common.getRepoDetails(id, withTransformator, this.isLookUpLocator.getService());
	}

	/**
	 * One Common lookup per identifier, with results kept in input order.
	 */
	@Override
	public List<MDStoreInfo> getMDStoreInfo(final List<String> ids) throws MyGwtException {
		final List<MDStoreInfo> res = new ArrayList<MDStoreInfo>();
		for (final String id : ids) {
			final MDStoreInfo info = Common.getMDStoreInfo(id, this.isLookUpLocator.getService());
			res.add(info);
		}
		return res;
	}

	/**
	 * Maps country encoding to English name; later duplicates overwrite earlier ones.
	 */
	@Override
	public Map<String, String> loadCountries() throws MyGwtException {
		final Map<String, String> map = new HashMap<String, String>();
		final String xquery = "for $x in collection('/db/DRIVER/VocabularyDSResources/VocabularyDSResourceType')//CONFIGURATION[./VOCABULARY_NAME='Names of Countries']/TERMS/TERM" +
				" return concat($x/@encoding,'|',$x/@english_name)";

		for (final String line : executeQuery(xquery)) {
			final String[] arr = line.split("\\|");
			// A line with a missing name such as "XX|" splits to one piece because split drops the
			// trailing empty string, so it is skipped.
			if (arr.length == 2) {
				map.put(arr[0], arr[1]);
			}
		}
		return map;
	}

	@Override
	public List<IndexInfo> getOldOrDuplicatedIndexes() throws MyGwtException {
		final List<IndexInfo> res = new ArrayList<IndexInfo>();

		// 1) Search for index that aren't updated by transformation pipelines
		final String queryOLD = "for $mi in collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')//INDEX," +
				"$md in collection('/db/DRIVER/MDStoreDSResources/MDStoreDSResourceType')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = $mi/MDSTORE/@id]," +
				"$ix in collection('/db/DRIVER/IndexDSResources/IndexDSResourceType')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = $mi/@id]," +
				"$hi in collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')//RESOURCE_PROFILE[.//AGGREGATING_UNIT/MDSTORE_DS_IDENTIFIER = $mi/MDSTORE/@id]," +
				"$re in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = $hi//REPOSITORY_SERVICE_IDENTIFIER] " +
				"where $md//LAST_STORAGE_DATE/string() != ''" +
				"and xs:dateTime($ix//INDEX_LAST_UPDATE/string()) < xs:dateTime($md//DATE_OF_CREATION/@value/string())" +

				" return concat($re//RESOURCE_IDENTIFIER/@value/string(),'|', $re//OFFICIAL_NAME,'|',$re//COUNTRY,'|',$hi//RESOURCE_IDENTIFIER/@value/string(),'|',$ix//RESOURCE_IDENTIFIER/@value/string(),'|',$ix//INDEX_SIZE,'|',$ix//DATE_OF_CREATION/@value)";
		for (final String s : executeQuery(queryOLD)) {
			final String[] arr = s.split("\\|");

			final String repoId = arr[0];
			final String repoName = arr[1];
			final String repoCountry = arr[2];
			final String hiid = arr[3];
			final String indexId = arr[4];
			final int indexSize = Integer.parseInt(arr[5]);
			final String indexDate = arr[6];

			// The two boolean arguments are false for this group and true for the duplicate group
			// below.
			final IndexInfo info = new IndexInfo(indexId, indexSize, false, false, repoId, repoName, repoCountry, hiid, indexDate);
			res.add(info);
		}

		// 2) Search for duplicated indexes
		final String queryDupl = "for $ma in collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')//INDEX," +
				"$mb in collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')//INDEX[@id != $ma/@id and MDSTORE/@id = $ma/MDSTORE/@id]," +
				"$ix in collection('/db/DRIVER/IndexDSResources/IndexDSResourceType')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = $mb/@id]," +
				"$hi in collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')//RESOURCE_PROFILE[.//AGGREGATING_UNIT/MDSTORE_DS_IDENTIFIER = $mb/MDSTORE/@id]," +
				"$re in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = $hi//REPOSITORY_SERVICE_IDENTIFIER] " +
				"order by $re//OFFICIAL_NAME,xs:dateTime($ix//DATE_OF_CREATION/@value) descending" +
				" return concat($re//RESOURCE_IDENTIFIER/@value/string(),'|', $re//OFFICIAL_NAME,'|',$re//COUNTRY,'|',$hi//RESOURCE_IDENTIFIER/@value/string(),'|',$ix//RESOURCE_IDENTIFIER/@value/string(),'|',$ix//INDEX_SIZE,'|',$ix//DATE_OF_CREATION/@value)";

		for (final String s : executeQuery(queryDupl)) {
			final String[] arr = s.split("\\|");

			final String repoId = arr[0];
			final String repoName = arr[1];
			final String repoCountry = arr[2];
			final String hiid = arr[3];
			final String indexId = arr[4];
			final int indexSize = Integer.parseInt(arr[5]);
			final String indexDate = arr[6];

			final IndexInfo info = new IndexInfo(indexId, indexSize, true, true, repoId, repoName, repoCountry, hiid, indexDate);
			res.add(info);
		}

		return res;
	}

	/**
	 * Cleaning: deletes the profile, or invalidates it.
	 */
	private void clean(final String id, final boolean invalidate) throws MyGwtException {
		try {
			if (invalidate) isRegistryLocator.getService().invalidateProfile(id);
			else isRegistryLocator.getService().deleteProfile(id);
		} catch (final Exception e) {
			log.error("cannot clean " + id, e);
			throw new MyGwtException("cannot clean " + id + ": " + e.getMessage(), "Run the clean-up again");
		}
	}

	/**
	 * Repositories that no harvesting instance refers to; these are invalidated rather than
	 * deleted.
	 */
	private List<Map<String, String>> _clean_repo_without_hi(final boolean delete) throws MyGwtException {
		final List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		final String query = "for $repo in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')//RESOURCE_IDENTIFIER/@value/string()" +
				" where not(collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')//REPOSITORY_SERVICE_IDENTIFIER/text() = $repo)" +
				" return $repo";
		for (final String item : executeQuery(query)) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put("id", item);
			res.add(map);
			if (delete) clean(item, true);
		}
		return res;
	}

	/**
	 * Only harvesting instances that name a repository are checked, so ones with no repository
	 * identifier at all are never deleted here.
	 */
	private List<Map<String, String>> _clean_up_hi_without_repo(final boolean delete) throws MyGwtException {
		final List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		final String query = "for $hi in collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')" +
				" where exists($hi//REPOSITORY_SERVICE_IDENTIFIER/text()) and not(collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')//RESOURCE_IDENTIFIER/@value/string() = $hi//REPOSITORY_SERVICE_IDENTIFIER/text())" +
				" return $hi//RESOURCE_IDENTIFIER/@value/string()";
		for (final String item : executeQuery(query)) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put("id", item);
			res.add(map);
			if (delete) clean(item, false);
		}
		return res;
	}

	/**
	 * Only harvesting instances that name a store are checked against existing store profiles.
	 */
	private List<Map<String, String>> _clean_up_hi_without_store(final boolean delete) throws MyGwtException {
		final List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		final String query = "for $hi in collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')" +
				" where exists($hi//MDSTORE_DS_IDENTIFIER/text()) and not(collection('/db/DRIVER/MDStoreDSResources/MDStoreDSResourceType')//RESOURCE_IDENTIFIER/@value/string() = $hi//MDSTORE_DS_IDENTIFIER/text())" +
				" return $hi//RESOURCE_IDENTIFIER/@value/string()";
		for (final String item : executeQuery(query)) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put("id", item);
			res.add(map);
			if (delete) clean(item, false);
		}
		return res;
	}

	/**
	 * Index profiles whose id appears in no manager-service-map entry are deleted.
	 */
	private List<Map<String, String>> _cleanUP_indices_not_managed(final boolean delete) throws MyGwtException {
		final List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		final String query = "for $idx in collection('/db/DRIVER/IndexDSResources/IndexDSResourceType')//RESOURCE_IDENTIFIER/@value/string()" +
				" where not(collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')//INDEX_MAP/INDEX/@id/string() = $idx)" +
				" return $idx";
		for (final String item : executeQuery(query)) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put("id", item);
			res.add(map);
			if (delete) clean(item, false);
		}
		return res;
	}

	/**
	 * Stores that no harvesting instance names are deleted.
	 */
	private List<Map<String, String>> _cleanUP_stores_without_hi(final boolean delete) throws MyGwtException {
		final List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		final String query = "for $md  in collection('/db/DRIVER/MDStoreDSResources/MDStoreDSResourceType')//RESOURCE_IDENTIFIER/@value/string()" +
				" where not(collection('/db/DRIVER/HarvestingInstanceDSResources/HarvestingInstanceDSResourceType')//MDSTORE_DS_IDENTIFIER/text() = $md)" +
				" return $md";
		for (final String item : executeQuery(query)) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put("id", item);
			res.add(map);
			if (delete) clean(item, false);
		}
		return res;
	}

	/**
	 * Only reports stores with no index, grouped by format with the largest first; nothing is
	 * cleaned even when delete is true.
	 */
	private List<Map<String, String>> _cleanUP_stores_without_index(final boolean delete) {
		final List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		final String query = "for $md in collection('/db/DRIVER/MDStoreDSResources/MDStoreDSResourceType')" +
				" where not(collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')//INDEX_MAP/INDEX/MDSTORE/@id/string() = " +
				"$md//RESOURCE_IDENTIFIER/@value/string()) " +
				"order by $md//METADATA_FORMAT/text(),$md//STATUS/NUMBER_OF_RECORDS/number() descending " +
				"return concat($md//METADATA_FORMAT/text(),'|',$md//STATUS/NUMBER_OF_RECORDS/text(),'|',$md//RESOURCE_IDENTIFIER/@value/string(),'|')";
		for (final String item : executeQuery(query)) {
			final Map<String, String> map = new HashMap<String, String>();
			final String[] arr = item.split("\\|");
			// The trailing '|' produces an empty last piece that split drops, so a complete line
			// gives exactly three parts. A line with an empty id, like "f|10||", gives two parts
			// and adds an empty map.
			if (arr.length == 3) {
				map.put("type", arr[0]);
				map.put("size", arr[1]);
				map.put("id", arr[2]);
			}
			res.add(map);
		}
		return res;
	}

	@Override
	public Map<String, List<Map<String, String>>> cleanUP(final Boolean delete) throws MyGwtException {
		final Map<String, List<Map<String, String>>> res = new HashMap<String, List<Map<String, String>>>();

		// the HIs first: the stores and repositories of the HIs deleted are cleaned in the same run
		res.put("HIs without MDSTORE - Cleaning will DELETE them", _clean_up_hi_without_store(delete));
		res.put("HIs without REPOSITORY - Cleaning will DELETE them",_clean_up_hi_without_repo(delete));
		// Listed between the two harvesting-instance categories and the store deletion; it never
		// changes anything.
		res.put("MDSTORES without index - to FEED (manually)", _cleanUP_stores_without_index(delete));
		res.put("MDSTORES without HI - Cleaning will DELETE them", _cleanUP_stores_without_hi(delete));
		res.put("Indices not registered in the ManagerServiceMap - Cleaning will DELETE them", _cleanUP_indices_not_managed(delete));
		res.put("REPOs without HI - Cleaning will INVALIDATE them", _clean_repo_without_hi(delete));

		return res;
	}

	/**
	 * Distinct prefixes across the whole database, sorted in place.
	 */
	@Override
	public List<String> listMetadataFormats() {
		final List<String> list = executeQuery("distinct-values(//METADATAFORMAT/@Prefix)");
		Collections.sort(list);
		return list;
	}

	@Override
	public List<UnibiServiceInfo> listAggregators() throws MyGwtException {
		return listAggregatorsOrTranformators("AggregatorServiceResourceType");
	}

	@Override
	public List<UnibiServiceInfo> listTransformators() throws MyGwtException {
		return listAggregatorsOrTranformators("TransformationManagerServiceResourceType");
	}

	@Override
	public List<UnibiServiceInfo> listHarvesters() throws MyGwtException {
		return listAggregatorsOrTranformators("HarvestingManagerServiceResourceType");
	}

	/**
	 * Lists services of the given resource type; a missing name, country or host becomes
	 * "unknown", and a service without a URL is left out.
	 */
	private List<UnibiServiceInfo> listAggregatorsOrTranformators(final String type) {

		final List<UnibiServiceInfo> list = new ArrayList<UnibiServiceInfo>();

		try {
			final String query = "for $x in collection('/db/DRIVER/ServiceResources/" + type + "') " +
					"return $x";
			final SAXReader reader = new SAXReader();
			for (final String item : executeQuery(query)) {
				final Document doc = reader.read(new StringReader(item));
				String name = doc.valueOf("//SERVICE_PROPERTIES/PROPERTY[@key='name']/@value");
				if ((name == null) || (name.isEmpty())) {
					name = "unknown";
				}
				String country = doc.valueOf("//SERVICE_PROPERTIES/PROPERTY[@key='country']/@value");
				if ((country == null) || (country.isEmpty())) {
					country = "unknown";
				}
				String host = doc.valueOf("//SERVICE_PROPERTIES/PROPERTY[@key='host']/@value");
				if ((host == null) || (host.isEmpty())) {
					host = "unknown";
				}

				final String url = doc.valueOf("//SERVICE_PROPERTIES/PROPERTY[@key='url']/@value");
				if (url != null && url.length() > 0) {
					list.add(new UnibiServiceInfo(name, type, country, url, host));
				}
			}
		} catch (final Exception e) {
			log.error(e.getMessage());
		}
		return list;
	}

	/**
	 * Collects distinct aggregator names from several places: the aggregatorName field of
	 * registered and pending repositories, and the name property of aggregator, harvesting manager
	 * and transformation manager services.
	 */
	@Override
	public List<String> listAggregatorsForUser(final String session) throws MyGwtException {

		try {
			final String query = "distinct-values((for $e in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType') return " +
					"$e//EXTRA_FIELDS/FIELD[./key='aggregatorName']/value," +
					"for $e in collection('/db/DRIVER/PendingRepositoryResources/RepositoryServiceResourceType') return " +
					"$e//EXTRA_FIELDS/FIELD[./key='aggregatorName']/value, for $e in collection('/db/DRIVER/ServiceResources/AggregatorServiceResourceType') return " +
					"$e//SERVICE_PROPERTIES/PROPERTY[@key='name']/@value, for $e in collection('/db/DRIVER/ServiceResources/HarvestingManagerServiceResourceType') return " +
					"$e//SERVICE_PROPERTIES/PROPERTY[@key='name']/@value, for $e in collection('/db/DRIVER/ServiceResources/TransformationManagerServiceResourceType') return " +
					"$e//SERVICE_PROPERTIES/PROPERTY[@key='name']/@value ))";

			final List<String> aggrs = isLookUpLocator.getService().quickSearchProfile(query);
			final List<String> list = new ArrayList<String>();

			final Principal principal = this.sessionManager.getPrincipal(session);

			// A principal with a non-empty security context sees everything if generally
			// authorized, else only names authorized for aggregatorPolicyAction; no principal or
			// an empty context sees every name.
			if ((principal != null) && (principal.getSecurityContext() != null) && !principal.getSecurityContext().isEmpty()) {
				if (!this.authenticationManager.authorize(principal)) {
					for (final String aggr : aggrs) {
						if (this.authenticationManager.authorize(principal, aggr, aggregatorPolicyAction)) {
							list.add(aggr);
						}
					}
				} else
					list.addAll(aggrs);
			} else
				list.addAll(aggrs);

			Collections.sort(list);
			return list;
		} catch (final Exception e) {
			// Any failure, including the lookup call, is logged and reported without details.
			log.error(e);
			throw new MyGwtException();
		}
	}

	@Override
	public List<BlackBoardInfo> listBlackboards() throws MyGwtException {

		final List<BlackBoardInfo> list = new ArrayList<BlackBoardInfo>();
		final SAXReader reader = new SAXReader();

		try {
			// Each MESSAGE is wrapped with the RESOURCE_TYPE and RESOURCE_IDENTIFIER of the
			// profile three levels above it, so every field is read from one small document.
			for (final String xml : isLookUpLocator.getService().quickSearchProfile("for $x in collection('/db/DRIVER/ServiceResources')" +
					"//MESSAGE return <message>{$x/../../..//RESOURCE_TYPE}{$x/../../..//RESOURCE_IDENTIFIER}{$x}</message>")) {
				final BlackBoardInfo info = new BlackBoardInfo();
				final Document doc = reader.read(new StringReader(xml));
				info.setProfId(doc.valueOf(".//RESOURCE_IDENTIFIER/@value"));
				info.setMessageId(doc.valueOf(".//@id"));

				info.setResourceType(doc.valueOf(".//RESOURCE_TYPE/@value"));
				info.setAction(doc.valueOf(".//ACTION"));
				info.setDate(doc.valueOf(".//@date"));
				info.setActionStatus(doc.valueOf(".//ACTION_STATUS"));
				info.setError(doc.valueOf(".//PARAMETER[@name='error']/@value"));
				list.add(info);
			}
			return list;
		} catch (final Exception e) {
			// A single unparsable message aborts the whole listing.
			log.error(e);
			throw new MyGwtException();
		}
	}

	/**
	 * Returns the SOAP endpoint addresses of index services; only lookup exceptions are converted.
	 */
	@Override
	public List<String> listIndeces() throws MyGwtException {
		final String xquery = "for $x in collection('/db/DRIVER/ServiceResources/IndexServiceResourceType')//PROTOCOLS/PROTOCOL" +
				" where $x/@name='SOAP' return $x/@address/string()";
		try {
			return isLookUpLocator.getService().quickSearchProfile(xquery);
		} catch (final ISLookUpException e) {
			log.error(e);
			throw new MyGwtException();
		}
	}

	@Override
	public List<CountryInfo> listCountries() throws MyGwtException {
		// Lines read "English name|encoding", the reverse of loadCountries, so sorting the raw
		// lines orders the result by English name.
		final String xquery = "for $x in collection('/db/DRIVER/VocabularyDSResources/VocabularyDSResourceType')[.//VOCABULARY_NAME/string() = 'Names of Countries']//TERM" +
				" return concat($x/@english_name, '|', $x/@encoding)";

		final List<CountryInfo> res = new ArrayList<CountryInfo>();
		try {
			final List<String> list = isLookUpLocator.getService().quickSearchProfile(xquery);
			Collections.sort(list);
			for (final String s : list) {
				if (s.contains("|")) {
					final String[] arr = s.split("\\|");
					if (arr.length == 2) {
						res.add(new CountryInfo(arr[0], arr[1]));
					}
				}
			}
			return res;
		} catch (final ISLookUpException e) {
			log.error(e);
			throw new MyGwtException();
		}
	}

	public String getMdAggrFormat() {
		return mdAggrFormat;
	}

	/**
	 * Both format names must be set before listRepositoriesForUser runs, since they are
	 * concatenated into queries and status images.
	 */
	@Required
	public void setMdAggrFormat(final String mdAggrFormat) {
		this.mdAggrFormat = mdAggrFormat;
	}

	public String getMdHarvFormat() {
		return mdHarvFormat;
	}

	@Required
	public void setMdHarvFormat(final String mdHarvFormat) {
		this.mdHarvFormat = mdHarvFormat;
	}

	/**
	 * @param sessionManager
	 *            the sessionManager to set
	 */
	@Required
	public void setSessionManager(final SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	/**
	 * @return the sessionManager
	 */
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * @param authenticationManager
	 *            the authenticationManager to set
	 */
	@Required
	public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	/**
	 * @return the authenticationManager
	 */
	public AuthenticationManager getAuthenticationManager() {
		return authenticationManager;
	}

	/**
	 * @return the aggregatorPolicyAction
	 */
	public String getAggregatorPolicyAction() {
		return aggregatorPolicyAction;
	}

	/**
	 * @param aggregatorPolicyAction
	 *            the aggregatorPolicyAction to set
	 */
	@Required
	public void setAggregatorPolicyAction(final String aggregatorPolicyAction) {
		// Only consulted for principals that fail the general authorize check in
		// listAggregatorsForUser.
		this.aggregatorPolicyAction = aggregatorPolicyAction;
	}

}

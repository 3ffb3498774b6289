/*
 * Reads XML profiles from an ISLookUpService with dom4j and turns them into the details beans the
 * UI shows. getRepoDetails fills a repository from its own profile and interfaces, then queries
 * the profiles naming it to list its metadata stores and service URLs; getMDStoreInfo reads a
 * store and the first index that refers to it. Queries are XQuery strings built with quote; lookup
 * errors and unparseable XML, both raised as ISLookUpException, are logged and rethrown as
 * MyGwtException.
 */
package eu.bratavex.enabling.ui.server;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.manager.msro.wf.SinkSourceParser;
import eu.bratavex.enabling.ui.common.beans.MDStoreInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryDetailsInfo;
import eu.bratavex.enabling.ui.common.beans.RepositoryMDStoreInfo;
import eu.bratavex.enabling.ui.common.services.MyGwtException;
import eu.bratavex.miscutils.datetime.DateUtils;

/**
 * Details of a repository and of its metadata stores, read from their profiles and from the
 * profiles that refer to them (harvesting instance, harvesting and transformation data structures,
 * manager service map, index, aggregator and manager services).
 */
public class Common {

	private static final Log log = LogFactory.getLog(Common.class);

	/**
	 * Data sink values starting with this prefix are parsed into a store id by storeInfo; others
	 * are used as they are.
	 */
	private static final String MDSTORE_SINK = "dnet://MDStoreDS/";

	/**
	 * withTransformator chooses the source of the store list: harvesting and transformation data
	 * structures, or else the harvesting instance's aggregating units.
	 */
	public static RepositoryDetailsInfo getRepoDetails(final String id, final boolean withTransformator, final ISLookUpService lookup)
			throws MyGwtException {
		try {
			// parse turns malformed XML into ISLookUpException, so the catch below covers it.
			final Document doc = parse(lookup.getResourceProfile(id));
			final RepositoryDetailsInfo repo = new RepositoryDetailsInfo();
			repo.setIdentifier(id);
			// valueOf gives an empty string when the path matches nothing, so missing elements
			// leave these fields empty rather than null.
			repo.setName(doc.valueOf("//OFFICIAL_NAME"));
			repo.setEnglishName(doc.valueOf("//ENGLISH_NAME"));
			repo.setInstitution(doc.valueOf("//REPOSITORY_INSTITUTION"));
			repo.setIcon(doc.valueOf("//ICON_URI"));
			repo.setEmail(doc.valueOf("//ADMIN_INFO"));
			repo.setUrl(doc.valueOf("//REPOSITORY_WEBPAGE"));
			repo.setPlatform(doc.valueOf("//TYPOLOGY"));
			repo.setCountry(doc.valueOf("//COUNTRY"));
			repo.setLat(toFloat(doc.valueOf("//LATITUDE")));
			repo.setLng(toFloat(doc.valueOf("//LONGITUDE")));
			repo.setTimezone(toFloat(doc.valueOf("//TIMEZONE")));
			// toFloat then a cast: "1234.0" gives 1234, "12.9" gives 12, and an empty or
			// non-numeric value gives 0.
			repo.setSize((int) toFloat(doc.valueOf("//NUMBER_OF_OBJECTS")));
			repo.setLastDate(doc.valueOf("//DATE_OF_CREATION/@value"));
			repo.setStatus(doc.valueOf("//RESOURCE_KIND/@value"));
			for (final Object o : doc.selectNodes("//EXTRA_FIELDS/FIELD")) {
				final Element field = (Element) o;
				repo.getExtraFields().put(field.elementText("key"), field.elementText("value"));
			}
			applyInterfaces(doc, repo);

			// Read from the extra fields just filled; when this yields null, serviceUrl returns ""
			// without querying.
			repo.setAggrName(repo.getExtraFields().get("aggregatorName"));
			repo.setAggrURL(serviceUrl(lookup, "AggregatorServiceResourceType", repo.getAggrName()));

			final List<RepositoryMDStoreInfo> formats = new ArrayList<RepositoryMDStoreInfo>();
			// Predicate shared by both branches, matching profiles whose configuration names this
			// repository; quoting turns an id like it's into 'it''s'.
			final String repoCond = "[.//CONFIGURATION/REPOSITORY_SERVICE_IDENTIFIER = '" + quote(id) + "']";
			if (withTransformator) {
				for (final Document harv : profiles(lookup, "HarvestingDSResources/HarvestingDSResourceType", repoCond)) {
					// Only the first harvesting profile sets the harvesting id; each profile adds
					// one HARV store.
					if (repo.getHiid() == null) repo.setHiid(harv.valueOf("//RESOURCE_IDENTIFIER/@value"));
					formats.add(storeInfo(harv.valueOf("//METADATA_FORMAT"), "HARV", harv.valueOf("//DATA_SINK")));
				}
				for (final Document tran : profiles(lookup, "TransformationDSResources/TransformationDSResourceType", repoCond)) {
					if (repo.getTransformatorId() == null) repo.setTransformatorId(tran.valueOf("//RESOURCE_IDENTIFIER/@value"));
					formats.add(storeInfo(tran.valueOf("//SINK_METADATA_FORMAT/@name"), "TRANS", tran.valueOf("//DATA_SINK")));
				}
				// Both manager URLs are matched by the aggregator name, like the aggregator URL.
				repo.setHarvestingURL(serviceUrl(lookup, "HarvestingManagerServiceResourceType", repo.getAggrName()));
				repo.setTransformatorUrl(serviceUrl(lookup, "TransformationManagerServiceResourceType", repo.getAggrName()));
			} else {
				// the first aggregating unit of the harvesting instance holds the harvested records
				for (final Document hi : profiles(lookup, "HarvestingInstanceDSResources/HarvestingInstanceDSResourceType", repoCond)) {
					// hiid is null on the first pass, so the loop stops at the second profile and
					// only the first instance adds stores.
					if (repo.getHiid() != null) break;
					repo.setHiid(hi.valueOf("//RESOURCE_IDENTIFIER/@value"));
					for (final Object o : hi.selectNodes("//AGGREGATING_UNIT")) {
						final Element unit = (Element) o;
						// With units A, B and C, A is tagged HARV and B and C AGGR, since formats
						// is empty only for the first.
						formats.add(storeInfo(unit.elementText("METADATA_FORMAT"), formats.isEmpty() ? "HARV" : "AGGR",
								unit.elementText("MDSTORE_DS_IDENTIFIER")));
					}
				}
			}
			repo.setFormats(formats);
			return repo;
		} catch (final ISLookUpException e) {
			log.error("cannot read repository " + id, e);
			throw new MyGwtException("Cannot read repository " + id + ": " + e.getMessage(), "Check the identifier");
		}
	}

	public static MDStoreInfo getMDStoreInfo(final String mdId, final ISLookUpService lookup) throws MyGwtException {
		try {
			final Document md = parse(lookup.getResourceProfile(mdId));
			// The index fields start as "", 0 and false and change only when an index for this
			// store is found.
			final MDStoreInfo info = new MDStoreInfo(md.valueOf("//METADATA_FORMAT"), mdId, md.valueOf("//RESOURCE_URI/@value"),
					(int) toFloat(md.valueOf("//STATUS/NUMBER_OF_RECORDS")), md.valueOf("//LAST_STORAGE_DATE"), "", 0, false);
			// Asks the manager service maps for the ids of INDEX elements whose MDSTORE id is this
			// store.
			final List<String> indexes = lookup.quickSearchProfile("for $x in collection('/db/DRIVER/ManagerServiceMapDSResources/ManagerServiceMapDSResourceType')"
					+ "//INDEX[MDSTORE/@id = '" + quote(mdId) + "'] return $x/@id/string()");
			if (!indexes.isEmpty()) {
				// Only the first matching index is read.
				final Document index = parse(lookup.getResourceProfile(indexes.get(0)));
				info.setIndex(indexes.get(0));
				info.setIndexSize((int) toFloat(index.valueOf("//INDEX_SIZE")));
				// Marked updated unless the index's last update is strictly before the store's
				// last storage date; missing or unparseable dates also count as updated, because
				// before then returns false.
				info.setIndexUpdated(!before(index.valueOf("//INDEX_LAST_UPDATE"), info.getLastDate()));
			}
			return info;
		} catch (final ISLookUpException e) {
			log.error("cannot read mdstore " + mdId, e);
			throw new MyGwtException("Cannot read metadata store " + mdId + ": " + e.getMessage(), "Check the store");
		}
	}

	/**
	 * Fulltext interfaces set the fulltext fields, each one overwriting the last; the harvesting
	 * fields come from the first other interface that finds baseUrl still null.
	 */
	private static void applyInterfaces(final Document doc, final RepositoryDetailsInfo repo) {
		for (final Object o : doc.selectNodes("//INTERFACES/INTERFACE")) {
			final Element ifc = (Element) o;
			final Element protocol = ifc.element("ACCESS_PROTOCOL");
			// Takes the text of the first FORMAT only; an interface counts as fulltext only when
			// that one is exactly "fulltext".
			final String format = ifc.valueOf("FORMATS/FORMAT");
			if ("fulltext".equals(format)) {
				repo.setFulltextProtocol(ifc.elementText("ACCESS_PROTOCOL"));
				repo.setFulltextUrl(ifc.elementText("BASE_URL"));
				// Credentials and filter are attributes of ACCESS_PROTOCOL, read only when that
				// element exists.
				if (protocol != null) {
					repo.setFulltextUsername(protocol.attributeValue("username"));
					repo.setFulltextPassword(protocol.attributeValue("password"));
					repo.setFulltextFilter(protocol.attributeValue("filter"));
				}
			} else if (repo.getBaseUrl() == null) {
				repo.setBaseUrl(ifc.elementText("BASE_URL"));
				repo.setHarvMetadataFormat(format);
				repo.setHarvProtocol(ifc.elementText("ACCESS_PROTOCOL"));
				if (protocol != null) {
					repo.setHarvUsername(protocol.attributeValue("username"));
					repo.setHarvPassword(protocol.attributeValue("password"));
					repo.setHarvFilter(protocol.attributeValue("filter"));
				}
				final List<String> sets = new ArrayList<String>();
				for (final Object set : ifc.selectNodes("SETS/SET")) {
					sets.add(((Node) set).getText());
				}
				repo.setHarvSets(sets);
			}
		}
	}

	/**
	 * The store's remaining fields start as "" and 0.
	 */
	private static RepositoryMDStoreInfo storeInfo(final String format, final String type, final String mdId) {
		final String id = mdId.startsWith(MDSTORE_SINK) ? new SinkSourceParser().getId(mdId) : mdId;
		return new RepositoryMDStoreInfo(id, type, "", 0, format);
	}

	/**
	 * @return the url property of the service of the type with the given name ("" if none)
	 */
	private static String serviceUrl(final ISLookUpService lookup, final String type, final String name) throws ISLookUpException {
		if (name == null) return "";
		final List<String> urls = lookup.quickSearchProfile("for $x in collection('/db/DRIVER/ServiceResources/" + type + "')"
				+ "[.//SERVICE_PROPERTIES/PROPERTY[@key='name']/@value = '" + quote(name) + "'] "
				+ "return $x//SERVICE_PROPERTIES/PROPERTY[@key='url']/@value/string()");
		return urls.isEmpty() ? "" : urls.get(0);
	}

	private static List<Document> profiles(final ISLookUpService lookup, final String collection, final String condition)
			throws ISLookUpException {
		final List<Document> res = new ArrayList<Document>();
		// The condition is appended right after collection(...), so it must be an XQuery predicate
		// such as repoCond.
		for (final String xml : lookup.quickSearchProfile("for $x in collection('/db/DRIVER/" + collection + "')" + condition + " return $x")) {
			res.add(parse(xml));
		}
		return res;
	}

	private static Document parse(final String xml) throws ISLookUpException {
		try {
			return new SAXReader().read(new StringReader(xml));
		} catch (final DocumentException e) {
			throw new ISLookUpException("not a profile: " + e.getMessage(), e);
		}
	}

	/** single quotes doubled to keep the value inside an XQuery string literal */
	private static String quote(final String value) {
		return value.replace("'", "''");
	}

	static float toFloat(final String value) {
		try {
			// Trims first: " 12.5 " gives 12.5, while "n/a" or "" gives 0 instead of an exception.
			return Float.parseFloat(value.trim());
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return whether the first date is before the second (false if either is missing)
	 */
	private static boolean before(final String date, final String other) {
		try {
			// Any failure in parsing either value, not only absence, makes the result false.
			return new DateUtils().parse(date.trim()).before(new DateUtils().parse(other.trim()));
		} catch (final Exception e) {
			return false;
		}
	}
}

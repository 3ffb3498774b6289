/*
 * A record transform that returns an XML record unchanged only when its data sources are known,
 * and otherwise returns an empty record document. evaluate parses the record and reads the
 * collecting and hosting datasource ids through configured XPaths. It checks them against the
 * datasources table of the database service and, when the two ids differ, checks the collecting id
 * against profiles in the lookup service. Positive answers are kept in three per-instance sets, so
 * each id is looked up remotely only until it is found once. Negative answers are not remembered
 * and are asked again for later records.
 */
package eu.bratavex.enabling.manager.msro.openaire.db.feed;

import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import eu.bratavex.enabling.database.rmi.DatabaseService;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.miscutils.functional.UnaryFunction;

import java.io.StringReader;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.dom.DOMDocument;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.BaseElement;
import org.springframework.beans.factory.annotation.Required;

public class RecordFilter implements UnaryFunction<String, String> {

	private static final Log log = LogFactory.getLog(RecordFilter.class);

	private ServiceLocator<DatabaseService> dbServiceLocator;
	private ServiceLocator<ISLookUpService> lookupLocator;
	private String databaseName;

	private String collectedDatasourceIdXpath;
	private String hostingDatasoureIdXpath;

	private SAXReader reader = new SAXReader();

	private Set<String> collectDsIdCache = Sets.newHashSet();
	private Set<String> hostingDsIdCache = Sets.newHashSet();
	private Set<String> repositoryIdCache = Sets.newHashSet();

	@Override
	public String evaluate(final String record) {

		// Built up front so every rejection path, parse errors included, returns the same document
		// holding only an empty record element.
		final String emptyDoc = getEmptyDocument();

		try {
			Document doc = reader.read(new StringReader(record));

			String collectDsId = doc.valueOf(getCollectedDatasourceIdXpath());
			String hostingDsId = doc.valueOf(getHostingDatasoureIdXpath());

			// A missing or blank id rejects the record; dom4j's valueOf gives an empty string when
			// the XPath matches nothing.
			if ((collectDsId == null) || collectDsId.isEmpty()) { return emptyDoc; }
			if ((hostingDsId == null) || hostingDsId.isEmpty()) { return emptyDoc; }

			// Same id for both: the record is kept only if that id is in the datasourceid column.
			if (Objects.equal(collectDsId, hostingDsId)) {

				// the datasource ID exists in the database
				if (checkDbCache(collectDsIdCache, "datasourceid", collectDsId)) {
					return record;
				} else {
					return emptyDoc;
				}
			} else {
				// Different ids: the hosting id must appear in access_info_package, and the
				// collecting id must match a profile's resource identifier, DATASOURCE_ORIGINAL_ID
				// or OpenAireDataSourceId field. E.g. with collect A and host B, finding B in the
				// database and A in a profile keeps the record; a miss on either returns the empty
				// document.
				if (checkDbCache(hostingDsIdCache, "access_info_package", hostingDsId)) {
					// the hosting repository exists in the database; the collecting one must exist in the IS
					if (checkIsCache(repositoryIdCache, collectDsId)) {
						return record;
					} else {
						return emptyDoc;
					}
				} else {
					return emptyDoc;
				}
			}

		} catch (DocumentException e) {
			// A record that is not well-formed XML is logged in full and replaced by the empty
			// document.
			log.error("unable to parse document: \n" + record, e);
			return emptyDoc;
		}
	}

	private String getEmptyDocument() {
		DOMDocument emptyDoc = new DOMDocument();
		emptyDoc.setRootElement(new BaseElement("record"));
		return emptyDoc.asXML();
	}

	/**
	 * True if the value was found before or the lookup returns exactly one non-empty string. Zero
	 * results give false, and more than one makes getOnlyElement throw IllegalArgumentException,
	 * which this method does not catch.
	 */
	private boolean checkIsCache(final Set<String> cache, final String value) {
		if (!cache.contains(value)) {
			String xquery =
					"//RESOURCE_PROFILE[" + ".//RESOURCE_IDENTIFIER/@value = '" + value + "' or "
							+ ".//DATASOURCE_ORIGINAL_ID/text() = '" + value + "' or "
							+ ".//FIELD[./key = 'OpenAireDataSourceId' and ./value = '" + value + "']"
							+ "]" + "//RESOURCE_IDENTIFIER/@value/string()";

			log.info("searching for profile id: " + xquery);

			try {
				if (!Iterables.getOnlyElement(getLookupLocator().getService().quickSearchProfile(xquery)).isEmpty()) {
					cache.add(value);
				}
			} catch (NoSuchElementException e) {
				// no element found
				return false;
			} catch (ISLookUpException e) {
				// Lookup failures propagate unchecked and abort the evaluation instead of
				// rejecting the record.
				throw Throwables.propagate(e);
			}
		}
		return cache.contains(value);
	}

	/**
	 * The && short-circuit skips the remote call when the value is already cached. Misses are
	 * never cached, so each one is queried and logged again on every call.
	 */
	private boolean checkDbCache(final Set<String> cache, final String colName, final String value) {
		String table = "datasources";

		if (!cache.contains(value) && getDbServiceLocator().getService().contains(databaseName, table, colName, value)) {
			cache.add(value);
		}

		boolean b = cache.contains(value);
		if (!b) {
			log.warn("couldn't find " + value + " in table: " + table + ", column:" + colName);
		}

		return b;
	}

	public ServiceLocator<DatabaseService> getDbServiceLocator() {
		return dbServiceLocator;
	}

	@Required
	public void setDbServiceLocator(final ServiceLocator<DatabaseService> dbServiceLocator) {
		this.dbServiceLocator = dbServiceLocator;
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	@Required
	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	@Required
	public void setDatabaseName(final String databaseName) {
		this.databaseName = databaseName;
	}

	public String getCollectedDatasourceIdXpath() {
		return collectedDatasourceIdXpath;
	}

	@Required
	public void setCollectedDatasourceIdXpath(final String collectedDatasourceIdXpath) {
		this.collectedDatasourceIdXpath = collectedDatasourceIdXpath;
	}

	public String getHostingDatasoureIdXpath() {
		return hostingDatasoureIdXpath;
	}

	@Required
	public void setHostingDatasoureIdXpath(final String hostingDatasoureIdXpath) {
		this.hostingDatasoureIdXpath = hostingDatasoureIdXpath;
	}
}

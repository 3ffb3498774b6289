/*
 * Keeps the index map profile through the information service, reading it through the lookup
 * locator and writing it through the registry locator. registerIndexForMDStore finds the map
 * profile, or registers an empty one if there is none. It then parses the profile, appends an
 * INDEX with one MDSTORE child and writes the whole document back. The method is synchronized, so
 * registrations on the same ManagerMap object do not interleave their reads and writes.
 */
package eu.bratavex.enabling.manager.msro;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryException;
import eu.bratavex.enabling.is.registry.rmi.ISRegistryService;
import eu.bratavex.enabling.tools.ServiceLocator;

/**
 * The manager service's map of the data structures it manages, kept in the information service
 * as the ManagerServiceMapDSResourceType profile: INDEX_MAP/INDEX[@id, @format, @layout,
 * @interpretation]/MDSTORE[@id] tells which index is fed from which metadata store.
 */
public class ManagerMap {

	private static final Log log = LogFactory.getLog(ManagerMap.class);

	private static final String TYPE = "ManagerServiceMapDSResourceType";

	/**
	 * The template registered the first time a registration finds no map profile; from then on its
	 * id comes from the registry's answer.
	 */
	private static final String EMPTY_MAP = "<RESOURCE_PROFILE><HEADER><RESOURCE_IDENTIFIER value=''/><RESOURCE_TYPE value='" + TYPE + "'/>"
			+ "<RESOURCE_KIND value='ManagerServiceMapDSResources'/><RESOURCE_URI value=''/><DATE_OF_CREATION value=''/></HEADER>"
			+ "<BODY><CONFIGURATION><INDEX_MAP/></CONFIGURATION><STATUS/></BODY></RESOURCE_PROFILE>";

	private ServiceLocator<ISLookUpService> lookupLocator;

	private ServiceLocator<ISRegistryService> registryLocator;

	/**
	 * @return the profile identifier of the index service that creates the indexes
	 */
	public String getMasterIndexService() {
		try {
			// The query selects the identifier value of an index service profile and returns it as
			// a single string; lookup failures become IllegalStateException.
			return lookupLocator.getService().getResourceProfileByQuery(
					"collection('/db/DRIVER/ServiceResources/IndexServiceResourceType')//RESOURCE_IDENTIFIER/@value/string()");
		} catch (final ISLookUpException e) {
			throw new IllegalStateException("no index service", e);
		}
	}

	/**
	 * Records that the index is fed from the metadata store.
	 */
	public synchronized void registerIndexForMDStore(final String mdId, final String indexId, final String format, final String layout,
			final String interpretation) {
		try {
			// Lists the identifiers of every map profile; when there are several, only the first
			// is used.
			final List<String> ids = lookupLocator.getService().quickSearchProfile(
					"collection('/db/DRIVER/ManagerServiceMapDSResources/" + TYPE + "')//RESOURCE_IDENTIFIER/@value/string()");
			// If the list is empty, the empty template is registered and its new id is used. For
			// example, the very first registration creates the map, and later ones reuse
			// ids.get(0).
			final String mapId = ids.isEmpty() ? registryLocator.getService().registerProfile(EMPTY_MAP) : ids.get(0);
			final Document map = DocumentHelper.parseText(lookupLocator.getService().getResourceProfile(mapId));
			// Every call appends a new INDEX, so registering the same index and mdstore twice
			// leaves two entries.
			final Element index = ((Element) map.selectSingleNode("//INDEX_MAP")).addElement("INDEX").addAttribute("id", indexId)
					.addAttribute("format", format).addAttribute("layout", layout).addAttribute("interpretation", interpretation);
			index.addElement("MDSTORE").addAttribute("id", mdId);
			// The stored profile is replaced by the whole updated document. If lookup, parsing or
			// registry fail, the failure becomes IllegalStateException, and a parse failure means
			// nothing is written.
			registryLocator.getService().updateProfile(mapId, map.asXML(), TYPE);
			log.info("index " + indexId + " is fed from mdstore " + mdId);
		} catch (final ISLookUpException | ISRegistryException | DocumentException e) {
			throw new IllegalStateException("cannot register index " + indexId + " for mdstore " + mdId, e);
		}
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	@Required
	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public ServiceLocator<ISRegistryService> getRegistryLocator() {
		return registryLocator;
	}

	@Required
	public void setRegistryLocator(final ServiceLocator<ISRegistryService> registryLocator) {
		this.registryLocator = registryLocator;
	}
}

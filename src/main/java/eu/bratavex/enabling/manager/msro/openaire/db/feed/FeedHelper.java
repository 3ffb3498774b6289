/*
 * Looks up the OpenAireDataSourceId field value from a repository's profile in the lookup service
 * and remembers it per repository id. The constructor stores the newest instance in a static field
 * so static callers can reach it through getOpenDoarId. That static method needs a FeedHelper to
 * have been constructed first; otherwise it throws NullPointerException.
 */
package eu.bratavex.enabling.manager.msro.openaire.db.feed;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpDocumentNotFoundException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class FeedHelper {

	private static final Log log = LogFactory.getLog(FeedHelper.class);

	/**
	 * Filled on the first request for each repository id. A null answer is cached as well, because
	 * containsKey, not the value, decides whether to query again.
	 */
	private Map<String, String> doarIds = new HashMap<String, String>();

	private static FeedHelper instance;
	private ServiceLocator<ISLookUpService> lookupLocator;

	public FeedHelper() {
		// Each new instance replaces the earlier one as the target of the static accessor.
		instance = this;
	}


	public String getDoarId(final String repoId) throws ISLookUpDocumentNotFoundException, ISLookUpException {
		if (!doarIds.containsKey(repoId)) {
			doarIds.put(repoId, doarIdFromProfile(repoId));
		}
		return doarIds.get(repoId);
	}


	private String doarIdFromProfile(final String repoId) throws ISLookUpDocumentNotFoundException, ISLookUpException {
		log.info("fetching opendoar id from IS " + repoId);
		String query = "//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value='" + repoId + "']//FIELD[key='OpenAireDataSourceId']/value/string()";
		return lookupLocator.getService().getResourceProfileByQuery(query);
	}


	public static String getOpenDoarId(final String repoId) throws ISLookUpDocumentNotFoundException, ISLookUpException {
		return instance.getDoarId(repoId);
	}


	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}


	@Required
	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

}

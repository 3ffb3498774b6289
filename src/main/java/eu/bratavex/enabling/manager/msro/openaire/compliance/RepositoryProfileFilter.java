/*
 * Tests each record against the information service. evaluate parses the record, reads its hosting
 * datasource id with the configured XPath, and asks missingDatasourceIS whether any repository
 * profile carries that id.
 */
package eu.bratavex.enabling.manager.msro.openaire.compliance;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.miscutils.functional.UnaryFunction;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Required;

/**
 * Keeps only the records whose hosting datasource has no repository profile in the IS; other records become empty
 * strings.
 */
public class RepositoryProfileFilter implements UnaryFunction<String, String> {

	private ServiceLocator<ISLookUpService> lookupLocator;

	private String hostingDatasoureIdXpath;

	/**
	 * One parser per instance, reused for every record.
	 */
	private SAXReader reader = new SAXReader();

	@Override
	public String evaluate(final String record) {
		try {
			Document doc = reader.read(new StringReader(record));
			String datasourceId = doc.valueOf(getHostingDatasoureIdXpath());
			// An empty id returns the empty string at once, without querying the IS.
			return !datasourceId.isEmpty() && missingDatasourceIS(datasourceId) ? record : "";
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Matches profiles of kind RepositoryServiceResources that have a FIELD with key
	 * OpenAireDataSourceId and the given value. Single quotes are doubled for the string literal,
	 * e.g. o'x is searched as 'o''x'. An empty result means the datasource is missing.
	 */
	private boolean missingDatasourceIS(final String datasourceId) throws ISLookUpException {
		final String xquery = "//RESOURCE_PROFILE[.//RESOURCE_KIND/@value='RepositoryServiceResources' and .//FIELD[./key='OpenAireDataSourceId' and ./value='" +
				datasourceId.replace("'", "''") + "']]";
		List<String> res = getLookupLocator().getService().quickSearchProfile(xquery);
		return res.isEmpty();
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	@Required
	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	/**
	 * @return the hostingDatasoureIdXpath
	 */
	public String getHostingDatasoureIdXpath() {
		return hostingDatasoureIdXpath;
	}

	/**
	 * @param hostingDatasoureIdXpath
	 *            the hostingDatasoureIdXpath to set
	 */
	@Required
	public void setHostingDatasoureIdXpath(final String hostingDatasoureIdXpath) {
		this.hostingDatasoureIdXpath = hostingDatasoureIdXpath;
	}

}

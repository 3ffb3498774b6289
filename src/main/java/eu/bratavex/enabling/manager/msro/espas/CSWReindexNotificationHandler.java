/*
 * Fills a new reindex workflow process for a metadata store before it starts. It first looks up
 * the repository whose data sink mentions the store id and ties the process to that repository. It
 * then reads the store's format and interpretation from its profile and puts them into the process
 * environment, together with a data source descriptor, the layout and the current UTC time.
 */
package eu.bratavex.enabling.manager.msro.espas;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.data.information.MDStoreDataSinkSourceDescriptorGenerator;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpDocumentNotFoundException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.manager.msro.AbstractWorkflowLauncherNotificationHandler;
import eu.bratavex.enabling.tools.ServiceLocator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class CSWReindexNotificationHandler extends AbstractWorkflowLauncherNotificationHandler {

	private static final Log log = LogFactory.getLog(CSWReindexNotificationHandler.class);

	@Resource
	private MDStoreDataSinkSourceDescriptorGenerator sourceDescriptionGenerator;

	private ServiceLocator<ISLookUpService> lookupLocator;

	/**
	 * Required at wiring time and copied unchanged into the layout attribute of every prepared
	 * process.
	 */
	private String layout;

	@Override
	public void prepareProcess(final GraphProcess process, final Env env, final String rsId, final String profile) {
		// Matches any profile whose DATA_SINK text contains rsId and returns its identifier, so
		// the owning repository is found from the store id.
		final String query =
				"//RESOURCE_PROFILE[contains(.//DATA_SINK, '" + rsId
				+ "')]//RESOURCE_IDENTIFIER/@value/string()";
		try {
			final String repId = this.lookupLocator.getService().getResourceProfileByQuery(query);
			// A failed lookup skips only this association; preparation still goes on to the second
			// query.
			getProcessRegistry().associateProcessWithResource(process, repId);
		}
		catch (ISLookUpDocumentNotFoundException e) {
			log.warn("cannot locate the repository associated with the mdstore " + rsId, e);
		}
		catch (ISLookUpException e) {
			log.warn("cannot locate the repository associated with the mdstore " + rsId, e);
		}

		// Two XPath expressions joined by a comma give one result list, with the format first and
		// the interpretation second, so the order of the two parts must match the get(0) and
		// get(1) reads below.
		final String combinedQuery =
				"//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = '" + rsId + "']//METADATA_FORMAT/text()," +
				"//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = '" + rsId + "']" +
				"//METADATA_FORMAT_INTERPRETATION/text()";
		try {
			final List<String> combined = this.lookupLocator.getService().quickSearchProfile(combinedQuery);

			env.setAttribute("dataSource", this.sourceDescriptionGenerator.generateDataSourceDescriptor(rsId));
			env.setAttribute("mdId", rsId);
			// Needs at least two results; with fewer, get throws after dataSource and mdId have
			// already been set.
			env.setAttribute("format", combined.get(0));
			env.setAttribute("interpretation", combined.get(1));
			env.setAttribute("layout", getLayout());
			// in UTC, as the Z says
			final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			env.setAttribute("indexDate", utc.format(new Date()));
		}
		catch (final ISLookUpException e) {
			// Unlike the repository lookup, a failure here is rethrown unchecked, so the caller
			// sees preparation fail.
			throw new IllegalStateException("cannot reindex", e);
		}
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return this.lookupLocator;
	}

	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public String getLayout() {
		return this.layout;
	}

	@Required
	public void setLayout(final String layout) {
		this.layout = layout;
	}

	public MDStoreDataSinkSourceDescriptorGenerator getSourceDescriptionGenerator() {
		return this.sourceDescriptionGenerator;
	}

	public void setSourceDescriptionGenerator(final MDStoreDataSinkSourceDescriptorGenerator sourceDescriptionGenerator) {
		this.sourceDescriptionGenerator = sourceDescriptionGenerator;
	}

}

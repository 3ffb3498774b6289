package eu.bratavex.enabling.manager.msro.efg;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.data.information.MDStoreDataSinkSourceDescriptorGenerator;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpDocumentNotFoundException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.manager.msro.AbstractWorkflowLauncherNotificationHandler;
import eu.bratavex.enabling.tools.ServiceLocator;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Defines a reindex routine for a generic index.
 */
public abstract class AbstractReindexEFGNotificationHandler extends AbstractWorkflowLauncherNotificationHandler {

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(AbstractReindexEFGNotificationHandler.class);

	/** The source description generator. */
	@Resource
	private MDStoreDataSinkSourceDescriptorGenerator sourceDescriptionGenerator;

	/** The lookup locator. */
	private ServiceLocator<ISLookUpService> lookupLocator;

	/**
	 * Obtain md id.
	 *
	 * @param rsId the rs id
	 * @param profile the profile
	 * @return the string the relative Mdstore ID
	 */
	protected abstract String obtainMdId(String rsId, String profile);

	/* (non-Javadoc)
	 * @see eu.bratavex.enabling.manager.msro.AbstractWorkflowLauncherNotificationHandler#prepareProcess(com.googlecode.sarasvati.GraphProcess, com.googlecode.sarasvati.env.Env, java.lang.String, java.lang.String)
	 */
	@Override
	public void prepareProcess(GraphProcess process, Env env, String rsId, String profile) {

		log.debug("rsId: " + rsId);
		log.debug("profile: " + profile);

		// The subclass supplies the mdstore id, and every lookup below uses it. It is registered
		// with the process before any lookup can fail.
		String mdId = obtainMdId(rsId, profile);

		// The mdstore association happens first, so the process stays linked to it even when no
		// repository is found below.
		getProcessRegistry().associateProcessWithResource(process, mdId);

		// This matches profiles that name the mdstore as their mdstore identifier or anywhere
		// inside their data sink. It yields that profile's repository service identifier.
		String query = "//RESOURCE_PROFILE[.//MDSTORE_DS_IDENTIFIER='" + mdId + "' or contains(.//DATA_SINK, '" + mdId + "')]//REPOSITORY_SERVICE_IDENTIFIER/text()";
		// A failed repository lookup is only logged. Preparation continues with just the mdstore
		// association.
		try {
			String repId = lookupLocator.getService().getResourceProfileByQuery(query);
			getProcessRegistry().associateProcessWithResource(process, repId);
		} catch (ISLookUpDocumentNotFoundException e) {
			log.warn("cannot locate the repository associated with the mdstore " + mdId, e);
		} catch (ISLookUpException e) {
			log.warn("cannot locate the repository associated with the mdstore " + mdId, e);
		}

		// Two queries are joined by a comma. Results come back format first and interpretation
		// second, which the indexes 0 and 1 below rely on.
		query = "//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = '" + mdId + "']//METADATA_FORMAT/text()," + "//RESOURCE_PROFILE[.//RESOURCE_IDENTIFIER/@value = '" + mdId + "']//METADATA_FORMAT_INTERPRETATION/text()";

		try {
			List<String> l = lookupLocator.getService().quickSearchProfile(query);

			env.setAttribute("dataSource", sourceDescriptionGenerator.generateDataSourceDescriptor(mdId));
			env.setAttribute("mdId", mdId);
			// A result with fewer than two entries throws IndexOutOfBoundsException here, which
			// the ISLookUpException handler does not catch. dataSource and mdId are already set at
			// that point.
			env.setAttribute("format", l.get(0));
			env.setAttribute("interpretation", l.get(1));
			env.setAttribute("layout", getLayout());
			env.setAttribute("profileTDS", profile);
		} catch (ISLookUpException e) {
			// Unlike the repository lookup, a failure here aborts preparation instead of
			// continuing with missing attributes.
			throw new IllegalStateException("cannot reindex", e);
		}

	}

	/** The layout. */
	private String layout;

	/**
	 * Sets the layout.
	 *
	 * @param layout the layout to set
	 */
	@Required
	public void setLayout(String layout) {
		this.layout = layout;
	}

	/**
	 * Gets the layout.
	 *
	 * @return the layout
	 */
	public String getLayout() {
		return layout;
	}

	/**
	 * Gets the lookup locator.
	 *
	 * @return the lookupLocator
	 */
	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	/**
	 * Sets the lookup locator.
	 *
	 * @param lookupLocator the lookupLocator to set
	 */
	@Required
	public void setLookupLocator(ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	/**
	 * Gets the source description generator.
	 *
	 * @return the sourceDescriptionGenerator
	 */
	public MDStoreDataSinkSourceDescriptorGenerator getSourceDescriptionGenerator() {
		return sourceDescriptionGenerator;
	}

}

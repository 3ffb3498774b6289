package eu.bratavex.enabling.manager.msro.espas.wf.dm;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;
import com.sun.xml.bind.api.JAXBRIContext;

import eu.bratavex.espas.download.jaxb.RESOURCEPROFILE;
import eu.bratavex.workflow.AbstractJobNode;

import java.io.StringReader;
import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *This is the engine's first step for processing a new download request.
 *The request profile is de-serialized, its download id is stored in the process environment
 *and the providers associated with the request are loaded from the database for later processing.
 */
public class AssignDownloadJob extends AbstractJobNode {

	private final Log		_logger						= LogFactory.getLog(this.getClass());
	/**
	 * Key for the provider holder on the process env. ConsolidateDownloadLinksJob reads it through
	 * this same constant.
	 */
	final static String		DOWNLOADLIST_ENV_VARIABLE	= "DownloadRequest_Var";
	//saving to current process entry the current processed download request, so as to be retrieved from interested nodes.
	final static String		DOWNLOADJOBID_ENV_VARIABLE	= "DownloadJobId_Var";
	private DownloadDBUtils	downloadDBUtils;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		this._logger.info("processing download request ");
		//retrieving request handler as a new internal process entry attribute.
		final DownloadRequestListHolder jobListHolder = prepareDownloadRequestList(token);

		// Any failure while building the holder arrives here as null. A request with no providers
		// is treated the same way and takes the "failed" arc without storing anything.
		if (jobListHolder == null || jobListHolder.isEmtpy()) {
			this._logger.error("!!! AssignDownloadJob failed. The returned job list holder is either null or empty for download job \n :"
					+ getResourceProfileConfiguration(token));
			engine.complete(token, "failed");
			return;
		}
		this._logger.debug("Adding holder: " + jobListHolder);
		// Stored as a transient attribute on the process env, not the token env, so later nodes in
		// the same process can reach it.
		token.getProcess().getEnv().setTransientAttribute(DOWNLOADLIST_ENV_VARIABLE, jobListHolder);

		this._logger.info("AssignDownloadJob finished successfully for :\n " + getResourceProfileConfiguration(token));
		engine.complete(token, Arc.DEFAULT_ARC);
	}

	/**
	 * Returns null on any exception, whether from a profile that does not unmarshal or from a
	 * database error. The job id is written to the env before providers are loaded, so it is
	 * already set when this fails.
	 */
	private DownloadRequestListHolder prepareDownloadRequestList(final NodeToken token) {
		try {
			//download request properties
			final DownloadRequestListHolder downloadRequestHolder = new DownloadRequestListHolder();
			final String resourceProfile = getResourceProfileConfiguration(token);

			//get XML representation of the profile
			final RESOURCEPROFILE xmlDownloadRequest = deSerializeProfile(resourceProfile);
			final long jobId = xmlDownloadRequest.getBODY().getCONFIGURATION().getDOWNLOADID();
			// ConsolidateDownloadLinksJob reads this back as a String and calls
			// Long.parseLong.
			token.getFullEnv().setAttribute(DOWNLOADJOBID_ENV_VARIABLE, jobId);
			final Collection<String> providersList = this.downloadDBUtils.getProvidersJobDetails(jobId);
			for (final String providerId : providersList) {
				downloadRequestHolder.pushProviderJob(providerId);
			}
			// Reads DOWNLOADID again, which is the same value as jobId above.
			downloadRequestHolder.setRequestId(xmlDownloadRequest.getBODY().getCONFIGURATION().getDOWNLOADID());

			return downloadRequestHolder;
		} catch (final Exception ex) {
			this._logger.error("Failed to create job holder. Either due to a problem with the db interaction or to the associated job profile.", ex);

			return null;
		}

	}

	private String getResourceProfileConfiguration(final NodeToken token) {
		return token.getFullEnv().getAttribute("resourceProfile");
	}

	private RESOURCEPROFILE deSerializeProfile(final String profile) throws JAXBException, XMLStreamException {
		final JAXBContext marshallingContxt = JAXBRIContext.newInstance(RESOURCEPROFILE.class);
		this._logger.debug("Deserializing download request profile: \n" + profile);
		// DTDs and external entities are disabled while reading the profile
		final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// The DTD and external-entity settings apply because unmarshalling reads from this
		// configured stream reader rather than from the string directly.
		return (RESOURCEPROFILE) marshallingContxt.createUnmarshaller().unmarshal(
				inputFactory.createXMLStreamReader(new StringReader(profile)));
	}

	/**
	 * @return the downloadDBUtils
	 */
	public DownloadDBUtils getDownloadDBUtils() {
		return this.downloadDBUtils;
	}

	/**
	 * @param downloadDBUtils the downloadDBUtils to set
	 */
	public void setDownloadDBUtils(final DownloadDBUtils downloadDBUtils) {
		this.downloadDBUtils = downloadDBUtils;
	}
}

/*
 * Stores the outcome of one provider's local download request. The provider is picked from the
 * transient request list holder by the numeric suffix of the node name. The status and URL come
 * from the token's own environment, while the job id comes from the full environment.
 */
package eu.bratavex.enabling.manager.msro.espas.wf.dm;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;
import com.sun.xml.bind.api.JAXBRIContext;

import eu.bratavex.espas.download.jaxb.RESOURCEPROFILE;
import eu.bratavex.workflow.AbstractJobNode;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the local request status and download link from the token environment and records them for
 * the provider job in the database. The token always completes on the default arc.
 */
public class ProviderStatusUpdateJob extends AbstractJobNode {

	/**
	 * Names of the token environment attributes this node reads. ErrorReportJob reads the same
	 * localRequestStatus name, but from the full environment.
	 */
	static final String JOB_STATUS_VARIABLE = "localRequestStatus";
	static final String PROVIDER_URL_VARIABLE = "localRequestDownloadUrl";

	private static final Log _logger = LogFactory.getLog(ProviderStatusUpdateJob.class);

	private DownloadDBUtils downloadDBUtils;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		super.execute(engine, token);

		final String nodeName = getName();
		// The suffix is one-based, so a name ending in "_2" selects entry 1 of the holder.
		final int threadIndex = Integer.parseInt(nodeName.substring(nodeName.lastIndexOf("_") + 1)) - 1;

		final DownloadRequestListHolder jobListHolder = ((DownloadRequestListHolder) token.getProcess().getEnv().getTransientAttribute("DownloadRequest_Var"));

		final String providerId = jobListHolder.getProviderJob(threadIndex);

		final String jobStatus = token.getEnv().getAttribute(JOB_STATUS_VARIABLE);

		try {
			final long jobId = getJobId(token);

			// With no status the database row stays untouched and only an error is logged, and the
			// token still completes.
			if (jobStatus != null) {
				_logger.debug("Provider [" + providerId + "] status for jod [" + jobId + "] is :" + jobStatus);
				// The report text names the provider id, and the URL attribute is passed as found,
				// possibly null.
				downloadDBUtils.updateProviderDetails(jobId, providerId, jobStatus, "Local download provider :" + providerId + " has processed the request.",
						token.getEnv().getAttribute(PROVIDER_URL_VARIABLE));
			} else {
				_logger.error("Error while interacting with provider [" + providerId + "]. Status for jod [" + jobId + "] is :" + jobStatus);
			}
		} catch (Exception e) {
			// Lands here for a job id that fails to parse and for unchecked errors.
			// updateProviderDetails logs its own SQLException and returns normally.
			_logger.error("Error while updating provider [" + providerId + "] status for jod ", e);
		}

		engine.complete(token, Arc.DEFAULT_ARC);
	}

	private long getJobId(final NodeToken token) {
		return Long.parseLong(token.getFullEnv().getAttribute("DownloadJobId_Var"));

	}

	private String getResourceProfileConfiguration(final NodeToken token) {
		return token.getFullEnv().getAttribute("resourceProfile");
	}

	private RESOURCEPROFILE deSerializeProfile(final String profile) throws JAXBException {
		final JAXBContext marshallingContxt = JAXBRIContext.newInstance(new Class[] { RESOURCEPROFILE.class });
		_logger.error("Deserializing " + profile);
		return (RESOURCEPROFILE) marshallingContxt.createUnmarshaller().unmarshal(new StringReader(profile));
	}

	public DownloadDBUtils getDownloadDBUtils() {
		return downloadDBUtils;
	}

	public void setDownloadDBUtils(final DownloadDBUtils downloadDBUtils) {
		this.downloadDBUtils = downloadDBUtils;
	}



}

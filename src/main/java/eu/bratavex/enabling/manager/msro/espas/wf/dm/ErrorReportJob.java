/*
 * Marks a provider job FAILED when its local download request could not be handled. It takes the
 * provider from the transient request list holder, using the numeric suffix of its node name. It
 * reads the job id and the local status report from the token's full environment and writes them
 * through DownloadDBUtils. It then always completes the token on the default arc.
 */
package eu.bratavex.enabling.manager.msro.espas.wf.dm;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrorReportJob extends AbstractJobNode {

	private static final Log _logger = LogFactory.getLog(ErrorReportJob.class);

	private DownloadDBUtils downloadDBUtils;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		super.execute(engine, token);

		final String nodeName = getName();
		// The suffix after the last underscore is one-based, so a node name ending in "_2" selects
		// entry 1 of the holder.
		final int threadIndex = Integer.parseInt(nodeName.substring(nodeName.lastIndexOf("_") + 1)) - 1;

		final DownloadRequestListHolder jobListHolder = ((DownloadRequestListHolder) token.getProcess().getEnv().getTransientAttribute("DownloadRequest_Var"));

		final String providerId = jobListHolder.getProviderJob(threadIndex);

		long jobId = 0;
		try {
			jobId = getJobId(token);
			final String localReport = token.getFullEnv().getAttribute("localRequestStatus");

			_logger.error("Unable to properly handle download request submited to provider [" + providerId + "] for jod " + jobId + ". Detailed local response is :\n" + localReport);

			// Writes the download URL as null. A job id that does not parse is logged below and
			// does not stop completion.
			downloadDBUtils.updateProviderDetails(jobId, providerId, "FAILED", "Local download provider :"+providerId+" failed to listen or process request. \n" + localReport, null);

		} catch (Exception e) {
			_logger.error("Error while updating provider [" + providerId + "] status for jod " + jobId, e);
		}

		engine.complete(token, Arc.DEFAULT_ARC);
	}

	private long getJobId(final NodeToken token) {
		return Long.parseLong(token.getFullEnv().getAttribute("DownloadJobId_Var"));

	}

	public DownloadDBUtils getDownloadDBUtils() {
		return downloadDBUtils;
	}

	public void setDownloadDBUtils(final DownloadDBUtils downloadDBUtils) {
		this.downloadDBUtils = downloadDBUtils;
	}

}

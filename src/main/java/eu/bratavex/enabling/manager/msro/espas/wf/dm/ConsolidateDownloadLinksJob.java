/*
 * Computes a final status for a download request from each of its provider subjobs' statuses and
 * writes that status to the job record. It reads the job id and the provider list that an earlier
 * workflow step left in the environment, and asks the database for each provider's status. The
 * token leaves on the default arc or on "failed".
 */
package eu.bratavex.enabling.manager.msro.espas.wf.dm;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

import org.apache.log4j.Logger;

/**
 *This engine step integrates all databases updates and computes an aggregated final status for the completed download request.
 */
public class ConsolidateDownloadLinksJob extends AbstractJobNode {

	private final static Logger	_logger	= Logger.getLogger(ConsolidateDownloadLinksJob.class);
	private DownloadDBUtils		downloadDBUtils;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		// Parsed outside the try block, so a missing or non-numeric id throws out of execute
		// instead of completing on "failed".
		final long jobId = getJobId(token);
		try {
			// A missing holder makes the loop throw, which the catch turns into the "failed" arc.
			final DownloadRequestListHolder jobListHolder =
					(DownloadRequestListHolder) token.getProcess().getEnv().getTransientAttribute(AssignDownloadJob.DOWNLOADLIST_ENV_VARIABLE);
			//1. aggregate providers related subjobs and then the download job
			boolean allFailed = true;
			boolean stillPending = false;
			boolean canceled = false;
			for (final String providerId : jobListHolder.getProviderJobList()) {
				final String providerStatus = this.downloadDBUtils.getProviderJobStatus(jobId, providerId);
				//a null provider status denotes a problem at the backend db.
				if (providerStatus == null) {
					allFailed = false;
					stillPending = true;
					ConsolidateDownloadLinksJob._logger.error("Unable to retrieve provider [" + providerId + "] status for request:" + jobId
							+ "  from database. Job status will be set to Pending.");
					// Stops at the first unreadable status, so later providers are not checked and
					// any cancellation among them is not seen.
					break;
				}
				if (providerStatus.equalsIgnoreCase("RUNNING") || providerStatus.equalsIgnoreCase("PENDING")) {
					allFailed = false;
					stillPending = true;
				} else if (providerStatus.equalsIgnoreCase("CANCELED")) {
					canceled = true;
				} else if (providerStatus.equalsIgnoreCase("COMPLETED")) {
					allFailed = false;
				}
			}

			//completed or partially failed requests
			if (!canceled && !allFailed && !stillPending) {
				this.downloadDBUtils.updateJobDetails(jobId, "COMPLETED",
						"Download requests have been successfully received and processed by the associated data providers.");
				engine.complete(token, Arc.DEFAULT_ARC);
			} else if (!canceled && !allFailed && stillPending) {
				this.downloadDBUtils.updateJobDetails(jobId, "PENDING",
						"Download request has been processed, but there are still pending requests that haven't been served by local providers.");
				engine.complete(token, Arc.DEFAULT_ARC);
			} else if (canceled) {
				this.downloadDBUtils.updateJobDetails(jobId, "CANCELED", "Processing of download request has been canceled by user.");
				engine.complete(token, Arc.DEFAULT_ARC);
			} else {
				this.downloadDBUtils.updateJobDetails(jobId, "FAILED", "Processing of download requests has failed.");
				engine.complete(token, "failed");
			}
		} catch (final Exception ex) {
			ConsolidateDownloadLinksJob._logger.error("", ex);
			engine.complete(token, "failed");
		}

	}

	private long getJobId(final NodeToken token) {
		return Long.parseLong(token.getFullEnv().getAttribute(AssignDownloadJob.DOWNLOADJOBID_ENV_VARIABLE));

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

/*
 * Hands one provider's share of a download job to that provider's local download service through
 * the blackboard. locateService maps the node's numeric name suffix to a provider id and reads the
 * provider's URL from the database. It then finds the matching service profile through the IS
 * lookup service, marking the provider job FAILED when none is found. prepareJob reads the
 * provider job status from the database. For FAILED it sets an error on the blackboard job;
 * otherwise it fills in the job parameters and the START-LOCAL_DOWNLOADING action.
 */
package eu.bratavex.enabling.manager.msro.espas.wf.dm;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.workflow.AbstractBlackboardWorkflowJobListener;
import eu.bratavex.workflow.BlackboardJobNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalDownloadJob extends BlackboardJobNode {

	private static Log _logger = LogFactory.getLog(LocalDownloadJob.class); // NOPMD

	/**
	 * Supplies the IS lookup service that locateService queries, set through setLookupLocator.
	 */
	private ServiceLocator<ISLookUpService> lookupLocator;

	private DownloadDBUtils downloadDBUtils;

	/**
	 * Returns the IS profile id of the provider's local download service, matched by service URL
	 * prefix. When the provider is unknown or the lookup gives nothing or fails, the provider job is
	 * set to FAILED and null is returned.
	 */
	protected String locateService(final NodeToken token) {

		final String nodeName = getName();
		// The suffix is one-based: a name ending in "_1" reads entry 0 of the holder, and one
		// ending in "_3" reads entry 2.
		final int threadIndex = Integer.parseInt(nodeName.substring(nodeName.lastIndexOf("_") + 1)) - 1;

		final DownloadRequestListHolder jobListHolder = ((DownloadRequestListHolder) token.getProcess().getEnv().getTransientAttribute("DownloadRequest_Var"));

		final String providerId = jobListHolder.getProviderJob(threadIndex);

		final String[] providerDetails = downloadDBUtils.getProviderDetails(providerId);

		String providerServiceURL = "";
		// The URL is element 1 of getProviderDetails. An unknown provider has none, and no service
		// is looked up for it (an empty prefix would match every local download manager profile).
		if (providerDetails != null) {
			providerServiceURL = providerDetails[1];
		}
		// provider name for status reports, falling back to the id when the provider is unknown
		final String providerName = (providerDetails != null) ? providerDetails[2] : providerId;

		// Selects the identifiers of local download manager profiles whose RESOURCE_URI starts
		// with the provider URL. The URL is inserted as is, so a provider URL that is a prefix of
		// another provider's URL also matches that other provider's profile.
		final String query = "//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'LocalDownloadManagerServiceResourceType' and starts-with(.//RESOURCE_URI/@value,'" + providerServiceURL + "')]//RESOURCE_IDENTIFIER/@value/string()";

		try {
			// The lookup runs only for a known provider. An unknown one goes straight to the
			// FAILED branch with profileId null.
			final String profileId = (providerDetails != null) ? lookupLocator.getService().getResourceProfileByQuery(query) : null;

			if ((profileId == null) || profileId.isEmpty()) {
				_logger.error("\n\n!!! Unable to retrieve service profile from IS for " + providerId + " with service url :" + providerServiceURL + " !!! \n Download request will not be submitted to provider.\n\n");
				// Sets the download URL column to the empty string. The job id is parsed again
				// here, and only ISLookUpException is caught, so a bad id throws
				// NumberFormatException out of locateService.
				downloadDBUtils.updateProviderDetails(getJobId(token), providerId, "FAILED", "Unable to connect to provider :" + providerName + ". Either the provider is off-line or there is a network connection problem.", "");
				return null;
			}
			_logger.debug("Profile for " + providerId + " has been discovered. Profile id is :" + profileId);
			return profileId;
		} catch (ISLookUpException e) {
			_logger.error("\n\n!!! Exception raised while trying retrieve service profile in IS for " + providerId + " with service url :" + providerServiceURL + " !!! \n Download request will not be submitted to provider.\n\n", e);
			downloadDBUtils.updateProviderDetails(getJobId(token), providerId, "FAILED", "Unable to connect to local download service of provider :" + providerName + ". There was a problem when trying to retrieve the provider's profile.", "");
		}
		// Reached only after an ISLookUpException, when the provider job has already been marked
		// FAILED.
		return null;

	}

	@Override
	protected void prepareJob(final BlackboardJob job, final NodeToken token) {
		// Parsed outside the try, so a missing or non-numeric job id throws out of prepareJob
		// instead of setting an error on the job.
		final long jobId = getJobId(token);
		try {
			final DownloadRequestListHolder jobListHolder = ((DownloadRequestListHolder) token.getProcess().getEnv().getTransientAttribute("DownloadRequest_Var"));

			final String nodeName = getName();
			final int threadIndex = Integer.parseInt(nodeName.substring(nodeName.lastIndexOf("_") + 1)) - 1;

			final String providerId = jobListHolder.getProviderJob(threadIndex);

			_logger.debug("Preparing download job [" + jobId + "] for  " + providerId);

			// A null status, from no matching row or a failed query, makes equalsIgnoreCase below
			// throw NullPointerException, and the catch turns that into a job error.
			final String providerJobStatus = downloadDBUtils.getProviderJobStatus(jobId, providerId);

			if (providerJobStatus.equalsIgnoreCase("FAILED")) {
				_logger.debug("Download job [" + jobId + "] for  " + providerId + " has been marked as failed !!");

				// A FAILED status, such as the one locateService writes, sets no action on the
				// job, only the error.
				job.setError("Failed due to Policy or other type of exception");
			} else {
				_logger.debug("About to submitt download job [" + jobId + "] notification to  " + providerId);


				// The job id is stored as decimal text, so 42 becomes "42", next to the provider
				// id.
				job.getParameters().put("downloadJob", "" + jobId);
				job.getParameters().put("providerJob", providerId);

				job.setAction("START-LOCAL_DOWNLOADING");

			}
		} catch (Exception e) {
			_logger.error("Error starting download job " + jobId, e);
			// with an error the job is not posted and the node takes its "failed" arc
			job.setError("Error starting download job " + jobId + ": " + e);
		}

	}

	private long getJobId(final NodeToken token) {
		return Long.parseLong(token.getFullEnv().getAttribute("DownloadJobId_Var"));
	}

	@Override
	protected AbstractBlackboardWorkflowJobListener createJobListener(final Engine engine, final NodeToken token) {
		// Delegates to the listener of BlackboardJobNode without change.
		return super.createJobListener(engine, token);
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

	public DownloadDBUtils getDownloadDBUtils() {
		return downloadDBUtils;
	}

	public void setDownloadDBUtils(final DownloadDBUtils downloadDBUtils) {
		this.downloadDBUtils = downloadDBUtils;
	}


}

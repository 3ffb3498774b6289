/* Stand-in for the data providers' local download service: fetches the requests of a provider job. */
package eu.bratavex.stubs.download;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.common.rmi.BaseService;
import eu.bratavex.enabling.manager.msro.espas.wf.dm.DownloadDBUtils;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.stubs.BlackboardServer;

/**
 * Stand-in for a data provider's local download manager service
 * (LocalDownloadManagerServiceResourceType). Blackboard: START-LOCAL_DOWNLOADING {downloadJob,
 * providerJob} fetches the data of every request of the provider job (download.request; the
 * request id is a URL relative to the provider's URL, dataprovider.url, http or file:) into the
 * folder dir/&lt;downloadJob&gt;/&lt;providerJob&gt; and replies localRequestStatus COMPLETED and
 * localRequestDownloadUrl, the folder's URL. A request that cannot be fetched fails the job, its
 * localRequestStatus the request and why.
 */
public class LocalDownloadService implements BaseService, BlackboardServer.Performer {

	private static final Log log = LogFactory.getLog(LocalDownloadService.class);

	private DownloadDBUtils downloadDBUtils;

	private File dir;

	@Override
	public String identify() {
		return "local download service stand-in";
	}

	@Override
	public void perform(final BlackboardJob job) throws Exception {
		if (!"START-LOCAL_DOWNLOADING".equals(job.getAction())) throw new IllegalArgumentException("unknown action " + job.getAction());
		final Long jobId = Long.valueOf(job.getParameters().get("downloadJob"));
		final String provider = job.getParameters().get("providerJob");
		final String[] details = downloadDBUtils.getProviderDetails(provider);
		if (details == null) throw new IllegalArgumentException("unknown provider " + provider);
		final File target = new File(dir, jobId + "/" + provider);
		for (final String[] request : downloadDBUtils.getProviderJobs(jobId, provider)) {
			final URL data = new URL(new URL(details[1]), request[0]);
			try {
				FileUtils.copyURLToFile(data, new File(target, new File(data.getPath()).getName()), 10000, 60000);
			} catch (final IOException e) {
				job.getParameters().put("localRequestStatus", "cannot fetch " + data + ": " + e);
				throw e;
			}
			log.info("fetched " + data + " into " + target);
		}
		job.getParameters().put("localRequestStatus", "COMPLETED");
		job.getParameters().put("localRequestDownloadUrl", target.toURI().toString());
	}

	@Required
	public void setDownloadDBUtils(final DownloadDBUtils downloadDBUtils) {
		this.downloadDBUtils = downloadDBUtils;
	}

	@Required
	public void setDir(final File dir) {
		this.dir = dir;
	}
}

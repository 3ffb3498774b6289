/*
 * Reacts to download-request notifications by building and starting a download workflow sized to
 * the number of data providers assigned to the job. The profile is parsed to get the job id, and
 * the provider count is read from the database. The graph template is expanded with parallel
 * download threads, loaded into the engine through a temporary file and started as a new process.
 * Along the way the job status in the database is set to FAILED or RUNNING.
 */
package eu.bratavex.enabling.manager.msro.espas;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.Graph;
import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.enabling.actions.AbstractSubscriptionAction;
import eu.bratavex.enabling.manager.msro.espas.wf.dm.DownloadDBUtils;
import eu.bratavex.enabling.manager.msro.espas.wf.dm.UpdateProcess;
import eu.bratavex.espas.download.jaxb.RESOURCEPROFILE;
import eu.bratavex.workflow.GraphProcessRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

public class DownloadManagerNotificationHandler extends AbstractSubscriptionAction {
	
	private static final Log log = LogFactory.getLog(DownloadManagerNotificationHandler.class);
	
	/**
	 * Supplies the loader, graph repository, process factory and process start used in notified.
	 */
	private transient Engine engine;
	private GraphProcessRegistry processRegistry;
	private DownloadDBUtils downloadDBUtils;
	
	/**
	 * Required; holds the workflow graph text that UpdateProcess expands for each request.
	 */
	private Resource graphTemplate = null;
	
	@Override
	public void notified(final String subscrId, final String topic, final String rsId, final String profile) {
		log.info("Download notification: " + topic + "(" + this + ")");
		// Notifications whose topic lacks this action's prefix are ignored before any parsing or
		// database work.
		if (!topic.startsWith(getTopicPrefix())) {
			return; // check if the event is subscribed by the current action
		}
		
		log.info("Download notification matched, processing " + topic);
		Long downloadJobId = null;
		try {

			// Parse the resource profile
			RESOURCEPROFILE resourceprofile = getResourceProfile(profile);
			
			
			
			// The download job id keys every database read and update below.
			downloadJobId = resourceprofile.getBODY().getCONFIGURATION().getDOWNLOADID();
			
			// Retrieve the providers count from the db
			int providerCount = downloadDBUtils.getProviderJobsCount(downloadJobId);
			
			// Zero means no providers are assigned; -1 is the value the log message reads as a
			// database connection problem.
			if(providerCount <= 0) {
				log.error("Unable to retrieve providers assigned to job ["+downloadJobId+"]. Providers count is : "+providerCount + ". " + ((providerCount == -1) ? " Probably there is a db connection problem." : " There are no providers assigned to this request.")+" For additional details please increase the logging level for the eu.bratavex.enabling.manager.msro.espas.wf.dm logger");
				
				downloadDBUtils.updateJobDetails(downloadJobId, "FAILED", "Processing of download request has failed. This is probably raised because there are no data providers assigned to this request.");
				
				return; // No providers: no process is started
			}

			// Create the appropriate graph, using the actual number of providers
			UpdateProcess updateProcess = new UpdateProcess(graphTemplate);
			
			log.info("Num of providers assigned to : "+downloadJobId+" are :"+ (providerCount));

			// One fewer than the count is inserted; for example, 3 providers give 2 inserted
			// parallel download threads.
			updateProcess.insertParallelDownloadThreads(providerCount-1);
			
			String graphDescription = updateProcess.getUpdatedProcess();

			log.debug("final graph: " + graphDescription);
		
			// Write the graph to a temporary file and load it
			File tmpFile = File.createTempFile("wftfs", null);
			try (FileOutputStream graphOut = new FileOutputStream(tmpFile)) {
				IOUtils.copy(new StringReader(graphDescription), graphOut);
			}
			engine.getLoader().load(tmpFile);
			tmpFile.delete();

			// Fetch the latest version of the graph from the repository
			Graph graph = engine.getRepository().getLatestGraph("cswLDownloadGraph");
			if (graph == null) {
				throw new IllegalArgumentException("graph called cswLDownloadGraph doesn't exist");
			}

			final GraphProcess process = engine.getFactory().newProcess(graph);
			// Registered with the notifying resource id before the status check, so a canceled job
			// still leaves a registered but unstarted process.
			processRegistry.associateProcessWithResource(process, rsId);

			final Env env = process.getEnv();

			// The workflow gets the raw profile XML rather than the parsed object.
			env.setAttribute("resourceProfile", profile);
			
			// RUNNING is written only when the process is actually started; a CANCELED job keeps
			// its status.
			if(!downloadDBUtils.getJobStatus(downloadJobId).equalsIgnoreCase("CANCELED")) {
				engine.startProcess(process);
				downloadDBUtils.updateJobDetails(downloadJobId, "RUNNING", "Processing of download request has started. Associated providers will be contacted to process the specified request.");
			}
		}
		catch (JAXBException e) {
			// A profile that does not parse names no job, so this error is only logged.
			log.error("Error while unmarshalling profile ", e);
		} catch (IOException e) {
			log.error("Error while creating process graph ", e);
			// Marks the job FAILED because the graph could not be written or loaded.
			downloadDBUtils.updateJobDetails(downloadJobId, "FAILED", "Processing of download request has failed. The download workflow could not be created.");
		}

	}

	

	/**
	 * Builds a fresh JAXB context on every call and casts the unmarshalled root to
	 * RESOURCEPROFILE.
	 */
	private RESOURCEPROFILE getResourceProfile(String profile) throws JAXBException {
		JAXBContext jc = JAXBContext.newInstance(RESOURCEPROFILE.class);

		Unmarshaller unmarshaller = jc.createUnmarshaller();

		return (RESOURCEPROFILE) unmarshaller.unmarshal(new StringReader(profile));
	}
	
	
	public Engine getEngine() {
		return engine;
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	public GraphProcessRegistry getProcessRegistry() {
		return processRegistry;
	}

	public void setProcessRegistry(GraphProcessRegistry processRegistry) {
		this.processRegistry = processRegistry;
	}

	public DownloadDBUtils getDownloadDBUtils() {
		return downloadDBUtils;
	}

	public void setDownloadDBUtils(DownloadDBUtils downloadDBUtils) {
		this.downloadDBUtils = downloadDBUtils;
	}

	public Resource getGraphTemplate() {
		return graphTemplate;
	}
	@Required
	public void setGraphTemplate(Resource graphTemplate) {
		this.graphTemplate = graphTemplate;
	}


}

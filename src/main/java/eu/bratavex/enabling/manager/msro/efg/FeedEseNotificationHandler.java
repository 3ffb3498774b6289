/*
 * Prepares a launched workflow by finding the data sink that pairs with the notified mdstore: it
 * generates the data source descriptor for the resource id, asks the lookup service for the sink
 * declared with metadata format ese next to that source, and stores both values on the process
 * environment.
 */
package eu.bratavex.enabling.manager.msro.efg;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.data.information.MDStoreDataSinkSourceDescriptorGenerator;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.manager.msro.AbstractWorkflowLauncherNotificationHandler;
import eu.bratavex.enabling.tools.ServiceLocator;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedEseNotificationHandler extends AbstractWorkflowLauncherNotificationHandler {

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(FeedEseNotificationHandler.class);

	@Resource(name = "lookupLocator")
	private ServiceLocator<ISLookUpService> lookupLocator;

	@Resource
	private MDStoreDataSinkSourceDescriptorGenerator sourceDescriptionGenerator;

	@Override
	protected void prepareProcess(GraphProcess process, Env env, String rsId, String profile) {

		log.fatal("updating-OAI");

		try {

			String dataSource = sourceDescriptionGenerator.generateDataSourceDescriptor(rsId);
			// Matches a DATA_SINK whose parent has a SINK_METADATA_FORMAT named ese and a
			// DATA_SOURCE descendant equal to the generated descriptor; the tab characters are
			// part of the query text.
			String xquery = "" + "//DATA_SINK[" + "\t../SINK_METADATA_FORMAT/@name='ese' and " + "\t..//DATA_SOURCE = '" + dataSource + "'" + "]/text()";
			String dataSink = lookupLocator.getService().getResourceProfileByQuery(xquery);
			env.setAttribute("dataSource", dataSource);
			env.setAttribute("dataSink", dataSink);
		} catch (Exception e) {
			// Both attributes are set only after the lookup succeeds: a failure starts no process.
			throw new IllegalStateException("error starting Update-OAI workflow", e);
		}

	}
}

/*
 * Prepares a launched workflow process by storing, as its dataSource attribute, the data source
 * descriptor generated for the notified resource id.
 */
package eu.bratavex.enabling.manager.msro.efg;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.data.information.MDStoreDataSinkSourceDescriptorGenerator;
import eu.bratavex.enabling.manager.msro.AbstractWorkflowLauncherNotificationHandler;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditEFGNotificationHandler extends AbstractWorkflowLauncherNotificationHandler {

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(EditEFGNotificationHandler.class);

	@Resource
	private MDStoreDataSinkSourceDescriptorGenerator sourceDescriptionGenerator;

	@Override
	public void prepareProcess(GraphProcess process, Env env, String rsId, String profile) {
		// The id is logged on each notification before the descriptor is generated, so it appears
		// in the log even if generation fails.
		log.info("MDSTORE ID NOTIFIED:" + rsId);
		env.setAttribute("dataSource", sourceDescriptionGenerator.generateDataSourceDescriptor(rsId));
	}
}

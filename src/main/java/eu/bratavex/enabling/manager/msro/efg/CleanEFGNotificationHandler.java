/*
 * Prepares a launched workflow process by storing, as its dataSource attribute, the data source
 * descriptor generated for the notified resource id; the process and profile arguments are not
 * used.
 */
package eu.bratavex.enabling.manager.msro.efg;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.data.information.MDStoreDataSinkSourceDescriptorGenerator;
import eu.bratavex.enabling.manager.msro.AbstractWorkflowLauncherNotificationHandler;

import javax.annotation.Resource;

public class CleanEFGNotificationHandler extends AbstractWorkflowLauncherNotificationHandler {

	@Resource
	private MDStoreDataSinkSourceDescriptorGenerator sourceDescriptionGenerator;

	@Override
	protected void prepareProcess(GraphProcess process, Env env, String rsId, String profile) {
		env.setAttribute("dataSource", sourceDescriptionGenerator.generateDataSourceDescriptor(rsId));
	}
}

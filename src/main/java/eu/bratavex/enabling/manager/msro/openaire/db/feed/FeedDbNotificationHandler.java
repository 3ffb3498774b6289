/*
 * A notification handler that launches a workflow and seeds its environment with a data source
 * descriptor for the result set named in the notification. prepareProcess passes rsId to the
 * MDStore descriptor generator and stores the result under dataSource, the same attribute the
 * query node writes and the repository lookup node reads.
 */
package eu.bratavex.enabling.manager.msro.openaire.db.feed;

import com.googlecode.sarasvati.GraphProcess;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.data.information.MDStoreDataSinkSourceDescriptorGenerator;
import eu.bratavex.enabling.actions.SubscriptionAction;
import eu.bratavex.enabling.manager.msro.AbstractWorkflowLauncherNotificationHandler;

import javax.annotation.Resource;

/**
 * This class is used to build the environment for the feeding of the OpenAIRE database
 */
public class FeedDbNotificationHandler extends AbstractWorkflowLauncherNotificationHandler implements SubscriptionAction {

	@Resource
	private MDStoreDataSinkSourceDescriptorGenerator sourceDescriptionGenerator;

	protected void prepareProcess(final GraphProcess process, Env env, final String rsId, final String profile) {
		env.setAttribute("dataSource", sourceDescriptionGenerator.generateDataSourceDescriptor(rsId));
	}

	public MDStoreDataSinkSourceDescriptorGenerator getSourceDescriptionGenerator() {
		return sourceDescriptionGenerator;
	}

	public void setSourceDescriptionGenerator(MDStoreDataSinkSourceDescriptorGenerator sourceDescriptionGenerator) {
		this.sourceDescriptionGenerator = sourceDescriptionGenerator;
	}

}

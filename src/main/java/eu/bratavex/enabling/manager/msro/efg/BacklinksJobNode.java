/*
 * Prepares a blackboard job that asks an MDStore service to run an in-place fixup on one mdstore.
 * locateService picks the service by querying the lookup for an MDStore service profile
 * identifier, and prepareJob turns the dsForBackLinks data source attribute into the mdstore id,
 * sets the action, and attaches a new progress provider whose key travels with the job.
 */
package eu.bratavex.enabling.manager.msro.efg;

import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.inspector.msro.progress.SharedContextProgressProvider;
import eu.bratavex.enabling.inspector.msro.progress.SharedContextProgressProviderFactory;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.manager.msro.wf.SinkSourceParser;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.tools.blackboard.BlackboardJob;
import eu.bratavex.workflow.BlackboardJobNode;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Required;

public class BacklinksJobNode extends BlackboardJobNode {

	@Resource
	private SinkSourceParser sinkSource;
	private ServiceLocator<ISLookUpService> lookupLocator;

	@Resource
	private SharedContextProgressProviderFactory progressProviderFactory;

	@Override
	protected String locateService(NodeToken token) {
		try {
			return lookupLocator.getService().getResourceProfileByQuery(
					"//RESOURCE_PROFILE[.//RESOURCE_TYPE/@value = 'MDStoreServiceResourceType']//RESOURCE_IDENTIFIER/@value/string()");
		} catch (ISLookUpException e) {
			// A lookup failure yields null rather than an exception, leaving a missing service to
			// be handled by the caller.
			return null;
		}
	}

	@Override
	protected void prepareJob(BlackboardJob job, NodeToken token) {

		// Read from the full environment, so the value can come from the process rather than from
		// this node alone.
		final String dataSource = token.getFullEnv().getAttribute("dsForBackLinks");

		final String mdId = sinkSource.getId(dataSource);

		super.prepareJob(job, token);

		job.setAction("INPLACE_FIXUP");

		// A fresh provider is made for each job; its key goes into the progressKey parameter so
		// both sides name the same provider.
		SharedContextProgressProvider pp = progressProviderFactory.newInstance();
		setProgressProvider(pp);

		job.getParameters().put("id", mdId);
		job.getParameters().put("progressKey", pp.getKey());

	}

	/**
	 * @return the sinkSource
	 */
	public SinkSourceParser getSinkSource() {
		return sinkSource;
	}

	/**
	 * @param sinkSource
	 *            the sinkSource to set
	 */
	public void setSinkSource(SinkSourceParser sinkSource) {
		this.sinkSource = sinkSource;
	}

	/**
	 * @return the lookupLocator
	 */
	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	/**
	 * @param lookupLocator
	 *            the lookupLocator to set
	 */
	@Required
	public void setLookupLocator(ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}

}

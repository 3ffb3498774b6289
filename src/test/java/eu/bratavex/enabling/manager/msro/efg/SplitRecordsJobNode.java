package eu.bratavex.enabling.manager.msro.efg;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.mdstore.IMDStoreService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

/**
 * Test node in place of the one that splits the ESE records: the records of the store mdId as the
 * transient splittedEseEpr.
 */
public class SplitRecordsJobNode extends AbstractJobNode {

	private ServiceLocator<IMDStoreService> mdStoreServiceLocator;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		token.getEnv().setTransientAttribute("splittedEseEpr", mdStoreServiceLocator.getService().deliverMDRecords(token.getFullEnv().getAttribute("mdId")));
		super.execute(engine, token);
	}

	public void setMdStoreServiceLocator(final ServiceLocator<IMDStoreService> mdStoreServiceLocator) {
		this.mdStoreServiceLocator = mdStoreServiceLocator;
	}
}

/*
 * Base verify node whose rule passes when the subclass's XQuery, run on the lookup service,
 * returns no items. Any exception is logged and counts as a failed rule.
 */
package eu.bratavex.enabling.ui.server.workflow.rules.controls;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.enabling.ui.server.workflow.nodes.AbstractVerifyNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractXQueryExecutingVerifyNode extends AbstractVerifyNode {

	@Resource(name="lookupLocator")
	private ServiceLocator<ISLookUpService> isLookUpLocator;
	
	/**
	 * This logger is named after TestIndexManager, so messages from every subclass appear under
	 * that category.
	 */
	private final static Log log = LogFactory.getLog(TestIndexManager.class);
	
	@Override
	public boolean verifyRule()   {
		try {
			return isLookUpLocator.getService().quickSearchProfile(getXQuery()).isEmpty();
		} catch (Exception e) {
			log.error("Error verifying rule", e);
		}
		return false;
	}

	/**
	 * Package-private, so subclasses must live in this package; the query should return only the
	 * offending items.
	 */
	abstract String getXQuery();

}

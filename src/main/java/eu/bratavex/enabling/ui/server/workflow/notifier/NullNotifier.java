/*
 * Notifier that only writes info log lines for blocked and corrected rules and contacts nothing
 * else; neither method throws despite the declared exception.
 */
package eu.bratavex.enabling.ui.server.workflow.notifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NullNotifier implements Notifier {

	private static final Log log = LogFactory.getLog(NullNotifier.class);
	
	public void informRuleBlocked(String ruleId) throws Exception {
		log.info("*** RULE "+ruleId+" BLOCKED ***");
		
	}

	public void informRuleCorrected(String ruleId, String action)
			throws Exception {
		log.info("*** RULE "+ruleId+" CORRECTED WITH ACTION "+action+" ***");
		
	}

}

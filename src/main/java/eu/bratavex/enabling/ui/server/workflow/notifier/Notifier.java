/*
 * Callbacks that report a rule either waiting for a manual choice of action or corrected with a
 * given action; both may throw.
 */
package eu.bratavex.enabling.ui.server.workflow.notifier;

public interface Notifier {

	public abstract void informRuleBlocked(String ruleId) throws Exception;

	public abstract void informRuleCorrected(String ruleId, String action)
			throws Exception;
}

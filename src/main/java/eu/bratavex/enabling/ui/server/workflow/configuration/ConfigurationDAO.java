/*
 * Storage contract for rule configurations: one is read by its rule id, and a whole configuration
 * object is written at a time.
 */
package eu.bratavex.enabling.ui.server.workflow.configuration;

public interface ConfigurationDAO {

	public abstract void init();

	public abstract RuleConfiguration getConfig(String ruleId);
	public abstract void addOrUpdateConfig(RuleConfiguration config);
}

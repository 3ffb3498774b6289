/*
 * Keeps rule configurations in a plain hash map keyed by rule id, so they last only as long as
 * this object; init does nothing.
 */
package eu.bratavex.enabling.ui.server.workflow.configuration;

import java.util.HashMap;
import java.util.Map;

public class MemoryConfigurationDAO implements ConfigurationDAO {

	private Map<String, RuleConfiguration> db = new HashMap<String, RuleConfiguration>();
	
	public MemoryConfigurationDAO() {
		init();
	}

	public RuleConfiguration getConfig(String ruleId) {
		// Returns null for a rule id that was never stored.
		return db.get(ruleId);
		
	}

	public void addOrUpdateConfig(RuleConfiguration config) {
		// A configuration whose rule id is already present replaces the stored one.
		db.put(config.getRuleId(), config);
		
	}

	public void init() {
	}

}

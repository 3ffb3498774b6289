/*
 * Schedules every injected rule at startup from its stored configuration and builds the
 * per-category listings the UI shows. init reads each rule's configuration from the
 * ConfigurationDAO and hands it to the RuleScheduler. listRulesAsGwtInfo joins a rule's live state
 * (status, current node, corrective actions) with its stored configuration, or with the rule's
 * default configuration when none is stored. The setters must have run before init or any lookup,
 * since the rules list is iterated without a null check.
 */
package eu.bratavex.enabling.ui.server.workflow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

import eu.bratavex.enabling.ui.common.beans.ManagerRuleInfo;
import eu.bratavex.enabling.ui.server.workflow.configuration.ConfigurationDAO;
import eu.bratavex.enabling.ui.server.workflow.configuration.RuleConfiguration;
import eu.bratavex.enabling.ui.server.workflow.scheduler.RuleScheduler;

/**
 * The rules, grouped in categories, with their configurations, their scheduling and the tokens
 * of the runs waiting for a corrective action.
 */
public class RulesManager {

	private static final Log log = LogFactory.getLog(RulesManager.class);

	private List<Rule> rules;
	private ConfigurationDAO configDatabase;
	private RuleScheduler scheduler;
	private NodeTokensRegistry tokenRegistry;

	/** Schedules every rule as its stored configuration says. */
	public void init() {
		// A failure for one rule is caught and logged with its message only, so the remaining
		// rules still get scheduled; the stored configuration goes to the scheduler as returned,
		// with no default put in its place.
		for (Rule rule : rules) {
			try {
				scheduler.updateRuleJob(rule, configDatabase.getConfig(rule.getId()));
			} catch (Exception e) {
				log.error("Rule " + rule.getId() + " not scheduled: " + e.getMessage());
			}
		}
	}

	/** @return the rule, null if unknown */
	public Rule getRule(final String ruleId) {
		// Linear scan in list order, and the first rule whose id equals ruleId wins; equals is
		// called on the rule's id, so a null ruleId matches nothing.
		for (Rule rule : rules) {
			if (rule.getId().equals(ruleId)) return rule;
		}
		return null;
	}

	public List<String> listCategories() {
		final List<String> res = new ArrayList<String>();
		// Each category appears once, in the order of its first rule; for rules in categories A,
		// B, A the result is [A, B].
		for (Rule rule : rules) {
			if (!res.contains(rule.getCategory())) res.add(rule.getCategory());
		}
		return res;
	}

	public List<ManagerRuleInfo> listRulesAsGwtInfo(final String category) {
		final List<ManagerRuleInfo> res = new ArrayList<ManagerRuleInfo>();
		for (Rule rule : rules) {
			if (!rule.getCategory().equals(category)) continue;
			// A rule with no stored configuration is listed with its default one: manual
			// correction, the first corrective action, no scheduling, no notices.
			RuleConfiguration config = configDatabase.getConfig(rule.getId());
			if (config == null) config = rule.getDefaultConfiguration();
			final ManagerRuleInfo info = new ManagerRuleInfo();
			info.setId(rule.getId());
			info.setDescription(rule.getDescription());
			info.setProcessStatus(rule.getStatus());
			info.setCurrentNode(rule.getCurrentNode());
			// The notification flag is a Boolean that may be null, and null counts as false here.
			info.setNotificationMode(Boolean.TRUE.equals(config.getNotification()));
			info.setSchedulingEnabled(config.isSchedulingEnabled());
			info.setScheduling(config.getScheduling());
			info.setAutomatic(config.isAuto());
			info.setDefaultCorrectiveAction(config.getDefaultAction());
			info.setCorrectiveActions(rule.getCorrectiveActions());
			res.add(info);
		}
		return res;
	}

	@Required
	public void setRules(final List<Rule> rules) {
		this.rules = rules;
	}

	public ConfigurationDAO getConfigDatabase() {
		return configDatabase;
	}

	@Required
	public void setConfigDatabase(final ConfigurationDAO configDatabase) {
		this.configDatabase = configDatabase;
	}

	public RuleScheduler getScheduler() {
		return scheduler;
	}

	@Required
	public void setScheduler(final RuleScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public NodeTokensRegistry getTokenRegistry() {
		return tokenRegistry;
	}

	@Required
	public void setTokenRegistry(final NodeTokensRegistry tokenRegistry) {
		this.tokenRegistry = tokenRegistry;
	}
}

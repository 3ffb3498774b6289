/*
 * Mutable bean holding one rule's workflow settings: its id, whether correction runs
 * automatically, the default action, a scheduling flag and text, and a notification flag. Both
 * configuration stores key it by its rule id.
 */
package eu.bratavex.enabling.ui.server.workflow.configuration;

public class RuleConfiguration {
	/**
	 * Key under which both configuration stores save and look up this object.
	 */
	private String ruleId;
	private boolean auto;
	private String defaultAction;
	private boolean schedulingEnabled;
	private String scheduling;
	/**
	 * Boxed Boolean, so unlike the other flags it can be null when it is never set.
	 */
	private Boolean notification;
	public static final long SCHEDULE_NEVER = 0;

	/**
	 * Leaves every field at its default: null for the strings and notification, false for the two
	 * primitive flags.
	 */
	public RuleConfiguration() {
		super();
	}

	public RuleConfiguration(String ruleId, boolean auto,
			String defaultAction, boolean schedulingEnabled, String scheduling,
			Boolean notification) {
		super();
		this.ruleId = ruleId;
		this.auto = auto;
		this.defaultAction = defaultAction;
		this.schedulingEnabled = schedulingEnabled;
		this.scheduling = scheduling;
		this.notification = notification;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public String getDefaultAction() {
		return defaultAction;
	}

	public void setDefaultAction(String defaultAction) {
		this.defaultAction = defaultAction;
	}

	public boolean isSchedulingEnabled() {
		return schedulingEnabled;
	}

	public void setSchedulingEnabled(boolean schedulingEnabled) {
		this.schedulingEnabled = schedulingEnabled;
	}

	public String getScheduling() {
		return scheduling;
	}

	public void setScheduling(String scheduling) {
		this.scheduling = scheduling;
	}

	public Boolean getNotification() {
		return notification;
	}

	public void setNotification(Boolean notification) {
		this.notification = notification;
	}

	/**
	 * Static accessor that returns the constant above.
	 */
	public static long getSCHEDULE_NEVER() {
		return SCHEDULE_NEVER;
	}

}

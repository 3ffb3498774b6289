/*
 * Carries one manager rule between server and GWT client as a plain serializable bean: its
 * identity and description, the status and current node of its process, a scheduling flag and
 * expression, notification and automatic modes, and its corrective actions. Fields hold only what
 * the setters put in; nothing is checked or derived.
 */
package eu.bratavex.enabling.ui.common.beans;

import java.util.List;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A rule of the manager with its configuration; each corrective action reads "<action>|<label>".
 */
public class ManagerRuleInfo implements IsSerializable {

	private String id;
	private String description;
	private String processStatus;
	private String currentNode;
	private boolean schedulingEnabled;
	private String scheduling;
	/**
	 * Boxed, so it can be null as well as true or false; callers that unbox it must handle null.
	 */
	private Boolean notificationMode;
	private boolean automatic;
	private String defaultCorrectiveAction;
	private List<String> correctiveActions;

	/**
	 * GWT RPC builds the bean through this no-argument constructor before filling its fields.
	 */
	public ManagerRuleInfo() {}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(final String processStatus) {
		this.processStatus = processStatus;
	}

	public String getCurrentNode() {
		return currentNode;
	}

	public void setCurrentNode(final String currentNode) {
		this.currentNode = currentNode;
	}

	public boolean isSchedulingEnabled() {
		return schedulingEnabled;
	}

	public void setSchedulingEnabled(final boolean schedulingEnabled) {
		this.schedulingEnabled = schedulingEnabled;
	}

	public String getScheduling() {
		return scheduling;
	}

	public void setScheduling(final String scheduling) {
		this.scheduling = scheduling;
	}

	public Boolean getNotificationMode() {
		return notificationMode;
	}

	public void setNotificationMode(final Boolean notificationMode) {
		this.notificationMode = notificationMode;
	}

	/**
	 * Named getAutomatic, unlike isSchedulingEnabled; renaming it changes every caller.
	 */
	public boolean getAutomatic() {
		return automatic;
	}

	public void setAutomatic(final boolean automatic) {
		this.automatic = automatic;
	}

	public String getDefaultCorrectiveAction() {
		return defaultCorrectiveAction;
	}

	public void setDefaultCorrectiveAction(final String defaultCorrectiveAction) {
		this.defaultCorrectiveAction = defaultCorrectiveAction;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller change this rule.
	 */
	public List<String> getCorrectiveActions() {
		return correctiveActions;
	}

	public void setCorrectiveActions(final List<String> correctiveActions) {
		this.correctiveActions = correctiveActions;
	}

}

/*
 * Carries one blackboard message from a service profile as plain strings: the profile it sits in,
 * the message id, resource type, action, date, status and error. It implements IsSerializable and
 * has a no-argument constructor so GWT RPC can rebuild it. All fields start null and are filled
 * through setters.
 */
package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One blackboard message found in a service profile.
 */
public class BlackBoardInfo implements IsSerializable {

	private String profId;
	private String messageId;
	private String resourceType;
	private String action;
	private String date;
	/**
	 * A String rather than BlackboardJob.ActionStatus, so any status text is carried as it is.
	 */
	private String actionStatus;
	private String error;

	public BlackBoardInfo() {}

	public String getProfId() {
		return profId;
	}

	public void setProfId(final String profId) {
		this.profId = profId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(final String resourceType) {
		this.resourceType = resourceType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public String getDate() {
		return date;
	}

	public void setDate(final String date) {
		this.date = date;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(final String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getError() {
		return error;
	}

	public void setError(final String error) {
		this.error = error;
	}

}

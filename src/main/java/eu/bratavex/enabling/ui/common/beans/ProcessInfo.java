/*
 * Holds one orchestration process row for the client: its id, status, completion status, last
 * activity and workflow name, all strings set and read unchanged over GWT RPC.
 */
package eu.bratavex.enabling.ui.common.beans;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An orchestration process as listed by the manager.
 */
public class ProcessInfo implements IsSerializable {

	private String processId;
	/**
	 * Status and completion status are kept apart; both are free text with no checked values.
	 */
	private String status;
	private String completionStatus;
	private String lastActivity;
	private String workflowName;

	/**
	 * Needed by GWT RPC, which creates the bean empty and then sets its fields.
	 */
	public ProcessInfo() {}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(final String processId) {
		this.processId = processId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public String getCompletionStatus() {
		return completionStatus;
	}

	public void setCompletionStatus(final String completionStatus) {
		this.completionStatus = completionStatus;
	}

	public String getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(final String lastActivity) {
		this.lastActivity = lastActivity;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(final String workflowName) {
		this.workflowName = workflowName;
	}

}

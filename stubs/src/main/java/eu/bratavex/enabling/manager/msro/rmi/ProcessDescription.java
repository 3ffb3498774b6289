/* Stand-in for the API of the manager service (served by no registry): a process as it describes it. */
package eu.bratavex.enabling.manager.msro.rmi;

/**
 * Stand-in for the manager service's API (not served by any registry): one workflow process.
 */
public class ProcessDescription {

	public enum ProcessStatus {
		RUNNING, COMPLETED
	}

	public enum CompletionStatus {
		UNKNOWN, SUCCESS, FAILURE
	}

	private String processId;

	private String lastActivity;

	private ProcessStatus status;

	private String workflowName;

	private CompletionStatus completionStatus;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(final String processId) {
		this.processId = processId;
	}

	public String getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(final String lastActivity) {
		this.lastActivity = lastActivity;
	}

	public ProcessStatus getStatus() {
		return status;
	}

	public void setStatus(final ProcessStatus status) {
		this.status = status;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(final String workflowName) {
		this.workflowName = workflowName;
	}

	public CompletionStatus getCompletionStatus() {
		return completionStatus;
	}

	public void setCompletionStatus(final CompletionStatus completionStatus) {
		this.completionStatus = completionStatus;
	}
}

package oracle.iam.platform.kernel.vo;

import java.io.Serializable;
import java.util.ArrayList;

import oracle.iam.platform.kernel.OrchestrationEngine.ProcessStatus;

/**
 * What an orchestration gives its caller: the process id, the action result, the status, and for a
 * bulk orchestration its failed processes.
 */
public class OrchestrationResult implements Serializable {

	/**
	 * Null until set, since it is a Long rather than a long.
	 */
	private Long processId;

	private Object result;

	/**
	 * Null unless set, as for an orchestration that is not bulk.
	 */
	private ArrayList<Long> failedProcesses;

	/**
	 * Null until set.
	 */
	private ProcessStatus processStatus;

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public ArrayList<Long> getFailedProcesses() {
		return failedProcesses;
	}

	public void setFailedProcesses(ArrayList<Long> failedProcesses) {
		this.failedProcesses = failedProcesses;
	}

	public ProcessStatus getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(ProcessStatus processStatus) {
		this.processStatus = processStatus;
	}
}

package oracle.iam.platform.kernel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The class encapsulating the various states of an orchestration process
 */
public class ProcessState implements Serializable {
	/**
	 * Overall status of the process.
	 */

	private OrchestrationEngine.ProcessStatus status;

	/**
	 * Token identifying the parent process ID
	 */

	private long parentProcessId;

	/**
	 * Current stage of the process
	 */
	private Stage stage;

	/**
	 * The change type of the process
	 */
	private ChangeType changeType;

	/**
	 * Retry count of the process.
	 */
	private int retryCount;

	/**
	 * Stays null until setChildren is called; callers of getChildren must allow for null.
	 */
	private long[] childIds;

	/**
	 * The list of failed processes in a bulk orchestration.
	 */
	private ArrayList<Long> failedProcesses;

	/**
	 * Set only through the constructor; no setter exists.
	 */
	private long dependentProcessId;

	/**
	 * Stage and status arrive as strings; valueOf throws IllegalArgumentException for a status
	 * name not in ProcessStatus, so a bad stored value fails construction.
	 */
	public ProcessState(long parentProcessId, String stage, String status, int retryCount, ChangeType changeType,
			long dependentProcId) {
		this.parentProcessId = parentProcessId;
		this.stage = Stage.getStage(stage);
		this.changeType = changeType;
		this.retryCount = retryCount;
		this.status = OrchestrationEngine.ProcessStatus.valueOf(status);
		this.dependentProcessId=dependentProcId;
	}

	/**
	 * @return the status
	 */
	public OrchestrationEngine.ProcessStatus getProcessStatus() {
		return status;
	}

	/**
	 * @return the parentProcessId
	 */
	public long getParentProcessId() {
		return parentProcessId;
	}

	/**
	 * @return the stage
	 */
	public Stage getStage() {
		return stage;
	}

	/**
	 * @return the changeType
	 */
	public ChangeType getChangeType() {
		return changeType;
	}

	/**
	 * @return the retryCount
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Stores the given array itself, so later changes by the caller show through getChildren.
	 */
	public void setChildren(long[] childIds) {
		this.childIds = childIds;
	}

	public long[] getChildren() {
		return childIds;
	}

	/**
	 * Stores the list reference as given; null is kept as null.
	 */
	public void setFailedProcesses(ArrayList<Long> failedProcesses) {
		this.failedProcesses = failedProcesses;
	}

	public ArrayList<Long> getFailedProcesses() {
		return failedProcesses;
	}

	public long getDependentProcessId() {
		return dependentProcessId;
	}
}

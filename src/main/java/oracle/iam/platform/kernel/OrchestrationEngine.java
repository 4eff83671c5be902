package oracle.iam.platform.kernel;

import java.io.Serializable;
import java.util.List;

import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.EventResult;
import oracle.iam.platform.kernel.vo.EventWarnings;
import oracle.iam.platform.kernel.vo.FailedEventResult;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationResult;
import oracle.iam.platform.kernel.vo.OrchestrationStep;

/**
 * Contract for running orchestrations now, after another process or from a start stage, and for
 * tracking, cancelling and feeding results back into a process identified by its process id.
 */
public interface OrchestrationEngine {

	// Get the preview steps for an orchestration without actually orchestrating the change
	List<OrchestrationStep> getPreviewSteps(AbstractGenericOrchestration orch);

	// Get the current status of the orchestration
	List<OrchestrationStep> getStatus(long processId);

	// Cancel a process
	void cancel(long processId, boolean compensate, boolean cascade) throws CannotCancelException;
	
	/**
	 * Declared to throw NothingIsFailedAndPendingException, so callers must expect a process with
	 * no failed, pending event to be rejected.
	 */
	void cancelPendingFailedEvent(long processId) throws NothingIsFailedAndPendingException;
	
	// Handle failed pending orchestrations
	void handleFailed(long processId, FailedEventResult result) throws ProcessNotInFailedStageException, FailedEventResultIsNullException;

	// Report event results, either synchronously or asynchronously
	void setEventResult(long processId, long eventId, EventResult result) throws ProcessNotInPrePostStageException;

	/**
	 * Overload for reporting an event that failed; like the result overload, it is declared to
	 * throw when the process is not in a pre or post stage.
	 */
	void setEventResult(long processId, long eventId, EventFailedException exception)
			throws ProcessNotInPrePostStageException;

	/**
	 * Only valid while the process is in the action stage; otherwise
	 * ProcessNotInActionStageException is declared.
	 */
	void setActionResult(long processId, long eventId, Serializable result) throws ProcessNotInActionStageException;

	void setFailedEventResult(long processId, long failedEventId, FailedEventResult result)
			throws ProcessNotInFailedStageException;

	// Validation of an orchestration
	void validate(Orchestration orch) throws ValidationException, ValidationFailedException;

	// Run now
	OrchestrationResult orchestrate(AbstractGenericOrchestration orch) throws PreviewFailedException,
			ValidationFailedException, AsyncEventException, OrchestrationException;

	// Run after the process that this one depends upon
	OrchestrationResult orchestrate(AbstractGenericOrchestration orch, long currentOrchID)
			throws PreviewFailedException, ValidationFailedException, AsyncEventException, OrchestrationException;

	/**
	 * Variants taking a start stage may also throw InvalidStageException for a stage the engine
	 * does not accept.
	 */
	OrchestrationResult orchestrate(AbstractGenericOrchestration orch, Stage startStage)
			throws PreviewFailedException, ValidationFailedException, AsyncEventException, OrchestrationException,
			InvalidStageException;

	OrchestrationResult orchestrate(AbstractGenericOrchestration orch, Stage startStage, long currentOrchID)
			throws PreviewFailedException, ValidationFailedException, AsyncEventException, OrchestrationException,
			InvalidStageException;

	/**
	 * The boolean form, when true, first stores the caller's current context with the orchestration.
	 */
	OrchestrationResult orchestrate(AbstractGenericOrchestration orch, Stage startStage, boolean contextUpdated)
			throws PreviewFailedException, ValidationFailedException, AsyncEventException, OrchestrationException,
			InvalidStageException;

	Throwable getFailureReason(long processId);

	ProcessState getProcessState(long processId);

	Object getActionResult(long processId);
	
	AbstractGenericOrchestration getOrchestration(long processId);
	
	/**
	 * Declares NullPointerException as well as ProcessNotFoundException, so a missing
	 * orchestration or an unknown process id are both caller-visible failures.
	 */
	void updateOrchestration(long processId, AbstractGenericOrchestration orch) throws NullPointerException, ProcessNotFoundException;

	public OrchestrationResult start(long processId);

	public List<EventWarnings> getWarnings(long processId);

	boolean isProcessCleanedUp(long processId);

	 /**
	 * Populates an existing process with the orchestration target users.
	 *
	 * @param processId
	 * @param usr - List of target users names
	 */
   void populateOrchTargetUsers(long processId, String[] usr);

	// Cumulative status of an orchestration process
	public enum ProcessStatus {
		WAITING,
		ABANDONED,
		COMPLETED,
		MANUAL_COMPLETED,
		ACTIVE,
		FAILED,
		CANCELLED,
		PENDING_CANCELLED,
		PENDING_CANCELLED_WITH_COMPENSATION,
		CANCELLED_WITH_COMPENSATION,
		COMPENSATED,
		RESTARTED
	}

	// Status of a single event within a process
	public enum EventStatus {
		NOTSTARTED, // Not started yet
		PENDING,
		COMPLETED,
		MANUAL_COMPLETED,
		CANCELLED,
		PENDING_CANCELLED,
		COMPENSATED,
		FAILED
	}
}

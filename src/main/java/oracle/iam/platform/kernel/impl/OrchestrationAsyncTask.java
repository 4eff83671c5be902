/*
 * Each constructor stores one engine call as the task's work, and run() performs it inside the
 * process's stored context. run() reads the process through the orchestration DAO, loads its
 * context value, and sets this process id as the current orchestration id before the work starts.
 * Anything the work throws is logged and not rethrown.
 */
package oracle.iam.platform.kernel.impl;

import java.io.Serializable;
import java.util.logging.Level;

import oracle.iam.platform.context.ContextAwareNumber;
import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.kernel.ChangeType;
import oracle.iam.platform.kernel.dao.OrchProcess;
import oracle.iam.platform.kernel.vo.EventResult;
import oracle.iam.platform.kernel.vo.FailedEventResult;

/**
 * A step of a process that runs on the async service: each form resumes the process through the
 * engine's matching entry, under the stored context of the process with its id as the current
 * orchestration id, as a synchronous process runs.
 */
public class OrchestrationAsyncTask implements Runnable {

	/**
	 * Each task builds its own engine, and every work lambda below calls this instance.
	 */
	private final OrchestrationEngineImpl engine = new OrchestrationEngineImpl();

	private final long processId;

	/**
	 * Chosen once by the constructor, and called only from run() after the context is in place.
	 */
	private final Runnable work;

	/**
	 * Runs the events of the process.
	 */
	public OrchestrationAsyncTask(long processId) {
		this.processId = processId;
		work = () -> engine.resumeProcess(processId, false);
	}

	OrchestrationAsyncTask(long processId, boolean triggerPostprocess) {
		this.processId = processId;
		work = () -> engine.resumeProcess(processId, false, triggerPostprocess);
	}

	OrchestrationAsyncTask(long processId, ChangeType changeType) {
		this.processId = processId;
		work = () -> engine.resumeProcess(processId, false, changeType);
	}

	OrchestrationAsyncTask(long processId, long eventId, EventResult result) {
		this.processId = processId;
		work = () -> engine.resumeProcess(processId, result, false);
	}

	OrchestrationAsyncTask(long processId, long eventId, boolean eventFailed) {
		this.processId = processId;
		// This form does not resume the process: it fails the given event through process data
		// built on this task's engine.
		work = () -> new OrchProcessData(engine, processId, false).fail(eventId);
	}

	OrchestrationAsyncTask(long processId, Serializable actionResult) {
		this.processId = processId;
		work = () -> engine.resumeProcess(processId, actionResult);
	}

	OrchestrationAsyncTask(long processId, FailedEventResult result, boolean cancelFailed) {
		this.processId = processId;
		// cancelFailed is passed to the engine together with the answer to the failed event.
		work = () -> engine.resumeProcess(processId, result, cancelFailed);
	}

	OrchestrationAsyncTask(long processId, CancelEvent cancelEvent) {
		this.processId = processId;
		work = () -> engine.resumeProcess(processId, false, cancelEvent);
	}

	@Override
	public void run() {
		try {
			// If the DAO finds no process, the work still runs, with null handed to the context
			// loader.
			OrchProcess process = KernelObjFactory.getInstance().getOrchestrationDao().findOrchProcess(processId);
			ContextManager.loadWrappedContext(process == null ? null : process.getContextVal());
			// This is set after the context load, so the work sees this process's id as the
			// current orchestration id.
			ContextManager.setValue(OrchestrationEngineImpl.CURR_ORCH_ID, new ContextAwareNumber(processId));
			work.run();
		} catch (Throwable t) {
			// Errors are caught here as well as exceptions, so run() itself never throws to the
			// service that runs the task.
			KernelLogger.LOGGER.log(Level.WARNING, t.getMessage(), t);
		}
	}
}

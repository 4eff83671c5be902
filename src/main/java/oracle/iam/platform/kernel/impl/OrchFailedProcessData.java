package oracle.iam.platform.kernel.impl;

import java.util.logging.Level;

import oracle.iam.platform.Platform;
import oracle.iam.platform.async.AsyncService;
import oracle.iam.platform.kernel.OrchestrationEngine.EventStatus;
import oracle.iam.platform.kernel.OrchestrationEngine.ProcessStatus;
import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.dao.OrchEvent;
import oracle.iam.platform.kernel.dao.OrchFailedEvent;
import oracle.iam.platform.kernel.dao.OrchProcess;
import oracle.iam.platform.kernel.dao.OrchestrationDao;
import oracle.iam.platform.kernel.spi.FailedHandler;
import oracle.iam.platform.kernel.vo.FailedEventResult;

/**
 * Handles the failure of a process: runs the failed handlers recorded for its failed event (event
 * id 0 when the process failed as a change), and applies the answer to the failure.
 */
class OrchFailedProcessData {

	private final OrchestrationEngineImpl engine;

	private final OrchestrationDao orchDao = KernelObjFactory.getInstance().getOrchestrationDao();

	private final long processId;

	private final long eventId;

	private final boolean sync;

	OrchFailedProcessData(OrchestrationEngineImpl engine, long processId, long eventId, boolean sync) {
		this.engine = engine;
		this.processId = processId;
		this.eventId = eventId;
		this.sync = sync;
	}

	OrchFailedProcessData(OrchestrationEngineImpl engine, long processId, boolean sync) {
		// Event id 0 marks a process that failed as a change, not at an event.
		this(engine, processId, 0, sync);
	}

	/**
	 * Runs the failed handlers of the child process that failed.
	 *
	 * @param applyNow whether an answer that a handler gives is applied in this thread, rather
	 *        than on the async service
	 */
	void resume(OrchProcess process, boolean applyNow) {
		runFailedHandlers(process, eventId, applyNow);
	}

	/**
	 * Runs the failed handlers of the failed event.
	 *
	 * @param applyNow whether an answer that a handler gives is applied in this thread, rather
	 *        than on the async service
	 */
	void resume(OrchEvent event, boolean applyNow) {
		runFailedHandlers(event.getOrchProcess(), event.getId(), applyNow);
	}

	/**
	 * Each handler that has not run makes its record PENDING and runs; the first answer completes
	 * its record and is applied. Without an answer the records stay PENDING.
	 */
	private void runFailedHandlers(OrchProcess process, long failedEventId, boolean applyNow) {
		for (OrchFailedEvent failedEvent : orchDao.getFailedEvents(processId, failedEventId)) {
			// Only NOTSTARTED records run, so a repeated resume never runs a handler twice.
			if (!EventStatus.NOTSTARTED.toString().equals(failedEvent.getStatus()))
				continue;
			// Marked before the run, so the record stays PENDING when the handler throws or gives
			// no answer, and handleCancelPending can cancel it.
			orchDao.updateFailedEventStatus(failedEvent, EventStatus.PENDING.toString());
			EventHandlerProxy proxy = KernelObjFactory.getInstance().getOrchConfig().getEventHandlerProxy(failedEvent.getName());
			FailedEventResult result = null;
			try {
				// A missing handler, or one that failed to load, gives no answer and the next
				// record is tried. A handler that is not a FailedHandler throws
				// ClassCastException, caught below.
				if (proxy != null && proxy.getHandler() != null)
					result = ((FailedHandler) proxy.getHandler()).execute(processId, failedEvent.getId(), process.getOrchestration());
			} catch (Exception e) {
				// A throwing handler counts as no answer.
				KernelLogger.LOGGER.log(Level.WARNING, e.getMessage(), e);
			}
			if (result != null) {
				orchDao.updateFailedEventStatusResponse(failedEvent, EventStatus.COMPLETED.toString(), result.getResponse().toString());
				if (applyNow)
					handleResult(result);
				else
					((AsyncService) Platform.getService(AsyncService.class)).submit(new OrchestrationAsyncTask(processId, result, false));
				// Only the first answer is applied; later records stay NOTSTARTED.
				return;
			}
		}
	}

	/**
	 * Applies the answer to the failure: NULL leaves the process failed; RETRY runs the failed
	 * event again, up to DEFAULT_MAX_RETRY times; MANUAL_COMPLETE takes it as done and goes on;
	 * ABANDON gives the process up; COMPENSATE compensates its completed events.
	 */
	void handleResult(FailedEventResult result) {
		OrchProcess process = orchDao.findOrchProcess(processId);
		OrchEvent failed = orchDao.getEventWithFailedStatus(processId);
		switch (result.getResponse()) {
			case RETRY:
				// Checked before the increment: with a limit of N, counts 0 to N-1 retry, so N
				// retries in all. At the limit the answer is dropped and the process stays FAILED.
				if (process.getRetryCount() >= OrchestrationEngineImpl.DEFAULT_MAX_RETRY)
					return;
				orchDao.updateRetryCount(process, process.getRetryCount() + 1);
				orchDao.updateProcessStatus(process, ProcessStatus.ACTIVE.toString());
				if (failed != null)
					orchDao.updateEventStatus(failed, EventStatus.NOTSTARTED.toString());
				// Without a failed event, or for one failed in validation, the child flow starts
				// over. Otherwise the process resumes at the event just reset.
				if (failed == null || Stage.VALIDATE.getName().equals(failed.getStage()))
					engine.resumeChildProcess(process, sync);
				else
					engine.resumeProcess(processId, sync);
				break;
			case MANUAL_COMPLETE:
				// Failed as a change: the whole process is taken as done and the parent is told.
				if (failed == null) {
					orchDao.updateProcessStatus(process, ProcessStatus.MANUAL_COMPLETED.toString());
					engine.notifyParentProcess(process, sync, sync, null);
					break;
				}
				// The process then resumes past this event.
				orchDao.updateEventStatus(failed, EventStatus.MANUAL_COMPLETED.toString(), true);
				orchDao.updateProcessStatus(process, ProcessStatus.ACTIVE.toString());
				engine.resumeProcess(processId, sync);
				break;
			case ABANDON:
				orchDao.deleteEvents(processId);
				orchDao.updateProcessStatus(process, ProcessStatus.ABANDONED.toString());
				break;
			case COMPENSATE:
				// Runs while the events are still recorded; they are deleted after.
				engine.startCompensation(processId);
				orchDao.deleteEvents(processId);
				orchDao.updateProcessStatus(process, ProcessStatus.COMPENSATED.toString());
				break;
			// NULL leaves the process FAILED and its records as they are.
			default:
				break;
		}
	}

	/**
	 * Cancels the pending failed-event records of the failed event; then applies the answer, or,
	 * without one, cancels the failed event and the process with it, and tells its parent.
	 */
	void handleCancelPending(FailedEventResult result) {
		OrchEvent failed = orchDao.getEventWithFailedStatus(processId);
		// Without a failed event, the records are those kept under event id 0 for a failed change.
		for (OrchFailedEvent failedEvent : orchDao.getFailedEvents(processId, failed == null ? 0 : failed.getId())) {
			if (EventStatus.PENDING.toString().equals(failedEvent.getStatus()))
				orchDao.updateFailedEventStatus(failedEvent, EventStatus.CANCELLED.toString());
		}
		// With an answer, only the pending handlers are cancelled; the answer decides the process.
		if (result != null) {
			handleResult(result);
			return;
		}
		OrchProcess process = orchDao.findOrchProcess(processId);
		if (failed != null)
			orchDao.updateEventStatus(failed, EventStatus.CANCELLED.toString());
		orchDao.deleteEvents(processId);
		orchDao.updateProcessStage(process, Stage.CANCELLED.getName());
		orchDao.updateProcessStatus(process, ProcessStatus.CANCELLED.toString());
		engine.notifyParentProcess(process, sync, sync, null);
	}
}

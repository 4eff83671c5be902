/*
 * Exercises the engine's failure paths: a handler that throws, each answer a failed event can get,
 * answers that are refused, the retry limit, cancelling a pending failed event, failures reported
 * by asynchronous handlers, failed child changes, and cancel with cascade or compensation. Each
 * test starts processes through a new engine and reads their state back through the engine and the
 * DAO. It also checks the names that handlers append to Handlers.CALLS. Much of the work finishes
 * on another thread, so the tests poll with Handlers.await until a status is reached rather than
 * asserting at once.
 */
package oracle.iam.platform.kernel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.iam.platform.Platform;
import oracle.iam.platform.async.AsyncService;
import oracle.iam.platform.kernel.CannotCancelException;
import oracle.iam.platform.kernel.EventFailedException;
import oracle.iam.platform.kernel.FailedEventResultIsNullException;
import oracle.iam.platform.kernel.NothingIsFailedAndPendingException;
import oracle.iam.platform.kernel.OrchestrationEngine.EventStatus;
import oracle.iam.platform.kernel.OrchestrationEngine.ProcessStatus;
import oracle.iam.platform.kernel.ProcessNotInFailedStageException;
import oracle.iam.platform.kernel.ProcessNotInPrePostStageException;
import oracle.iam.platform.kernel.dao.OrchFailedEvent;
import oracle.iam.platform.kernel.dao.OrchestrationDao;
import oracle.iam.platform.kernel.vo.EventResult;
import oracle.iam.platform.kernel.vo.FailedEventResult;
import oracle.iam.platform.kernel.vo.FailedEventResult.Response;
import oracle.iam.platform.kernel.vo.OrchestrationResult;

class FailureAndCancelTest {

	private final OrchestrationEngineImpl engine = new OrchestrationEngineImpl();

	/**
	 * The DAO comes from the shared KernelObjFactory instance; the tests use it to read
	 * failed-event records, their status strings and stored responses.
	 */
	private final OrchestrationDao dao = KernelObjFactory.getInstance().getOrchestrationDao();

	/**
	 * CALLS and PENDING are static and shared by every test class, so leftovers from an earlier
	 * test would break the exact-list assertions below.
	 */
	@BeforeEach
	void clear() {
		Handlers.CALLS.clear();
		Handlers.PENDING.clear();
	}

	private ProcessStatus status(long processId) {
		return engine.getProcessState(processId).getProcessStatus();
	}

	/**
	 * The index is the event's position in the list getStatus returns; for the Fails flow the
	 * tests treat 0 as FP's event and 1 as FA's event.
	 */
	private EventStatus eventStatus(long processId, int index) {
		return engine.getStatus(processId).get(index).getStatus();
	}

	/**
	 * The first test shows that a Fails orchestration has already ended FAILED when orchestrate
	 * returns, with one pending failed event that the other tests then answer.
	 */
	private long failedProcess() {
		return engine.orchestrate(Handlers.orchestration("Fails", "CREATE")).getProcessId();
	}

	/**
	 * First finds the event whose status is failed, then the failed-event record for that event
	 * that is still PENDING, which is the one awaiting an answer.
	 */
	private OrchFailedEvent pendingFailedEvent(long processId) {
		return dao.getFailedEventWithStatus(processId, dao.getEventWithFailedStatus(processId).getId(), EventStatus.PENDING.toString());
	}

	/**
	 * FA throws, so its event (index 1) is FAILED and the exception text "failed FA" built in
	 * Handlers.Base.call becomes the failure reason. The failed handlers FH and FH2 run after FP
	 * and FA, and a pending failed event is left for a later answer.
	 */
	@Test
	void throwingHandlerFailsTheProcessAndRunsItsFailedHandlers() {
		OrchestrationResult result = engine.orchestrate(Handlers.orchestration("Fails", "CREATE"));
		long processId = result.getProcessId();
		assertEquals(ProcessStatus.FAILED, result.getProcessStatus());
		assertEquals(ProcessStatus.FAILED, status(processId));
		assertEquals("failed FA", engine.getFailureReason(processId).getMessage());
		assertEquals(EventStatus.FAILED, eventStatus(processId, 1));
		assertEquals(List.of("FP", "FA", "FH", "FH2"), Handlers.CALLS);
		assertNotNull(pendingFailedEvent(processId));
	}

	/**
	 * Each block starts a fresh failed process and answers its pending failed event with a
	 * different response.
	 */
	@Test
	void eachResponseAnswersTheFailedEvent() throws Exception {
		long retried = failedProcess();
		engine.setFailedEventResult(retried, pendingFailedEvent(retried).getId(), new FailedEventResult(Response.RETRY));
		// RETRY runs the action again; FA throws again, so the wait ends once FA has been called
		// twice and the process is back in FAILED, with one retry counted.
		Handlers.await(() -> Collections.frequency(Handlers.CALLS, "FA") == 2 && status(retried) == ProcessStatus.FAILED);
		assertEquals(1, engine.getProcessState(retried).getRetryCount());

		long manual = failedProcess();
		engine.setFailedEventResult(manual, pendingFailedEvent(manual).getId(), new FailedEventResult(Response.MANUAL_COMPLETE));
		// After MANUAL_COMPLETE the flow goes on past the failed action; the wait ends when FQ
		// shows up in CALLS.
		Handlers.await(() -> Handlers.CALLS.contains("FQ"));
		assertEquals(EventStatus.MANUAL_COMPLETED, eventStatus(manual, 1));

		long abandoned = failedProcess();
		engine.setFailedEventResult(abandoned, pendingFailedEvent(abandoned).getId(), new FailedEventResult(Response.ABANDON));
		Handlers.await(() -> status(abandoned) == ProcessStatus.ABANDONED);

		long compensated = failedProcess();
		engine.setFailedEventResult(compensated, pendingFailedEvent(compensated).getId(), new FailedEventResult(Response.COMPENSATE));
		// COMPENSATE calls compensate on the handler of the completed event before the failure, so
		// FP's event at index 0 becomes COMPENSATED.
		Handlers.await(() -> status(compensated) == ProcessStatus.COMPENSATED);
		assertTrue(Handlers.CALLS.contains("compensate FP"));
		assertEquals(EventStatus.COMPENSATED, eventStatus(compensated, 0));

		long unanswered = failedProcess();
		long failedEventId = pendingFailedEvent(unanswered).getId();
		// A null answer is stored as the response string "NULL" and leaves the process FAILED.
		// Because the record is no longer pending, answering it again is refused, as is the
		// unknown failed-event id -1.
		engine.setFailedEventResult(unanswered, failedEventId, null);
		assertEquals("NULL", dao.findFailedOrchEvent(failedEventId).getResponse());
		assertEquals(ProcessStatus.FAILED, status(unanswered));
		assertThrows(ProcessNotInFailedStageException.class, () -> engine.setFailedEventResult(unanswered, failedEventId, null));
		assertThrows(ProcessNotInFailedStageException.class, () -> engine.setFailedEventResult(unanswered, -1, null));
	}

	/**
	 * The Late flow fails twice. Event 0 has already failed and is now MANUAL_COMPLETED, so its
	 * failed-event record is older than the one the process waits on. The engine names the two
	 * refusals differently: "not for the failed event" while the process is failed, "no failed
	 * event" once it has completed.
	 */
	@Test
	void answersForAnOlderFailedEventAreRefused() throws Exception {
		long processId = engine.orchestrate(Handlers.orchestration("Late", "CREATE")).getProcessId();
		Handlers.await(() -> Handlers.CALLS.contains("LQ") && status(processId) == ProcessStatus.FAILED);
		// getFailedEvents takes the process id and the event id of event 0 and yields that event's
		// failed-event records; the first one is the older record.
		long older = dao.getFailedEvents(processId, engine.getStatus(processId).get(0).getEventId()).get(0).getId();
		assertEquals(EventStatus.MANUAL_COMPLETED, eventStatus(processId, 0));
		ProcessNotInFailedStageException e = assertThrows(ProcessNotInFailedStageException.class, () -> engine.setFailedEventResult(processId, older, null));
		assertTrue(e.getMessage().contains("not for the failed event"));
		engine.handleFailed(processId, new FailedEventResult(Response.MANUAL_COMPLETE));
		Handlers.await(() -> status(processId) == ProcessStatus.COMPLETED);
		e = assertThrows(ProcessNotInFailedStageException.class, () -> engine.setFailedEventResult(processId, older, null));
		assertTrue(e.getMessage().contains("no failed event"));
	}

	/**
	 * Runs one retry beyond the limit to show that the extra retry does not run the action again.
	 */
	@Test
	void handleFailedRetriesUpToTheLimit() throws Exception {
		long processId = failedProcess();
		for (int i = 1; i <= OrchestrationEngineImpl.DEFAULT_MAX_RETRY + 1; i++) {
			engine.handleFailed(processId, new FailedEventResult(Response.RETRY));
			// Worked case with a limit of 2, which the count of three FA calls asserted below
			// requires: i=1 gives 2 runs, i=2 gives 3, and i=3 still gives 3.
			int runs = 1 + Math.min(i, OrchestrationEngineImpl.DEFAULT_MAX_RETRY);
			Handlers.await(() -> Collections.frequency(Handlers.CALLS, "FA") == runs && status(processId) == ProcessStatus.FAILED);
		}
		engine.handleFailed(processId, new FailedEventResult(Response.MANUAL_COMPLETE));
		Handlers.await(() -> Handlers.CALLS.contains("FQ"));
		assertEquals(OrchestrationEngineImpl.DEFAULT_MAX_RETRY, engine.getProcessState(processId).getRetryCount());
		assertEquals(3, Collections.frequency(Handlers.CALLS, "FA"));
		// A FailedEventResult built without a response is refused with its own exception. An
		// unknown process id and a completed process are refused as not being in the failed stage.
		assertThrows(FailedEventResultIsNullException.class, () -> engine.handleFailed(processId, new FailedEventResult()));
		assertThrows(ProcessNotInFailedStageException.class, () -> engine.handleFailed(-1, new FailedEventResult(Response.RETRY)));
		long completed = engine.orchestrate(Handlers.orchestration("User", "CREATE")).getProcessId();
		assertThrows(ProcessNotInFailedStageException.class, () -> engine.handleFailed(completed, new FailedEventResult(Response.ABANDON)));
		assertThrows(NothingIsFailedAndPendingException.class, () -> engine.cancelPendingFailedEvent(completed));
	}

	@Test
	void cancelPendingFailedEventCancelsTheProcess() throws Exception {
		long processId = failedProcess();
		OrchFailedEvent pending = pendingFailedEvent(processId);
		engine.cancelPendingFailedEvent(processId);
		Handlers.await(() -> status(processId) == ProcessStatus.CANCELLED);
		// The record's status is a string, so it is compared with the enum's toString.
		assertEquals(EventStatus.CANCELLED.toString(), dao.findFailedOrchEvent(pending.getId()).getStatus());
	}

	/**
	 * Async's handler queues {processId, eventId} and waits for a reported result. take blocks
	 * until that entry is queued.
	 */
	@Test
	void reportedEventFailureTakesTheFailurePath() throws Exception {
		long processId = engine.orchestrate(Handlers.orchestration("Async", "CREATE")).getProcessId();
		long eventId = Handlers.PENDING.take()[1];
		// The cast picks the setEventResult overload that reports a failure. A null failure is
		// refused, while a real one sends the process down the failure path with its message as
		// the failure reason.
		assertThrows(ProcessNotInPrePostStageException.class, () -> engine.setEventResult(processId, eventId, (EventFailedException) null));
		engine.setEventResult(processId, eventId, new EventFailedException("E1", "refused", null, "AP", null));
		Handlers.await(() -> status(processId) == ProcessStatus.FAILED);
		assertEquals("refused", engine.getFailureReason(processId).getMessage());
	}

	/**
	 * In the Spawn flow the child's change fails at once; BRF runs for it. The child's pending
	 * failed-event record is looked up with event id 0.
	 */
	@Test
	void failedChildChangeRunsItsChangeFailedHandlers() throws Exception {
		long processId = engine.orchestrate(Handlers.orchestration("Spawn", "CREATE")).getProcessId();
		long child = engine.getProcessState(processId).getChildren()[0];
		assertEquals(ProcessStatus.FAILED, status(child));
		assertTrue(Handlers.CALLS.contains("BRF"));
		assertNotNull(dao.getFailedEventWithStatus(child, 0, EventStatus.PENDING.toString()));
		engine.handleFailed(child, new FailedEventResult(Response.MANUAL_COMPLETE));
		Handlers.await(() -> status(child) == ProcessStatus.MANUAL_COMPLETED);
		// After MANUAL_COMPLETE the child ends MANUAL_COMPLETED, and its failed-event record is
		// marked CANCELLED rather than left PENDING.
		assertEquals(EventStatus.CANCELLED.toString(), dao.getFailedEvents(child, 0).get(0).getStatus());
	}

	/**
	 * The parent waits on its failed children; once every child's pending failed event is
	 * cancelled, it completes and SA runs.
	 */
	@Test
	void cancelledFailedChildChangesLetTheirParentGoOn() throws Exception {
		long processId = engine.orchestrate(Handlers.orchestration("Spawn", "CREATE")).getProcessId();
		for (long child : engine.getProcessState(processId).getChildren())
			engine.cancelPendingFailedEvent(child);
		Handlers.await(() -> status(processId) == ProcessStatus.COMPLETED);
		assertTrue(Handlers.CALLS.contains("SA"));
	}

	/**
	 * With the third argument true, cancel reaches the children that have not ended. A result
	 * reported afterwards for a cancelled child's pending event is accepted without an exception,
	 * and the event stays CANCELLED.
	 */
	@Test
	void cancelWithCascadeCancelsTheChildrenThatHaveNotEnded() throws Exception {
		long processId = engine.orchestrate(Handlers.orchestration("Cascade", "CREATE")).getProcessId();
		long[] children = engine.getProcessState(processId).getChildren();
		long[] pending = Handlers.PENDING.take();
		engine.cancel(processId, false, true);
		Handlers.await(() -> status(children[0]) == ProcessStatus.CANCELLED && status(children[1]) == ProcessStatus.CANCELLED);
		assertEquals(ProcessStatus.CANCELLED, status(processId));
		engine.setEventResult(pending[0], pending[1], new EventResult());
		assertEquals(EventStatus.CANCELLED, eventStatus(pending[0], 1));
	}

	/**
	 * With the second argument true, cancel compensates the completed preprocess event: AP0's
	 * compensate runs and event 0 becomes COMPENSATED.
	 */
	@Test
	void cancelCompensatesTheCompletedEvents() throws Exception {
		long processId = engine.orchestrate(Handlers.orchestration("Async", "CREATE")).getProcessId();
		long eventId = Handlers.PENDING.take()[1];
		engine.cancel(processId, true, false);
		Handlers.await(() -> status(processId) == ProcessStatus.CANCELLED_WITH_COMPENSATION);
		assertTrue(Handlers.CALLS.contains("compensate AP0"));
		assertEquals(EventStatus.COMPENSATED, eventStatus(processId, 0));
		engine.setEventResult(processId, eventId, new EventFailedException("E1", "late", null, "AP", null));
		// An empty task submitted to the async service and waited on acts as a barrier before the
		// asserts, since there is no status change here to poll for.
		FutureTask<Void> drained = new FutureTask<Void>(() -> {}, null);
		((AsyncService) Platform.getService(AsyncService.class)).submit(drained);
		drained.get();
		assertEquals(EventStatus.CANCELLED, eventStatus(processId, 1));
		assertEquals(ProcessStatus.CANCELLED_WITH_COMPENSATION, status(processId));
		// A process that has already been cancelled cannot be cancelled again, and neither can an
		// unknown id.
		assertThrows(CannotCancelException.class, () -> engine.cancel(processId, false, false));
		assertThrows(CannotCancelException.class, () -> engine.cancel(-1, false, false));
	}
}

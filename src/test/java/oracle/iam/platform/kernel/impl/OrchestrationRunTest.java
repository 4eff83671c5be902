/*
 * Runs whole orchestrations through OrchestrationEngineImpl and checks the order in which handlers
 * run, the resulting process and event statuses, and the values the engine stores and returns. It
 * covers start stages, a process waiting on another, validation failure, asynchronous requests and
 * asynchronous handlers, veto, restart, immediate and deferred changes, and bulk requests. It also
 * covers resuming a stored process, post-process-only requests and the example program.
 */
package oracle.iam.platform.kernel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.iam.platform.context.ContextAwareNumber;
import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.kernel.ChangeType;
import oracle.iam.platform.kernel.InvalidStageException;
import oracle.iam.platform.kernel.OrchestrationEngine.EventStatus;
import oracle.iam.platform.kernel.OrchestrationEngine.ProcessStatus;
import oracle.iam.platform.kernel.OrchestrationException;
import oracle.iam.platform.kernel.ProcessNotFoundException;
import oracle.iam.platform.kernel.ProcessNotInActionStageException;
import oracle.iam.platform.kernel.ProcessNotInPrePostStageException;
import oracle.iam.platform.kernel.ProcessState;
import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.ValidationFailedException;
import oracle.iam.platform.kernel.dao.OrchProcess;
import oracle.iam.platform.kernel.dao.OrchestrationDao;
import oracle.iam.platform.kernel.example.Example;
import oracle.iam.platform.kernel.vo.BulkOrchestration;
import oracle.iam.platform.kernel.vo.EventResult;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationResult;
import oracle.iam.platform.kernel.vo.OrchestrationStep;
import oracle.iam.platform.kernel.vo.PostProcessOnly;

class OrchestrationRunTest {

	private final OrchestrationEngineImpl engine = new OrchestrationEngineImpl();

	private final OrchestrationDao dao = KernelObjFactory.getInstance().getOrchestrationDao();

	@BeforeEach
	void clear() {
		Handlers.CALLS.clear();
		Handlers.PENDING.clear();
	}

	private ProcessStatus status(long processId) {
		return engine.getProcessState(processId).getProcessStatus();
	}

	/**
	 * A synchronous request returns only after every handler has run. The result is the value
	 * Act.execute returned for A1, and every event ends COMPLETED.
	 */
	@Test
	void orchestrateRunsEveryStageInOrder() {
		OrchestrationResult result = engine.orchestrate(Handlers.orchestration("User", "CREATE"));
		assertEquals(List.of("V1", "P1", "P2", "A1", "Q1", "F1"), Handlers.CALLS);
		assertEquals("done A1", result.getResult());
		assertEquals(ProcessStatus.COMPLETED, result.getProcessStatus());
		for (OrchestrationStep step : engine.getStatus(result.getProcessId()))
			assertEquals(EventStatus.COMPLETED, step.getStatus());
	}

	@Test
	void startStagesSkipEarlierStages() throws Exception {
		// A start stage skips the handlers of earlier stages: PREPROCESS drops V1, and ACTION also
		// drops P1 and P2. POSTPROCESS is refused as a start stage.
		engine.orchestrate(Handlers.orchestration("User", "CREATE"), Stage.PREPROCESS);
		assertEquals(List.of("P1", "P2", "A1", "Q1", "F1"), Handlers.CALLS);
		Handlers.CALLS.clear();
		engine.orchestrate(Handlers.orchestration("User", "CREATE"), Stage.ACTION);
		assertEquals(List.of("A1", "Q1", "F1"), Handlers.CALLS);
		assertThrows(InvalidStageException.class, () -> engine.orchestrate(Handlers.orchestration("User", "CREATE"), Stage.POSTPROCESS));

		// With the boolean argument true, the stored process record's context text contains the
		// "caller" entry set here.
		ContextManager.setValue("caller", new ContextAwareNumber(7));
		long processId = engine.orchestrate(Handlers.orchestration("User", "CREATE"), Stage.VALIDATE, true).getProcessId();
		assertTrue(dao.findOrchProcess(processId).getContextVal().contains("name=\"caller\""));
	}

	@Test
	void dependentProcessWaitsForItsProcess() throws Exception {
		// Passing first's id makes second WAITING until first ends. First needs two reported
		// results, one for its asynchronous preprocess event and one for its action, before both
		// processes complete.
		long first = engine.orchestrate(Handlers.orchestration("Async", "CREATE")).getProcessId();
		long second = engine.orchestrate(Handlers.orchestration("User", "CREATE"), Stage.VALIDATE, first).getProcessId();
		assertEquals(ProcessStatus.WAITING, status(second));
		engine.setEventResult(first, Handlers.PENDING.take()[1], new EventResult());
		engine.setActionResult(first, Handlers.PENDING.take()[1], "ok");
		Handlers.await(() -> status(second) == ProcessStatus.COMPLETED);
		assertEquals(ProcessStatus.COMPLETED, status(first));
	}

	@Test
	void failingValidationThrowsWithTheProcessId() {
		// Bulk's reject handler throws in validate because of "bad". The exception carries the id
		// of the process it created, which is FAILED, and action BA never runs.
		Orchestration orchestration = Handlers.orchestration("Bulk", "CREATE");
		orchestration.getParameters().put("bad", true);
		ValidationFailedException e = assertThrows(ValidationFailedException.class, () -> engine.orchestrate(orchestration));
		assertEquals(ProcessStatus.FAILED, status(e.getProcessID()));
		assertFalse(Handlers.CALLS.contains("BA"));
	}

	@Test
	void asynchronousOrchestrationRunsOnTheAsyncService() throws Exception {
		// With sync off, orchestrate returns before the handlers finish, so the test polls. The
		// handlers run on a thread named AsyncService.
		Orchestration orchestration = Handlers.orchestration("User", "CREATE");
		orchestration.setSync(false);
		long processId = engine.orchestrate(orchestration).getProcessId();
		Handlers.await(() -> status(processId) == ProcessStatus.COMPLETED);
		assertEquals("done A1", engine.getActionResult(processId));
		assertEquals("AsyncService", Handlers.lastThread);
	}

	@Test
	void asynchronousHandlersReportTheirResults() throws Exception {
		// The Async process stays ACTIVE with event 1 PENDING. A null result, unknown event -1,
		// and an action result for a preprocess event are all refused.
		OrchestrationResult result = engine.orchestrate(Handlers.orchestration("Async", "CREATE"));
		long processId = result.getProcessId();
		assertEquals(ProcessStatus.ACTIVE, result.getProcessStatus());
		long pre = Handlers.PENDING.take()[1];
		assertEquals(EventStatus.PENDING, engine.getStatus(processId).get(1).getStatus());
		assertThrows(ProcessNotInPrePostStageException.class, () -> engine.setEventResult(processId, pre, (EventResult) null));
		assertThrows(ProcessNotInPrePostStageException.class, () -> engine.setEventResult(processId, -1, new EventResult()));
		assertThrows(ProcessNotInActionStageException.class, () -> engine.setActionResult(processId, pre, "x"));
		EventResult warned = new EventResult();
		warned.getWarnings().add("late");
		// The warnings sent with the result are kept and read back at the end. Once answered, the
		// preprocess event cannot be answered again, and the action event does not take an event
		// result.
		engine.setEventResult(processId, pre, warned);
		long action = Handlers.PENDING.take()[1];
		assertThrows(ProcessNotInPrePostStageException.class, () -> engine.setEventResult(processId, pre, new EventResult()));
		assertThrows(ProcessNotInPrePostStageException.class, () -> engine.setEventResult(processId, action, new EventResult()));
		engine.setActionResult(processId, action, "ok");
		Handlers.await(() -> status(processId) == ProcessStatus.COMPLETED);
		assertEquals("ok", engine.getActionResult(processId));
		assertEquals(List.of("late"), engine.getWarnings(processId).get(0).getWarnings());
	}

	@Test
	void vetoEndsTheProcessAndDropsItsOtherEvents() {
		long processId = engine.orchestrate(Handlers.orchestration("Veto", "CREATE")).getProcessId();
		assertEquals(Stage.VETO, engine.getProcessState(processId).getStage());
		assertEquals(1, engine.getStatus(processId).size());
		assertFalse(Handlers.CALLS.contains("VA"));
	}

	@Test
	void restartRunsAsChildProcess() {
		long processId = engine.orchestrate(Handlers.orchestration("Restart", "CREATE")).getProcessId();
		assertEquals(List.of("RP", "CA", "RF"), Handlers.CALLS);
		ProcessState state = engine.getProcessState(processId);
		assertEquals(ProcessStatus.RESTARTED, state.getProcessStatus());
		assertEquals(ChangeType.restart, engine.getProcessState(state.getChildren()[0]).getChangeType());
	}

	@Test
	void changesRunAsChildProcessesBeforeTheParentGoesOn() {
		// The two CA calls before CHA come from children run before the parent goes on; the two
		// after CQ come from deferred children. That makes four children, the last with change
		// type deferred.
		OrchestrationResult result = engine.orchestrate(Handlers.orchestration("Changes", "CREATE"));
		assertEquals(List.of("CP", "CA", "CA", "CHA", "CQ", "CA", "CA"), Handlers.CALLS);
		assertEquals(ProcessStatus.COMPLETED, result.getProcessStatus());
		long[] children = engine.getProcessState(result.getProcessId()).getChildren();
		assertEquals(4, children.length);
		assertEquals(ChangeType.deferred, engine.getProcessState(children[3]).getChangeType());
	}

	@Test
	void bulkOrchestrationListsItsFailedEntities() {
		HashMap<String, Serializable> bad = new HashMap<String, Serializable>();
		bad.put("bad", true);
		// Of three entities the middle one is bad, so exactly one child process fails while the
		// parent still completes. The stored bulk request keeps two parameter maps, one fewer than
		// were sent.
		OrchestrationResult result = engine.orchestrate(new BulkOrchestration(new Handlers.Target("Bulk"), "CREATE",
				new HashMap[] { new HashMap<String, Serializable>(), bad, new HashMap<String, Serializable>() }));
		assertEquals(ProcessStatus.COMPLETED, result.getProcessStatus());
		assertEquals(1, result.getFailedProcesses().size());
		long failed = result.getFailedProcesses().get(0);
		assertEquals(result.getFailedProcesses(), engine.getProcessState(result.getProcessId()).getFailedProcesses());
		assertEquals(EventStatus.FAILED, engine.getStatus(failed).get(0).getStatus());
		assertEquals(2, ((BulkOrchestration) engine.getOrchestration(result.getProcessId())).getBulkParameters().length);
	}

	@Test
	void bulkOrchestrationWhoseEntitiesAllFailFails() {
		HashMap<String, Serializable> bad = new HashMap<String, Serializable>();
		bad.put("bad", true);
		// When every entity fails, all three are listed and the parent itself ends FAILED.
		OrchestrationResult result = engine.orchestrate(new BulkOrchestration(new Handlers.Target("Bulk"), "CREATE", new HashMap[] { bad, bad, bad }));
		assertEquals(3, result.getFailedProcesses().size());
		assertEquals(ProcessStatus.FAILED, status(result.getProcessId()));
	}

	@Test
	void startResumesAStoredProcessAndTheReadsGiveWhatItStored() throws Exception {
		Orchestration orchestration = Handlers.orchestration("User", "CREATE");
		// Stores a process and its events straight through the DAO, starting at PREPROCESS,
		// without running it; start then runs it synchronously to COMPLETED.
		OrchProcess process = dao.addProcess(dao.addEvents(0, KernelObjFactory.getInstance().getOrchConfig().getNormalFlow(orchestration, Stage.PREPROCESS),
				orchestration, 0, 0));
		long processId = process.getId();
		assertEquals(ProcessStatus.COMPLETED, engine.start(processId).getProcessStatus());
		assertEquals("done A1", engine.getActionResult(processId));
		// P2's warning is recorded first, and a completed process has no failure reason.
		assertEquals("P2", engine.getWarnings(processId).get(0).getEventName());
		assertNull(engine.getFailureReason(processId));
		assertFalse(engine.isProcessCleanedUp(processId));
		// An unknown id counts as cleaned up, while getOrchestration and updateOrchestration throw
		// for it. A null orchestration throws NullPointerException.
		assertTrue(engine.isProcessCleanedUp(-1));
		assertThrows(OrchestrationException.class, () -> engine.getOrchestration(-1));
		assertThrows(ProcessNotFoundException.class, () -> engine.updateOrchestration(-1, orchestration));
		assertThrows(NullPointerException.class, () -> engine.updateOrchestration(processId, null));
		// The update replaces the stored request, so its operation reads back as MODIFY; the
		// target users are stored as beneficiaries.
		engine.updateOrchestration(processId, Handlers.orchestration("User", "MODIFY"));
		assertEquals("MODIFY", engine.getOrchestration(processId).getOperation());
		engine.populateOrchTargetUsers(processId, new String[] { "u7" });
		assertEquals("u7", dao.findOrchProcess(processId).getBeneficiaries().get(0).getTargetUserID());
	}

	@Test
	void postProcessOnlyRunsItsLastStagesOnTheAsyncService() throws Exception {
		// A PostProcessOnly request runs all six handlers, and the last one runs on the async
		// service thread, so the test polls for COMPLETED.
		long processId = engine.orchestrate(new PostProcessOnly(new Handlers.Target(), "CREATE", new HashMap<String, Serializable>())).getProcessId();
		Handlers.await(() -> status(processId) == ProcessStatus.COMPLETED);
		assertEquals(List.of("V1", "P1", "P2", "A1", "Q1", "F1"), Handlers.CALLS);
		assertEquals("AsyncService", Handlers.lastThread);
	}

	@Test
	void readmeExamplePrintsItsProcess() {
		// Standard output is captured while the example runs and restored in finally. The text
		// must be one line of the form "process N: created jdoe, COMPLETED".
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Example.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().matches("process \\d+: created jdoe, COMPLETED\\s*"), printed.toString());
	}
}

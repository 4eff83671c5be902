/*
 * Test doubles for the handler classes named in the definitions, plus shared static state that the
 * tests read: CALLS, PENDING, and the process id, thread name and context the last handler saw.
 * Each handler takes its name, "do" attribute and child type from initialize; Base.call records
 * the call and then throws, queues or returns normally. orchestration builds a request for a
 * Target of a given type, and await polls for work finished on another thread.
 */
package oracle.iam.platform.kernel.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.kernel.spi.ActionHandler;
import oracle.iam.platform.kernel.spi.EventHandler;
import oracle.iam.platform.kernel.spi.FailedHandler;
import oracle.iam.platform.kernel.spi.PostProcessHandler;
import oracle.iam.platform.kernel.spi.PreProcessHandler;
import oracle.iam.platform.kernel.spi.ValidationHandler;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.BulkOrchestration;
import oracle.iam.platform.kernel.vo.EventResult;
import oracle.iam.platform.kernel.vo.FailedEventResult;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationTarget;

/**
 * The handlers of the tests' definitions: each does what its "do" attribute says and records its
 * calls; an asynchronous one queues its process and event ids.
 */
public class Handlers {

	/**
	 * Handlers append from the caller's thread and from the async service while tests read and
	 * compare the list, so a copy-on-write list lets them do so without locking.
	 */
	static final List<String> CALLS = new CopyOnWriteArrayList<String>();

	/**
	 * Each entry is {processId, eventId}; tests take() them in order to report results for
	 * asynchronous events.
	 */
	static final BlockingQueue<long[]> PENDING = new LinkedBlockingQueue<long[]>();

	/**
	 * Volatile so the test thread sees values written by handlers running on the async service
	 * thread.
	 */
	static volatile long lastProcessId;

	static volatile String lastThread;

	/** CURRENT_ORCH_ID and Marker of the context that the last handler ran in */
	static volatile List<Object> lastContext;

	/**
	 * The parameter map is a new mutable HashMap so tests can add entries such as "bad".
	 */
	static Orchestration orchestration(String type, String operation) {
		return new Orchestration(new Target(type), operation, new HashMap<String, Serializable>());
	}

	/**
	 * Checks up to 200 times at 50 ms intervals (about ten seconds), then once more; a timeout
	 * throws AssertionError so it fails the test like an assertion.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	public static class Target implements OrchestrationTarget {
		private final String type;

		/**
		 * Defaults to the User type, as used by the post-process-only test.
		 */
		public Target() {
			this("User");
		}

		public Target(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public ActionHandler getDefaultActionHandler() {
			return new Act();
		}

		public Object getExisting() {
			return null;
		}

		public Object[] getAllExisting() {
			return new Object[0];
		}
	}

	abstract static class Base implements EventHandler {
		String name;
		String act;
		String child;

		/**
		 * A missing "do" becomes the empty string, which matches none of the actions checked
		 * below; a missing child type becomes "Child".
		 */
		public void initialize(HashMap<String, String> definition) {
			name = definition.get("name");
			act = definition.getOrDefault("do", "");
			child = definition.getOrDefault("child", "Child");
		}

		/** @return whether the handler is asynchronous */
		boolean call(long processId, long eventId) {
			// The call is recorded before any throw, so a failing handler such as FA still appears
			// in CALLS.
			CALLS.add(name);
			lastProcessId = processId;
			lastThread = Thread.currentThread().getName();
			lastContext = Arrays.asList(ContextManager.getValue(OrchestrationEngineImpl.CURR_ORCH_ID), ContextManager.getValue("Marker"));
			if (act.equals("throw"))
				throw new IllegalStateException("failed " + name);
			if (act.equals("async"))
				PENDING.add(new long[] { processId, eventId });
			// True only for "async"; Step and Act then return null, and the tests report the real
			// result through setEventResult or setActionResult.
			return act.equals("async");
		}

		public void compensate(long processId, long eventId, AbstractGenericOrchestration orchestration) {
			CALLS.add("compensate " + name);
		}
	}

	public static class Step extends Base implements ValidationHandler, PreProcessHandler, PostProcessHandler {
		public void validate(long processId, long eventId, Orchestration orchestration) {
			call(processId, eventId);
			// Rejects only requests whose parameters contain "bad", so the same handler passes
			// clean bulk entries and fails marked ones.
			if (act.equals("reject") && orchestration.getParameters().containsKey("bad"))
				throw new IllegalArgumentException("bad");
		}

		public void validate(long processId, long eventId, BulkOrchestration orchestration) {
			call(processId, eventId);
		}

		public EventResult execute(long processId, long eventId, AbstractGenericOrchestration orchestration) {
			if (call(processId, eventId))
				return null;
			EventResult result = new EventResult();
			// Two CREATE requests for the child type, the first with target users u1 and u2; they
			// are returned only when the action is "immediate" or "deferred".
			List<Orchestration> changes = new ArrayList<Orchestration>(List.of(orchestration(child, "CREATE"), orchestration(child, "CREATE")));
			changes.get(0).setTargetUserIds(new String[] { "u1", "u2" });
			result.setVeto(act.equals("veto"));
			result.setRestart(act.equals("restart"));
			result.setRestartOrchestration(orchestration("Child", "CREATE"));
			if (act.equals("warn"))
				result.getWarnings().add("careful");
			result.setImmediateChanges(act.equals("immediate") ? changes : null);
			result.setDeferredChanges(act.equals("deferred") ? changes : null);
			return result;
		}
	}

	public static class Act extends Base implements ActionHandler {
		public Serializable execute(long processId, long eventId, AbstractGenericOrchestration orchestration) {
			return call(processId, eventId) ? null : "done " + name;
		}
	}

	public static class Fail extends Base implements FailedHandler {
		public FailedEventResult execute(long processId, long failedEventId, AbstractGenericOrchestration orchestration) {
			CALLS.add(name);
			// Fail does not go through call, so it never throws or queues. An empty "do" yields a
			// null result; any other value must name a Response constant, or valueOf throws
			// IllegalArgumentException.
			return act.isEmpty() ? null : new FailedEventResult(FailedEventResult.Response.valueOf(act));
		}
	}
}

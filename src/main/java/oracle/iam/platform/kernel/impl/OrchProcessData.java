package oracle.iam.platform.kernel.impl;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.iam.platform.Platform;
import oracle.iam.platform.kernel.ChangeType;
import oracle.iam.platform.kernel.EventFailedException;
import oracle.iam.platform.kernel.NoEventHandlerException;
import oracle.iam.platform.kernel.OrchestrationEngine.EventStatus;
import oracle.iam.platform.kernel.OrchestrationEngine.ProcessStatus;
import oracle.iam.platform.kernel.OrchestrationException;
import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.ValidationFailedException;
import oracle.iam.platform.kernel.dao.OrchEvent;
import oracle.iam.platform.kernel.dao.OrchProcess;
import oracle.iam.platform.kernel.dao.OrchestrationDao;
import oracle.iam.platform.kernel.resources.LRB;
import oracle.iam.platform.kernel.spi.ActionHandler;
import oracle.iam.platform.kernel.spi.EventHandler;
import oracle.iam.platform.kernel.spi.PostProcessHandler;
import oracle.iam.platform.kernel.spi.PreProcessHandler;
import oracle.iam.platform.kernel.spi.ValidationHandler;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.BulkOrchestration;
import oracle.iam.platform.kernel.vo.EventResult;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationTarget;
import oracle.iam.platform.kernel.vo.PostProcessOnly;
import oracle.iam.platform.tx.OIMTransactionCallbackWithoutResult;
import oracle.iam.platform.tx.OIMTransactionManager;
import oracle.iam.platform.utils.SuperRuntimeException;

import org.eclipse.persistence.sessions.UnitOfWork;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the events of one process in flow order and records what they give. A process that is not
 * stored yet (the engine stores a synchronous one only when it ends, unless the database is used in
 * sync mode) is changed in memory and stored when it ends, fails or has to wait.
 */
class OrchProcessData {

	private final OrchestrationEngineImpl engine;

	private final OrchestrationDao orchDao = KernelObjFactory.getInstance().getOrchestrationDao();

	private OrchProcess process;

	private final boolean sync;

	private final boolean triggerPostProcess;

	private CancelEvent cancelEvent;

	/**
	 * @param stage the stage that the process is run for, VALIDATE or null for its events
	 */
	OrchProcessData(OrchestrationEngineImpl engine, OrchProcess process, String stage, ExecutionState executionState) {
		// The stage and executionState are not kept; sync comes from the orchestration.
		this(engine, process, process.getOrchestration().isSync(), executionState);
	}

	OrchProcessData(OrchestrationEngineImpl engine, OrchProcess process, boolean sync, ExecutionState executionState) {
		this.engine = engine;
		this.process = process;
		this.sync = sync;
		// Only a constructor that loads the process by id can set triggerPostProcess.
		this.triggerPostProcess = false;
	}

	OrchProcessData(OrchestrationEngineImpl engine, long processId, boolean sync, ExecutionState executionState) {
		this(engine, processId, sync, executionState, false);
	}

	/**
	 * @param triggerPostProcess whether this run was triggered to run the postprocess and
	 *        finalization stages of a PostProcessOnly orchestration
	 */
	OrchProcessData(OrchestrationEngineImpl engine, long processId, boolean sync, ExecutionState executionState,
			boolean triggerPostProcess) {
		this.engine = engine;
		this.process = orchDao.findOrchProcess(processId);
		this.sync = sync;
		this.triggerPostProcess = triggerPostProcess;
	}

	OrchProcessData(OrchestrationEngineImpl engine, long processId, boolean sync) {
		this(engine, processId, sync, null, false);
	}

	/**
	 * Runs the events that have not started, until one must be waited for, fails or ends the
	 * process; then the deferred changes run, and the process completes.
	 */
	void executeEvents() {
		String status = process.getStatus();
		// A FAILED, WAITING, ended or cancelled process is left as it is.
		if (!ProcessStatus.ACTIVE.toString().equals(status) && !ProcessStatus.RESTARTED.toString().equals(status))
			return;
		// A copy, so that a handler changing the process's events does not disturb the loop.
		for (OrchEvent event : new ArrayList<OrchEvent>(process.getEvents())) {
			String eventStatus = event.getStatus();
			// PENDING waits for an asynchronous result and FAILED waits for the failed handlers;
			// either stops the run.
			if (EventStatus.PENDING.toString().equals(eventStatus) || EventStatus.FAILED.toString().equals(eventStatus))
				return;
			// Completed, manually completed and cancelled events are passed over, so a resumed run
			// goes on after them.
			if (!EventStatus.NOTSTARTED.toString().equals(eventStatus))
				continue;
			Stage stage = Stage.getStage(event.getStage());
			// Relies on Stage's declaration order. The first POSTPROCESS-or-later event leaves a
			// trigger; the triggered run, with triggerPostProcess set, goes on from there.
			if (process.getOrchestration() instanceof PostProcessOnly && !triggerPostProcess && stage.compareTo(Stage.POSTPROCESS) >= 0) {
				engine.createTrigger(process.getId(), true);
				return;
			}
			if (!runEvent(event, stage))
				return;
		}
		// Every path after this writes through the dao, so the process must be stored.
		store();
		// Deferred children run one at a time. The parent waits in DEFERREDCHANGE and does not end
		// here.
		OrchProcess deferred = orchDao.getNextChildProcess(process.getId(), ChangeType.deferred.toString());
		if (deferred != null) {
			orchDao.updateProcessStage(process, Stage.DEFERREDCHANGE.getName());
			orchDao.updateProcessStatus(deferred, ProcessStatus.ACTIVE.toString());
			engine.resumeChildProcess(deferred, sync);
			return;
		}
		end();
	}

	/**
	 * @return whether the next event may run
	 */
	private boolean runEvent(OrchEvent event, Stage stage) {
		// Set before the handler runs, so a failure is recorded in this stage.
		setStage(stage);
		EventHandlerProxy proxy = KernelObjFactory.getInstance().getOrchConfig().getEventHandlerProxy(event.getName());
		Object result;
		try {
			EventHandler handler = getHandler(proxy, stage);
			// getHandler has already thrown when proxy is null. An asynchronous event is stored
			// PENDING before its handler starts, so that the later result finds it. Its return
			// value is ignored, and handleActionResult resumes the run.
			if (!proxy.isSync()) {
				store();
				setEvent(event, EventStatus.PENDING, null);
				execute(handler, stage, event);
				return false;
			}
			result = execute(handler, stage, event);
		} catch (Throwable t) {
			setEvent(event, EventStatus.FAILED, failure(t));
			fail(event.getId());
			return false;
		}
		setEvent(event, EventStatus.COMPLETED, result);
		// A null or plain result lets the next event run.
		if (!(result instanceof EventResult))
			return true;
		EventResult eventResult = (EventResult) result;
		// Precedence: veto, then restart, then additional changes.
		if (eventResult.isVeto()) {
			handleVeto();
			return false;
		}
		if (eventResult.isRestart()) {
			store();
			orchDao.updateProcessStatus(process, ProcessStatus.RESTARTED.toString());
			// Its own transaction; NOTSTARTED events are dropped, but finalization events are
			// kept.
			inTransaction(uow -> orchDao.deleteEventsButFinalization(uow, process.getId(), EventStatus.NOTSTARTED.toString()));
			engine.restart(process.getId(), eventResult, sync);
			return false;
		}
		// && binds tighter than ||: either list being non-empty is enough.
		if (eventResult.getImmediateChanges() != null && !eventResult.getImmediateChanges().isEmpty()
				|| eventResult.getDeferredChanges() != null && !eventResult.getDeferredChanges().isEmpty()) {
			handleAdditionalChanges(eventResult);
			// handleAdditionalChanges takes the run on from here.
			return false;
		}
		return true;
	}

	private EventHandler getHandler(EventHandlerProxy proxy, Stage stage) throws Throwable {
		if (proxy == null) {
			throw new NoEventHandlerException(process.getEntityType(), process.getOperation(),
					LRB.DEFAULT.getString("IAM-0080031", stage.getName()));
		}
		if (proxy.getHandler() == null)
			throw new OrchestrationException(LRB.DEFAULT.getString("IAM-0080026", proxy.getName(), proxy.getClassName()), proxy.getException());
		return proxy.getHandler();
	}

	private Object execute(EventHandler handler, Stage stage, OrchEvent event) {
		long processId = process.getProcessID();
		AbstractGenericOrchestration orchestration = process.getOrchestration();
		switch (stage) {
			case PREPROCESS:
				return ((PreProcessHandler) handler).execute(processId, event.getId(), orchestration);
			case ACTION:
				return ((ActionHandler) handler).execute(processId, event.getId(), orchestration);
			default:
				return ((PostProcessHandler) handler).execute(processId, event.getId(), orchestration);
		}
	}

	/**
	 * Runs the validation events; a validation handler that throws fails the process.
	 *
	 * @return false when no entity of a bulk orchestration passed, which fails the process
	 */
	boolean runValidationEvents() throws ValidationFailedException {
		AbstractGenericOrchestration orchestration = process.getOrchestration();
		// Indexes into the bulk parameters, shared across all validate events.
		List<Integer> failedEntities = new ArrayList<Integer>();
		for (OrchEvent event : process.getEvents()) {
			// Only unrun validate events, so a rerun skips those already passed.
			if (!Stage.VALIDATE.getName().equals(event.getStage()) || !EventStatus.NOTSTARTED.toString().equals(event.getStatus()))
				continue;
			try {
				ValidationHandler handler = (ValidationHandler) getHandler(
						KernelObjFactory.getInstance().getOrchConfig().getEventHandlerProxy(event.getName()), Stage.VALIDATE);
				if (orchestration instanceof BulkOrchestration)
					validateEntities(handler, event, (BulkOrchestration) orchestration, failedEntities);
				else
					handler.validate(process.getProcessID(), event.getId(), (Orchestration) orchestration);
			} catch (Throwable t) {
				// a child change fails as a process, which its change-failed handlers answer
				if (process.getChangeType() == null)
					setEvent(event, EventStatus.FAILED, failure(t));
				// The throw ends the loop; later validate events do not run.
				throw validationFailed(t);
			}
			setEvent(event, EventStatus.COMPLETED, null);
		}
		// Nothing failed, or the orchestration is not bulk.
		if (failedEntities.isEmpty())
			return true;
		BulkOrchestration bulk = (BulkOrchestration) orchestration;
		List<HashMap<String, Serializable>> passed = new ArrayList<HashMap<String, Serializable>>();
		// Keeps the order: of 4 entities with 1 and 3 failed, the new bulk holds entities 0 and 2.
		for (int i = 0; i < bulk.getBulkParameters().length; i++) {
			if (!failedEntities.contains(i))
				passed.add(bulk.getBulkParameters()[i]);
		}
		BulkOrchestration rest = new BulkOrchestration(bulk.getTarget(), bulk.getOperation(), passed.toArray(new HashMap[0]));
		// Only the target, operation, entities, sync and context carry over.
		rest.setSync(bulk.isSync());
		rest.setContextVal(bulk.getContextVal());
		orchDao.updateOrchestration(process, rest);
		// Every entity failed: the process fails and false is returned.
		if (passed.isEmpty())
			setStatus(ProcessStatus.FAILED);
		return !passed.isEmpty();
	}

	/**
	 * Validates each entity of the bulk orchestration on its own; an entity that fails is recorded
	 * as a failed process of the bulk process, and leaves the bulk orchestration.
	 */
	private void validateEntities(ValidationHandler handler, OrchEvent event, BulkOrchestration bulk, List<Integer> failedEntities) {
		// Stored first, so entities that fail are recorded as children under its id.
		store();
		HashMap<String, Serializable>[] entities = bulk.getBulkParameters();
		for (int i = 0; i < entities.length; i++) {
			// An entity that failed an earlier validate event is not validated again.
			if (failedEntities.contains(i))
				continue;
			Orchestration entity = new Orchestration(bulk.getTarget(), bulk.getOperation(), entities[i]);
			entity.setContextVal(bulk.getContextVal());
			try {
				handler.validate(process.getId(), event.getId(), entity);
			} catch (Throwable t) {
				failedEntities.add(i);
				engine.orchestrateWithoutExecution(entity, new ExecutionState(process.getId()), Stage.VALIDATE, event.getName(), failure(t));
			}
		}
	}

	/**
	 * First stores the process's context, when it has one, and orchestration: the engine has set
	 * the process id in them by now, after the process was stored.
	 */
	void runDefaultActionValidationHandler(Class<? extends OrchestrationTarget> targetClass) throws ValidationFailedException {
		// Only a stored process (id above 0) that has a context.
		if (process.getProcessID() > 0 && process.getContextVal() != null)
			orchDao.updateOrchestration(process, process.getOrchestration());
		ValidationHandler handler = KernelObjFactory.getInstance().getDefaultValidationHandler(targetClass);
		AbstractGenericOrchestration orchestration = process.getOrchestration();
		try {
			if (orchestration instanceof BulkOrchestration)
				handler.validate(process.getProcessID(), 0, (BulkOrchestration) orchestration);
			else
				handler.validate(process.getProcessID(), 0, (Orchestration) orchestration);
		} catch (Throwable t) {
			throw validationFailed(t);
		}
	}

	/**
	 * Fails the process in the validate stage; it is stored, so the exception carries its id.
	 */
	private ValidationFailedException validationFailed(Throwable t) {
		// The stage is set before setStatus, so a process not stored yet is stored in VALIDATE.
		process.setStage(Stage.VALIDATE.getName());
		setStatus(ProcessStatus.FAILED);
		// A ValidationFailedException passes through unwrapped.
		return t instanceof ValidationFailedException ? (ValidationFailedException) t : new ValidationFailedException(t);
	}

	/**
	 * Goes on after the result of an asynchronous action event was recorded.
	 */
	void handleActionResult(Object actionResult) {
		// The result was recorded before this; the run resumes at the next NOTSTARTED event.
		executeEvents();
	}

	/**
	 * Ends the process in the VETO stage and drops the events that have not run.
	 */
	void handleVeto() {
		// Stored first, so that the transaction's updates find the process.
		store();
		inTransaction(uow -> {
			orchDao.updateProcessStage(uow, process, Stage.VETO.getName());
			orchDao.deleteEvents(uow, process.getId());
		});
		end();
	}

	/**
	 * Adds the changes of the result as child processes: the immediate changes run at once and the
	 * process goes on when they are complete; the deferred changes run one after another once the
	 * events of the process have run.
	 */
	void handleAdditionalChanges(EventResult result) {
		store();
		// With deferred changes only, the stage stays and the events go on at once.
		boolean immediate = result.getImmediateChanges() != null && !result.getImmediateChanges().isEmpty();
		inTransaction(uow -> {
			// Immediate changes start ACTIVE; deferred ones stay WAITING until the events have
			// run.
			if (immediate)
				engine.addOrchChanges(uow, process.getId(), result.getImmediateChanges(), ChangeType.immediate, ProcessStatus.ACTIVE.toString());
			if (result.getDeferredChanges() != null)
				engine.addOrchChanges(uow, process.getId(), result.getDeferredChanges(), ChangeType.deferred, ProcessStatus.WAITING.toString());
			if (immediate)
				orchDao.updateProcessStage(uow, process, Stage.IMMEDIATECHANGE.getName());
		});
		if (!immediate) {
			executeEvents();
			return;
		}
		// Only the immediate children just added start; deferred and ended children are left.
		for (long childId : orchDao.getChildIds(process.getId())) {
			OrchProcess child = orchDao.findOrchProcess(childId);
			if (ChangeType.immediate.toString().equals(child.getChangeType()) && ProcessStatus.ACTIVE.toString().equals(child.getStatus())
					&& Stage.VALIDATE.getName().equals(child.getStage()))
				engine.resumeChildProcess(child, sync);
		}
	}

	/**
	 * Cancels the process: its pending events are closed CANCELLED when they report. With cascade,
	 * its children that have not ended are cancelled after it, in the same way.
	 */
	void handleCancel(CancelEvent cancelEvent) {
		// Kept for runCancelFlow and passed down to the children.
		this.cancelEvent = cancelEvent;
		for (OrchEvent event : process.getEvents()) {
			// The event is left for its handler to report, and closed CANCELLED then.
			if (EventStatus.PENDING.toString().equals(event.getStatus()))
				orchDao.updateEventStatus(event, EventStatus.PENDING_CANCELLED.toString());
		}
		runCancelFlow(process);
		// The parent's cancel flow runs before any child is cancelled.
		if (!cancelEvent.isCascade())
			return;
		for (long childId : orchDao.getChildIds(process.getId())) {
			OrchProcessData child = new OrchProcessData(engine, childId, sync);
			String status = child.process.getStatus();
			// Only ACTIVE or WAITING children are cancelled. Each passes the same cancelEvent on
			// to its own children.
			if (ProcessStatus.ACTIVE.toString().equals(status) || ProcessStatus.WAITING.toString().equals(status))
				child.handleCancel(cancelEvent);
		}
	}

	void setCancelEvent(CancelEvent cancelEvent) {
		this.cancelEvent = cancelEvent;
	}

	/**
	 * Compensates the completed events when asked, drops those that have not run, ends the process
	 * cancelled and tells its parent.
	 */
	void runCancelFlow(OrchProcess process) {
		// Replaces the process this object works on.
		this.process = process;
		// cancelEvent must be set first, by handleCancel or setCancelEvent.
		if (cancelEvent.isCompensate())
			engine.startCompensation(process.getId());
		ProcessStatus status = cancelEvent.isCompensate() ? ProcessStatus.CANCELLED_WITH_COMPENSATION : ProcessStatus.CANCELLED;
		inTransaction(uow -> {
			orchDao.deleteEvents(uow, process.getId());
			orchDao.updateProcessStage(uow, process, Stage.CANCELLED.getName(), status.toString());
		});
		engine.notifyParentProcess(process, sync, sync, cancelEvent);
	}

	/**
	 * Fails the process at the stored event, and runs the failed handlers configured for it.
	 */
	void fail(long eventId) {
		setStatus(ProcessStatus.FAILED);
		for (OrchEvent event : process.getEvents()) {
			// No matching event leaves the process FAILED with no failed handler run.
			if (event.getId() == eventId)
				engine.failed(process.getId(), event, sync);
		}
	}

	private void end() {
		// A RESTARTED process ends as RESTARTED, not COMPLETED.
		setStatus(ProcessStatus.RESTARTED.toString().equals(process.getStatus()) ? ProcessStatus.RESTARTED : ProcessStatus.COMPLETED);
		orchDao.triggerWaitingDependentProcess(process, ProcessStatus.COMPLETED.toString());
		engine.notifyParentProcess(process, sync, sync, null);
	}

	/**
	 * Stores the process if it is not stored yet.
	 */
	private void store() {
		// Process id 0 means not stored yet; every helper below branches on it.
		if (process.getProcessID() == 0)
			orchDao.addProcess(process);
	}

	private void setStage(Stage stage) {
		// No write when the stage is unchanged.
		if (stage.getName().equals(process.getStage()))
			return;
		if (process.getProcessID() == 0)
			process.setStage(stage.getName());
		else
			orchDao.updateProcessStage(process, stage.getName());
	}

	/**
	 * Sets the status; a process that is not stored yet is stored with it.
	 */
	private void setStatus(ProcessStatus status) {
		if (process.getProcessID() == 0) {
			// Set first, so the process is stored with this status.
			process.setStatus(status.toString());
			store();
		} else
			orchDao.updateProcessStatus(process, status.toString());
	}

	private void setEvent(OrchEvent event, EventStatus status, Object result) {
		if (process.getProcessID() == 0) {
			event.setStatus(status.toString());
			// A null result keeps the one already on the event.
			if (result != null)
				event.setResult(result);
		} else
			orchDao.updateEvent(event, status.toString(), result, true);
	}

	private void inTransaction(java.util.function.Consumer<UnitOfWork> work) {
		OIMTransactionManager txManager = Platform.getOIMTransactionManager();
		// Each block commits or rolls back apart from the caller's transaction.
		txManager.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		txManager.execute(new OIMTransactionCallbackWithoutResult() {
			public void processWithoutResult(TransactionStatus txStatus) throws Throwable {
				try {
					work.accept(orchDao.getSession().getActiveUnitOfWork());
				} catch (Throwable t) {
					// Rolls back, and rethrows so the caller sees the failure.
					txStatus.setRollbackOnly();
					throw new SuperRuntimeException(t);
				}
			}
		});
	}

	/**
	 * @return the throwable, or an EventFailedException with its message when it cannot be stored
	 */
	private static Object failure(Throwable t) {
		// Serializes into a discarding stream as a test. A throwable that holds anything
		// unserializable is replaced by its message, and its stack trace and cause are lost.
		try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream())) {
			out.writeObject(t);
			return t;
		} catch (Exception e) {
			return new EventFailedException(null, t.getMessage(), null, null, null);
		}
	}
}

package oracle.iam.platform.kernel.dao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.support.TransactionTemplate;

import oracle.iam.platform.Platform;
import oracle.iam.platform.async.AsyncService;
import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.kernel.ChangeType;
import oracle.iam.platform.kernel.OrchestrationEngine.EventStatus;
import oracle.iam.platform.kernel.OrchestrationEngine.ProcessStatus;
import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.impl.EventHandlerProxy;
import oracle.iam.platform.kernel.impl.OrchestrationAsyncTask;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;

/**
 * Reads and writes the processes, events, failed events and beneficiaries of the operational
 * database. A method that takes a UnitOfWork writes through it, in its transaction; the others
 * write in a transaction of their own, or in the caller's when there is one.
 */
public class OrchestrationDao {

	/**
	 * A shared proxy: inside a transaction it uses that transaction's entity manager, outside one
	 * each call gets its own.
	 */
	private final EntityManager em = SharedEntityManagerCreator.createSharedEntityManager(Platform.getEntityManagerFactory());

	/**
	 * Default propagation REQUIRED, so a caller's transaction is joined and otherwise a new one is
	 * begun.
	 */
	private final TransactionTemplate tx = new TransactionTemplate(Platform.getOIMTransactionManager().getTransactionManager());

	private final Session session = new Session();

	/**
	 * Gives the unit of work of the running transaction.
	 */
	public class Session {

		/**
		 * Meant to be called inside a transaction, as write does, so that the unit of work belongs
		 * to it.
		 */
		public UnitOfWork getActiveUnitOfWork() {
			return em.unwrap(UnitOfWork.class);
		}
	}

	public Session getSession() {
		return session;
	}

	public OrchProcess findOrchProcess(long processId) {
		// Null when no process has the id.
		return em.find(OrchProcess.class, processId);
	}

	public OrchEvent findOrchEvent(long eventId) {
		return em.find(OrchEvent.class, eventId);
	}

	public OrchFailedEvent findFailedOrchEvent(long failedEventId) {
		return em.find(OrchFailedEvent.class, failedEventId);
	}

	public Iterator<OrchEvent> findAllEvents(long processId) {
		return list(OrchEvent.class, "SELECT e FROM OrchEvent e WHERE e.orchProcess.id = ?1 ORDER BY e.orderNo", processId).iterator();
	}

	/**
	 * The first failed event in flow order, or null.
	 */
	public OrchEvent getEventWithFailedStatus(long processId) {
		return first(list(OrchEvent.class, "SELECT e FROM OrchEvent e WHERE e.orchProcess.id = ?1 AND e.status = ?2 ORDER BY e.orderNo",
				processId, EventStatus.FAILED.toString()));
	}

	public OrchFailedEvent getFailedEventWithStatus(long processId, long eventId, String status) {
		// The matching record with the lowest id, or null.
		return first(list(OrchFailedEvent.class, "SELECT f FROM OrchFailedEvent f WHERE f.processId = ?1 AND f.eventId = ?2 AND f.status = ?3 ORDER BY f.id",
				processId, eventId, status));
	}

	/**
	 * @return the failed handlers recorded for the event of the process, in order
	 */
	public List<OrchFailedEvent> getFailedEvents(long processId, long eventId) {
		return list(OrchFailedEvent.class, "SELECT f FROM OrchFailedEvent f WHERE f.processId = ?1 AND f.eventId = ?2 ORDER BY f.id", processId, eventId);
	}

	/**
	 * @return the newest child of the process with the status
	 */
	public OrchProcess findChildProcess(long parentProcessId, String status) {
		// Sorting by id descending puts the child created last first.
		return first(list(OrchProcess.class, "SELECT p FROM OrchProcess p WHERE p.parentProcessId = ?1 AND p.status = ?2 ORDER BY p.id DESC",
				parentProcessId, status));
	}

	/**
	 * @return the first child of the change type that still waits to run
	 */
	public OrchProcess getNextChildProcess(long parentProcessId, String changeType) {
		// Sorting by id ascending puts the child created first first.
		return first(list(OrchProcess.class, "SELECT p FROM OrchProcess p WHERE p.parentProcessId = ?1 AND p.changeType = ?2 AND p.status = ?3 ORDER BY p.id",
				parentProcessId, changeType, ProcessStatus.WAITING.toString()));
	}

	public boolean areChildProcessCompleteOrCancel(long parentProcessId, ChangeType changeType) {
		// True also when the process has no child of the change type at all.
		return list(OrchProcess.class, "SELECT p FROM OrchProcess p WHERE p.parentProcessId = ?1 AND p.changeType = ?2 AND p.status NOT IN ?3",
				parentProcessId, changeType.toString(), List.of(ProcessStatus.COMPLETED.toString(), ProcessStatus.MANUAL_COMPLETED.toString(),
						ProcessStatus.CANCELLED.toString(), ProcessStatus.CANCELLED_WITH_COMPENSATION.toString())).isEmpty();
	}

	/**
	 * An empty array when the process has no children.
	 */
	public long[] getChildIds(long processId) {
		return list(Long.class, "SELECT p.id FROM OrchProcess p WHERE p.parentProcessId = ?1 ORDER BY p.id", processId).stream()
				.mapToLong(Long::longValue).toArray();
	}

	/**
	 * @return the processes of the bulk process that failed, or that hold a failed event
	 */
	public ArrayList<Long> getFailedProcessesForBulkProcess(long bulkProcessId) {
		// ?2 is used twice, both times FAILED. EXISTS lists each process once, however many of its
		// events failed.
		return new ArrayList<Long>(list(Long.class, "SELECT p.id FROM OrchProcess p WHERE p.bulkParentId = ?1 AND (p.status = ?2 OR EXISTS "
				+ "(SELECT e FROM OrchEvent e WHERE e.orchProcess = p AND e.status = ?2)) ORDER BY p.id", bulkProcessId, ProcessStatus.FAILED.toString()));
	}

	/**
	 * @return a new process, not yet stored, for the orchestration (or the stored process processId,
	 *         when it is not 0), with one NOTSTARTED event for each handler; a process that depends
	 *         on another waits for it
	 */
	public OrchProcess addEvents(long processId, Iterator<EventHandlerProxy> handlers, AbstractGenericOrchestration orchestration,
			long bulkParentId, long dependentProcessId) {
		// With a processId above 0, the stored process is reused and the handlers and
		// orchestration are not read.
		OrchProcess process = processId > 0 ? findOrchProcess(processId)
				: newProcess(dependentProcessId > 0 ? ProcessStatus.WAITING.toString() : ProcessStatus.ACTIVE.toString(), handlers, orchestration);
		process.setBulkParentId(bulkParentId);
		process.setDependentProcessId(dependentProcessId);
		return process;
	}

	/**
	 * @return a new child process, not yet stored, of the change type
	 */
	public OrchProcess addFurtherChanges(String changeType, long parentProcessId, String status, Iterator<EventHandlerProxy> handlers,
			AbstractGenericOrchestration orchestration) {
		OrchProcess process = newProcess(status, handlers, orchestration);
		process.setChangeType(changeType);
		process.setParentProcessId(parentProcessId);
		return process;
	}

	private OrchProcess newProcess(String status, Iterator<EventHandlerProxy> handlers, AbstractGenericOrchestration orchestration) {
		OrchProcess process = new OrchProcess();
		process.setOrchestration(orchestration);
		process.setContextVal(orchestration.getContextVal());
		process.setStatus(status);
		process.setStage(Stage.VALIDATE.getName());
		// Orders run from 0 in iterator order; the iterator is used up.
		for (int order = 0; handlers.hasNext(); order++) {
			EventHandlerProxy proxy = handlers.next();
			// The back reference fills PROCESS_ID when the cascade persists the event.
			process.getEvents().add(new OrchEvent(process, proxy.getName(), proxy.getStage().getName(), EventStatus.NOTSTARTED.toString(), order));
		}
		return process;
	}

	/**
	 * Stores a new process with its events and beneficiaries; the process given gets the ids. A
	 * process that is stored already is left as it is.
	 */
	public OrchProcess addProcess(OrchProcess process) {
		// Persisting cascades to the events and beneficiaries and sets ids on these same objects.
		if (process.getId() == null)
			tx.executeWithoutResult(status -> em.persist(process));
		return process;
	}

	public void registerObject(OrchProcess process) {
		addProcess(process);
	}

	/**
	 * Stores a FAILED-stage handler record, NOTSTARTED, for each handler; event is null when the
	 * process itself failed.
	 */
	public void addFailedEvents(long processId, OrchEvent event, Iterator<EventHandlerProxy> handlers) {
		// All records are stored in one transaction, so one failed persist stores none. An
		// unstored event also gives event id 0.
		tx.executeWithoutResult(status -> handlers.forEachRemaining(proxy -> em.persist(
				new OrchFailedEvent(processId, event == null ? 0 : event.getId(), proxy.getName(), EventStatus.NOTSTARTED.toString()))));
	}

	/**
	 * Lets the processes that wait for the process run, once it has completed.
	 */
	public void triggerWaitingDependentProcess(OrchProcess process, String status) {
		// Only COMPLETED releases waiting processes; any other status leaves them waiting.
		if (!ProcessStatus.COMPLETED.toString().equals(status))
			return;
		// Each waiting process is set ACTIVE before its task is queued; the tasks then run one at
		// a time in query order.
		for (OrchProcess waiting : list(OrchProcess.class, "SELECT p FROM OrchProcess p WHERE p.dependentProcessId = ?1 AND p.status = ?2",
				process.getId(), ProcessStatus.WAITING.toString())) {
			updateProcessStatus(waiting, ProcessStatus.ACTIVE.toString());
			((AsyncService) Platform.getService(AsyncService.class)).submit(new OrchestrationAsyncTask(waiting.getId()));
		}
	}

	public OrchEvent updateEventStatus(UnitOfWork uow, OrchEvent event, String status, boolean ended) {
		// The unit of work's copy is what gets written at commit. The caller's object is updated
		// too, so it matches without a reload.
		OrchEvent clone = (OrchEvent) uow.readObject(event);
		clone.setStatus(status);
		// The end time goes only to the stored copy, not to the caller's object.
		if (ended)
			clone.setEndTime(new Timestamp(System.currentTimeMillis()));
		event.setStatus(status);
		return clone;
	}

	public OrchEvent updateEventStatus(UnitOfWork uow, OrchEvent event, String status) {
		return updateEventStatus(uow, event, status, false);
	}

	/**
	 * @param ended whether the event ends with this status, so that its end time is kept
	 */
	public void updateEventStatus(OrchEvent event, String status, boolean ended) {
		write(uow -> updateEventStatus(uow, event, status, ended));
	}

	public void updateEventStatus(OrchEvent event, String status) {
		updateEventStatus(event, status, false);
	}

	/**
	 * Sets the status, and the result when it is not null.
	 */
	public void updateEvent(OrchEvent event, String status, Object result, boolean ended) {
		write(uow -> {
			OrchEvent clone = updateEventStatus(uow, event, status, ended);
			// A null result leaves the stored result as it was; updateEventResult with null clears
			// it.
			if (result != null) {
				clone.setResult(result);
				event.setResult(result);
			}
		});
	}

	public void updateEventResult(OrchEvent event, Object result) {
		write(uow -> {
			((OrchEvent) uow.readObject(event)).setResult(result);
			event.setResult(result);
		});
	}

	/**
	 * Also stores the context that the process holds: the engine sets the process id in it once
	 * the process is stored.
	 */
	public void updateProcessStage(UnitOfWork uow, OrchProcess process, String stage) {
		OrchProcess clone = (OrchProcess) uow.readObject(process);
		clone.setStage(stage);
		// The context is taken from the caller's object, so context set on it since it was loaded
		// is stored too.
		clone.setContextVal(process.getContextVal());
		process.setStage(stage);
	}

	public void updateProcessStage(UnitOfWork uow, OrchProcess process, String stage, String status) {
		// The stage and status are written through the same unit of work, so they commit together.
		updateProcessStage(uow, process, stage);
		updateProcessStatus(uow, process, status);
	}

	public void updateProcessStage(OrchProcess process, String stage) {
		write(uow -> updateProcessStage(uow, process, stage));
	}

	public void updateProcessStatus(UnitOfWork uow, OrchProcess process, String status) {
		((OrchProcess) uow.readObject(process)).setStatus(status);
		process.setStatus(status);
	}

	public void updateProcessStatus(OrchProcess process, String status) {
		write(uow -> updateProcessStatus(uow, process, status));
	}

	public void updateRetryCount(OrchProcess process, int retryCount) {
		write(uow -> ((OrchProcess) uow.readObject(process)).setRetryCount(retryCount));
		// The in-memory count changes only after the write succeeded; a failed write leaves the
		// object unchanged.
		process.setRetryCount(retryCount);
	}

	/**
	 * Also stores the context that the process holds, as updateProcessStage does.
	 */
	public void updateOrchestration(OrchProcess process, AbstractGenericOrchestration orchestration) {
		write(uow -> {
			OrchProcess clone = (OrchProcess) uow.readObject(process);
			// This also writes the entity type and operation of the new orchestration.
			clone.setOrchestration(orchestration);
			clone.setContextVal(process.getContextVal());
		});
		// Set only after the write succeeded.
		process.setOrchestration(orchestration);
	}

	/**
	 * Deletes the events of the process that have not started.
	 */
	public void deleteEvents(UnitOfWork uow, long processId) {
		// Only NOTSTARTED events go; events that began or ended stay.
		deleteEvents(uow, processId, EventStatus.NOTSTARTED.toString(), null);
	}

	public void deleteEvents(long processId) {
		write(uow -> deleteEvents(uow, processId));
	}

	/**
	 * Deletes the events of the process in the status, but for those of the finalization stage.
	 */
	public void deleteEventsButFinalization(UnitOfWork uow, long processId, String status) {
		deleteEvents(uow, processId, status, Stage.FINALIZATION.getName());
	}

	private void deleteEvents(UnitOfWork uow, long processId, String status, String keptStage) {
		// Removing an event from the managed list deletes its row at commit through orphanRemoval.
		// A null keptStage matches no stage, so nothing is kept back. The caller's process object
		// keeps its events.
		process(uow, processId).getEvents().removeIf(e -> status.equals(e.getStatus()) && !e.getStage().equals(keptStage));
	}

	public void updateFailedEventStatus(UnitOfWork uow, OrchFailedEvent failedEvent, String status) {
		((OrchFailedEvent) uow.readObject(failedEvent)).setStatus(status);
		failedEvent.setStatus(status);
	}

	public void updateFailedEventStatus(OrchFailedEvent failedEvent, String status) {
		write(uow -> updateFailedEventStatus(uow, failedEvent, status));
	}

	public void updateFailedEventStatusResponse(OrchFailedEvent failedEvent, String status, String response) {
		write(uow -> {
			// The status and response are written in one transaction.
			updateFailedEventStatus(uow, failedEvent, status);
			((OrchFailedEvent) uow.readObject(failedEvent)).setResponse(response);
		});
		// Set on the caller's object only after the write succeeded.
		failedEvent.setResponse(response);
	}

	public void deleteFailedEvents(UnitOfWork uow, long processId, long eventId) {
		// Deletes every record of the pair, whatever its status; event id 0 selects the records of
		// the process itself.
		uow.deleteAllObjects(uow.readAllObjects(OrchFailedEvent.class,
				new ExpressionBuilder().get("processId").equal(processId).and(new ExpressionBuilder().get("eventId").equal(eventId))));
	}

	/**
	 * Records the users that the process is for.
	 *
	 * @param withContext whether each keeps the type and key of the current context
	 */
	public void populateOrchTargetUsers(long processId, String[] targetUserIds, boolean withContext) {
		// An empty array adds nothing. Each beneficiary is persisted by cascade from the process.
		write(uow -> {
			OrchProcess process = process(uow, processId);
			for (String targetUserId : targetUserIds) {
				OrchBeneficiary beneficiary = new OrchBeneficiary();
				beneficiary.setProcess(process);
				beneficiary.setTargetUserID(targetUserId);
				if (withContext) {
					// Read from the calling thread's context, so this must run on the thread that
					// holds it.
					beneficiary.setContextType(ContextManager.getContextType());
					beneficiary.setContextid(ContextManager.getContextKey());
				}
				process.getBeneficiaries().add(beneficiary);
			}
		});
	}

	private OrchProcess process(UnitOfWork uow, long processId) {
		// The process must be stored; a missing id gives null.
		return (OrchProcess) uow.readObject(OrchProcess.class, new ExpressionBuilder().get("id").equal(processId));
	}

	private void write(Consumer<UnitOfWork> work) {
		// The unit of work is fetched inside the transaction, so it is the one that transaction
		// began or joined.
		tx.executeWithoutResult(status -> work.accept(session.getActiveUnitOfWork()));
	}

	private <T> List<T> list(Class<T> type, String jpql, Object... parameters) {
		TypedQuery<T> query = em.createQuery(jpql, type);
		// Positional parameters count from 1, matching ?1, ?2 in the query text.
		for (int i = 0; i < parameters.length; i++)
			query.setParameter(i + 1, parameters[i]);
		return query.getResultList();
	}

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	static byte[] serialize(Object object) {
		// Null maps to null, so a stored null stays null.
		if (object == null)
			return null;
		try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
			out.flush();
			return bytes.toByteArray();
		} catch (Exception e) {
			// An object that cannot be serialized surfaces as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	static Object deserialize(byte[] bytes) {
		if (bytes == null)
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException {
				// Resolves through the thread's context class loader without initializing the
				// class, so classes visible to that loader can be read back.
				return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
			}
		}) {
			return in.readObject();
		} catch (Exception e) {
			// Unreadable bytes surface as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Tests the orchestration engine and its DAO against the platform's shared context and transaction
 * manager. The first test seeds context values, runs one synchronous and one asynchronous
 * orchestration, and uses the record kept in Handlers to check that each run sees its own process
 * id and the seeded marker, and that the stored context holds the real id. The second checks the
 * beneficiary rows of a child process. The third checks a nested REQUIRES_NEW transaction inside
 * an outer one that is rolled back.
 */
package oracle.iam.platform.kernel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;

import oracle.iam.platform.Platform;

import oracle.iam.platform.context.ContextAwareNumber;
import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.dao.OrchBeneficiary;
import oracle.iam.platform.kernel.dao.OrchProcess;
import oracle.iam.platform.kernel.dao.OrchestrationDao;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.tx.OIMTransactionCallbackWithoutResult;
import oracle.iam.platform.tx.OIMTransactionManager;

class PlatformServicesTest {

	private final OrchestrationEngineImpl engine = new OrchestrationEngineImpl();

	private final OrchestrationDao dao = KernelObjFactory.getInstance().getOrchestrationDao();

	@Test
	void eachProcessRunsUnderItsStoredContextWithItsOwnId() throws Exception {
		ContextManager.loadWrappedContext(null);
		ContextManager.setValue("Marker", new ContextAwareNumber(4242));
		// The placeholder stands for the id of the orchestration being run; the assertions below
		// expect the engine to replace it with the real process id, both in what the handler sees
		// and in the stored context.
		ContextManager.setValue(OrchestrationEngineImpl.CURR_ORCH_ID_PLACEHOLDER, OrchestrationEngineImpl.CURR_ORCH_ID_PLACEHOLDER_VAL);
		long first = engine.orchestrate(Handlers.orchestration("User", "CREATE"), Stage.VALIDATE, true).getProcessId();
		// Handlers records the orchestration id and the marker seen by the last handler, so
		// [first, 4242] shows the id was swapped in before the handler ran.
		assertEquals(List.of(first, 4242L), Handlers.lastContext);
		String stored = engine.getOrchestration(first).getContextVal();
		assertTrue(stored.contains("<context-value name=\"CURRENT_ORCH_ID\" class=\"oracle.iam.platform.context.ContextAwareNumber\"><numeric-value>"
				+ first + "</numeric-value></context-value>"), stored);
		assertFalse(stored.contains(OrchestrationEngineImpl.CURR_ORCH_ID_PLACEHOLDER));
		Orchestration orchestration = Handlers.orchestration("User", "CREATE");
		orchestration.setSync(false);
		long second = engine.orchestrate(orchestration, Stage.VALIDATE, true).getProcessId();
		// The async run ends on another thread, so the test polls until a handler on the
		// AsyncService thread has recorded the second process's id with the same marker.
		Handlers.await(() -> "AsyncService".equals(Handlers.lastThread) && List.of(second, 4242L).equals(Handlers.lastContext));
	}

	@Test
	void beneficiariesOfAChildChangeKeepTheContextTypeAndKey() {
		ContextManager.loadWrappedContext("<context type=\"ADMIN\" key=\"k1\"></context>");
		long processId = engine.orchestrate(Handlers.orchestration("Changes", "CREATE")).getProcessId();
		// Only the first child's beneficiaries are checked: one for user u1 and one carrying the
		// context type ADMIN and key k1 loaded above.
		List<OrchBeneficiary> beneficiaries = dao.findOrchProcess(engine.getProcessState(processId).getChildren()[0]).getBeneficiaries();
		assertEquals(2, beneficiaries.size());
		assertEquals("u1", beneficiaries.get(0).getTargetUserID());
		assertEquals("ADMIN", beneficiaries.get(1).getContextType());
		assertEquals("k1", beneficiaries.get(1).getContextid());
	}

	@Test
	void requiresNewCommitsOnItsOwnAndRollbackOnlyUndoes() {
		OrchProcess process = dao.addProcess(dao.addEvents(0, Collections.emptyIterator(), Handlers.orchestration("User", "CREATE"), 0, 0));
		OIMTransactionManager txManager = Platform.getOIMTransactionManager();
		txManager.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		txManager.execute(new OIMTransactionCallbackWithoutResult() {
			public void processWithoutResult(TransactionStatus outer) {
				dao.updateProcessStatus(process, "WAITING");
				txManager.execute(new OIMTransactionCallbackWithoutResult() {
					public void processWithoutResult(TransactionStatus inner) {
						dao.updateProcessStage(dao.getSession().getActiveUnitOfWork(), process, "action");
					}
				});
				// Only the outer transaction is marked rollback-only, so its WAITING status is
				// undone while the stage written by the inner REQUIRES_NEW transaction, which
				// committed on its own, stays.
				outer.setRollbackOnly();
			}
		});
		OrchProcess stored = dao.findOrchProcess(process.getId());
		assertEquals("action", stored.getStage());
		// ACTIVE is the status the process had before the outer transaction changed it.
		assertEquals("ACTIVE", stored.getStatus());
	}
}

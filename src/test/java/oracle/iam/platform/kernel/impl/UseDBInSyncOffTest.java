/*
 * Checks that, with USE_DB_SYNC stored as false, a synchronous orchestration still completes and
 * its records are written to the database once it ends.
 */
package oracle.iam.platform.kernel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.iam.platform.Platform;
import oracle.iam.platform.kernel.OrchestrationEngine.ProcessStatus;
import oracle.iam.platform.kernel.vo.OrchestrationResult;

/**
 * Runs in a JVM of its own, so that the engine's class loads after the setting is stored.
 */
class UseDBInSyncOffTest {

	@BeforeAll
	static void storeTheSetting() throws Exception {
		try (Connection conn = Platform.getOperationalDS().getConnection()) {
			conn.createStatement().execute("INSERT INTO KERNEL_SETTINGS (USE_DB_SYNC) VALUES ('false')");
		}
	}

	@Test
	void synchronousProcessIsStoredOnlyWhenItEnds() {
		OrchestrationResult result = new OrchestrationEngineImpl().orchestrate(Handlers.orchestration("User", "CREATE"));
		// A recorded process id of 0 shows the handler ran without a stored id; afterwards
		// getStatus finds six status entries for the returned id.
		assertEquals(0, Handlers.lastProcessId);
		assertEquals(ProcessStatus.COMPLETED, result.getProcessStatus());
		assertEquals(6, new OrchestrationEngineImpl().getStatus(result.getProcessId()).size());
	}
}

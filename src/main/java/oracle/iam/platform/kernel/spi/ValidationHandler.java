/*
 * Two overloads split validation by the kind of orchestration: one for a single entity and one for
 * a bulk orchestration.
 */
package oracle.iam.platform.kernel.spi;

import oracle.iam.platform.kernel.vo.BulkOrchestration;
import oracle.iam.platform.kernel.vo.Orchestration;

/**
 * Validates an orchestration; it fails by throwing.
 */
public interface ValidationHandler extends EventHandler {

	void validate(long processId, long eventId, Orchestration orchestration);

	void validate(long processId, long eventId, BulkOrchestration orchestration);
}

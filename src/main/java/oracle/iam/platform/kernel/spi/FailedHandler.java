package oracle.iam.platform.kernel.spi;

import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.FailedEventResult;

/**
 * A handler configured for a failed stage (and the event it answers) or for the CHANGEFAILED
 * stage (and the change type it answers).
 */
public interface FailedHandler extends EventHandler {

	/**
	 * @return the answer to the failure, or null to leave the failed event pending until
	 *         setFailedEventResult or handleFailed answers it
	 */
	FailedEventResult execute(long processId, long failedEventId, AbstractGenericOrchestration orchestration);
}

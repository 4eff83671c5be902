package oracle.iam.platform.kernel.spi;

import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.EventResult;

/**
 * A handler of the postprocess stage, and of the finalization stage; an asynchronous one reports through setEventResult.
 */
public interface PostProcessHandler extends EventHandler {

	/**
	 * @return what the engine stores for the event
	 */
	EventResult execute(long processId, long eventId, AbstractGenericOrchestration orchestration);

	/**
	 * Undoes what execute did for the event, as when a failure is answered with COMPENSATE.
	 */
	void compensate(long processId, long eventId, AbstractGenericOrchestration orchestration);
}

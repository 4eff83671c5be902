package oracle.iam.platform.kernel.spi;

import java.io.Serializable;

import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;

/**
 * A handler of the action stage; an asynchronous one reports through setActionResult.
 */
public interface ActionHandler extends EventHandler {

	/**
	 * @return what the engine stores for the event: the result of the action
	 */
	Serializable execute(long processId, long eventId, AbstractGenericOrchestration orchestration);

	/**
	 * Undoes what execute did for the event, as when a failure is answered with COMPENSATE.
	 */
	void compensate(long processId, long eventId, AbstractGenericOrchestration orchestration);
}

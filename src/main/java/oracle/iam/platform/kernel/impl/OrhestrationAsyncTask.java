package oracle.iam.platform.kernel.impl;

import java.io.Serializable;
import java.util.logging.Level;

import oracle.iam.platform.kernel.ChangeType;
import oracle.iam.platform.kernel.vo.EventResult;
import oracle.iam.platform.kernel.vo.FailedEventResult;

/**
 * A step of a process that runs on the async service: each form resumes the process through the
 * engine's matching entry.
 */
public class OrhestrationAsyncTask implements Runnable {

	private final OrchestrationEngineImpl engine = new OrchestrationEngineImpl();

	private final Runnable work;

	/**
	 * Runs the events of the process.
	 */
	public OrhestrationAsyncTask(long processId) {
		work = () -> engine.resumeProcess(processId, false);
	}

	OrhestrationAsyncTask(long processId, boolean triggerPostprocess) {
		work = () -> engine.resumeProcess(processId, false, triggerPostprocess);
	}

	OrhestrationAsyncTask(long processId, ChangeType changeType) {
		work = () -> engine.resumeProcess(processId, false, changeType);
	}

	OrhestrationAsyncTask(long processId, long eventId, EventResult result) {
		work = () -> engine.resumeProcess(processId, result, false);
	}

	OrhestrationAsyncTask(long processId, long eventId, boolean eventFailed) {
		work = () -> new OrchProcessData(engine, processId, false).fail(eventId);
	}

	OrhestrationAsyncTask(long processId, Serializable actionResult) {
		work = () -> engine.resumeProcess(processId, (Object) actionResult);
	}

	OrhestrationAsyncTask(long processId, FailedEventResult result, boolean cancelFailed) {
		work = () -> engine.resumeProcess(processId, result, cancelFailed);
	}

	OrhestrationAsyncTask(long processId, CancelEvent cancelEvent) {
		work = () -> engine.resumeProcess(processId, false, cancelEvent);
	}

	@Override
	public void run() {
		try {
			work.run();
		} catch (Throwable t) {
			__.LOGGER.log(Level.WARNING, t.getMessage(), t);
		}
	}
}

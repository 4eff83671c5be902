/*
 * An immutable value for one step of a process. The short constructor describes a step that has no
 * event yet, and the full constructor describes one whose event exists.
 */
package oracle.iam.platform.kernel.vo;

import java.io.Serializable;

import oracle.iam.platform.kernel.OrchestrationEngine.EventStatus;
import oracle.iam.platform.kernel.Stage;

/**
 * One step of a process: a handler of the flow, and once it has an event its id, status and result.
 */
public class OrchestrationStep implements Serializable {

	private final long eventId;

	private final String name;

	private final boolean sync;

	private final Stage stage;

	private final EventStatus status;

	private final Object result;

	public OrchestrationStep(String name, boolean sync, Stage stage) {
		// A step without an event gets event id 0, and its status and result are null.
		this(0, name, sync, stage, null, null);
	}

	public OrchestrationStep(long eventId, String name, boolean sync, Stage stage, EventStatus status, Object result) {
		this.eventId = eventId;
		this.name = name;
		this.sync = sync;
		this.stage = stage;
		this.status = status;
		this.result = result;
	}

	public long getEventId() {
		return eventId;
	}

	public String getName() {
		return name;
	}

	public boolean isSync() {
		return sync;
	}

	public Stage getStage() {
		return stage;
	}

	public EventStatus getStatus() {
		return status;
	}

	public Object getResult() {
		return result;
	}
}

/*
 * An immutable record pairs one event's id and name with its warnings. The list is kept as the
 * reference it was given, so later changes to that list show through.
 */
package oracle.iam.platform.kernel.vo;

import java.io.Serializable;
import java.util.List;

/**
 * The warnings that one event of a process reported.
 */
public class EventWarnings implements Serializable {

	private final long eventId;

	private final String eventName;

	private final List<String> warnings;

	public EventWarnings(long eventId, String eventName, List<String> warnings) {
		this.eventId = eventId;
		this.eventName = eventName;
		this.warnings = warnings;
	}

	public long getEventId() {
		return eventId;
	}

	public String getEventName() {
		return eventName;
	}

	public List<String> getWarnings() {
		return warnings;
	}
}

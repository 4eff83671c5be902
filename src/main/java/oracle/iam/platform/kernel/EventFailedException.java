package oracle.iam.platform.kernel;

import java.io.Serializable;

/**
 * Thrown by a handler, or reported through setEventResult, when an event fails.
 */
public class EventFailedException extends OrchestrationException {

	/**
	 * The error code and data become readable through OrchestrationException. The event name is
	 * not kept.
	 */
	public EventFailedException(String errorCode, String message, Serializable[] errorData, String eventName, Throwable cause) {
		super(message, cause);
		setErrorCode(errorCode);
		setErrorData(errorData);
	}
}

/*
 * An unchecked OrchestrationException whose message is the one its constructor is given.
 */
package oracle.iam.platform.kernel;

public class AsyncEventException extends OrchestrationException {

	public AsyncEventException(long processId, String changeType, String entityType, String operation, String message) {
		super(message);
	}
}

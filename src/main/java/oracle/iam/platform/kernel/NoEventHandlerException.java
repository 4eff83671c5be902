/*
 * Unchecked OrchestrationException whose message is exactly the text given to its constructor.
 */
package oracle.iam.platform.kernel;

public class NoEventHandlerException extends OrchestrationException {

	public NoEventHandlerException(String entityType, String operation, String message) {
		super(message);
	}
}

/*
 * Unchecked OrchestrationException with just a message, unlike ValidationFailedException, which
 * also takes a cause.
 */
package oracle.iam.platform.kernel;

public class ValidationException extends OrchestrationException {

	public ValidationException(String message) {
		super(message);
	}
}

package oracle.iam.platform.kernel;

/**
 * An orchestration did not pass validation; the cause tells why.
 */
public class ValidationFailedException extends OrchestrationException {

	/**
	 * The message is taken from the cause.
	 */
	public ValidationFailedException(Throwable cause) {
		super(cause);
	}

	public ValidationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}

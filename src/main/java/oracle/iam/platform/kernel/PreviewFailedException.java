/*
 * Unchecked; the message joins entity type and operation with a dot, so User and create give
 * User.create, and the cause is kept.
 */
package oracle.iam.platform.kernel;

public class PreviewFailedException extends OrchestrationException {

	public PreviewFailedException(String entityType, String operation, Throwable cause) {
		super(entityType + "." + operation, cause);
	}
}

/*
 * Checked exception that callers must catch or declare, with the message as given.
 */
package oracle.iam.platform.kernel;

public class FailedEventResultIsNullException extends Exception {

	public FailedEventResultIsNullException(long processId, String message) {
		super(message);
	}
}

/*
 * Checked exception with the message passed in, to be caught or declared.
 */
package oracle.iam.platform.kernel;

public class ProcessNotInFailedStageException extends Exception {

	public ProcessNotInFailedStageException(long processId, String message) {
		super(message);
	}
}

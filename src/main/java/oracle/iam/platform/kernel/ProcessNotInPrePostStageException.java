/*
 * Checked exception holding the given message, which callers catch or declare.
 */
package oracle.iam.platform.kernel;

public class ProcessNotInPrePostStageException extends Exception {

	public ProcessNotInPrePostStageException(long processId, long eventId, String message) {
		super(message);
	}
}

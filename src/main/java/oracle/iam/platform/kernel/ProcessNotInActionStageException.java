/*
 * Checked exception carrying the given message; callers must catch or declare it.
 */
package oracle.iam.platform.kernel;

public class ProcessNotInActionStageException extends Exception {

	public ProcessNotInActionStageException(long processId, long eventId, String message) {
		super(message);
	}
}

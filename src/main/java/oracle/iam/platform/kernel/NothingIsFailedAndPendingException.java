/*
 * Checked exception carrying the message passed in, which callers must catch or declare.
 */
package oracle.iam.platform.kernel;

public class NothingIsFailedAndPendingException extends Exception {

	public NothingIsFailedAndPendingException(long processId, String message) {
		super(message);
	}
}

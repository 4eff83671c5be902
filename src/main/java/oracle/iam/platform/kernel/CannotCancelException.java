/*
 * A checked exception, so callers must catch or declare it; its message is the one given.
 */
package oracle.iam.platform.kernel;

public class CannotCancelException extends Exception {

	public CannotCancelException(long processId, String message) {
		super(message);
	}
}

/*
 * Checked exception made with no message or cause, so getMessage returns null.
 */
package oracle.iam.platform.kernel;

public class InvalidStageException extends Exception {

	public InvalidStageException() {
		super();
	}
}

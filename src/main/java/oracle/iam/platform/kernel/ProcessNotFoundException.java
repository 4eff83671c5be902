/*
 * Checked exception whose message is the process id as text, so 42 gives 42.
 */
package oracle.iam.platform.kernel;

public class ProcessNotFoundException extends Exception {

	public ProcessNotFoundException(long processId) {
		super(String.valueOf(processId));
	}
}

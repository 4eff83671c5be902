package oracle.iam.platform.utils;

/**
 * Carries any throwable, checked or not, out of code that may only throw unchecked exceptions.
 */
public class SuperRuntimeException extends RuntimeException {

	/**
	 * The original throwable stays reachable through getCause.
	 */
	public SuperRuntimeException(Throwable cause) {
		super(cause);
	}
}

package oracle.iam.platform.kernel;

import java.io.Serializable;

/**
 * Root of the kernel's unchecked exceptions: carries the process it concerns and an error code
 * with its data.
 */
public class OrchestrationException extends RuntimeException {

	/**
	 * 0 until setProcessID is called; no constructor sets it.
	 */
	private long processID;

	private String errorCode;

	private Serializable[] errorData;

	public OrchestrationException(String message) {
		super(message);
	}

	public OrchestrationException(Throwable cause) {
		super(cause);
	}

	public OrchestrationException(String message, Throwable cause) {
		super(message, cause);
	}

	public long getProcessID() {
		return processID;
	}

	public void setProcessID(long processID) {
		this.processID = processID;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public Serializable[] getErrorData() {
		return errorData;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setErrorData(Serializable[] errorData) {
		this.errorData = errorData;
	}
}

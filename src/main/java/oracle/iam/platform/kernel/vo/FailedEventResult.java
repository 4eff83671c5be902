package oracle.iam.platform.kernel.vo;

import java.io.Serializable;

/**
 * The answer to a failed event.
 */
public class FailedEventResult implements Serializable {

	public enum Response {
		/** No answer: the process stays failed. */
		NULL,
		/** Run the failed event again. */
		RETRY,
		/** Take the failed event as done by hand, and go on. */
		MANUAL_COMPLETE,
		/** Give the process up. */
		ABANDON,
		/** Compensate the completed events, and end the process. */
		COMPENSATE
	}

	/**
	 * Null only when null is passed; Response.NULL is the explicit no-answer.
	 */
	private final Response response;

	/**
	 * The no-argument form answers NULL, so the process stays failed.
	 */
	public FailedEventResult() {
		this(Response.NULL);
	}

	public FailedEventResult(Response response) {
		this.response = response;
	}

	public Response getResponse() {
		return response;
	}
}

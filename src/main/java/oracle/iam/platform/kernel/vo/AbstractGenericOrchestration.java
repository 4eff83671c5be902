package oracle.iam.platform.kernel.vo;

import java.io.Serializable;

/**
 * An operation such as CREATE, MODIFY or DELETE on a target, run in the caller's thread unless it
 * is made asynchronous, with the context that it runs in.
 */
public abstract class AbstractGenericOrchestration implements Serializable {

	/**
	 * The target's type and operation choose which handlers run.
	 */
	private final OrchestrationTarget target;

	private final String operation;

	/**
	 * True by default, so an orchestration runs in the caller's thread unless setSync(false) is
	 * called.
	 */
	private boolean sync = true;

	/**
	 * Null until set.
	 */
	private String contextVal;

	protected AbstractGenericOrchestration(OrchestrationTarget target, String operation) {
		this.target = target;
		this.operation = operation;
	}

	public OrchestrationTarget getTarget() {
		return target;
	}

	public String getOperation() {
		return operation;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public String getContextVal() {
		return contextVal;
	}

	public void setContextVal(String contextVal) {
		this.contextVal = contextVal;
	}
}

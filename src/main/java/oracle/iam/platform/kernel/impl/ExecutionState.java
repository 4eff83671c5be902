package oracle.iam.platform.kernel.impl;

/**
 * The state that a run of an orchestration carries: the bulk process that it belongs to, if any.
 */
class ExecutionState {

	private final long bulkParentProcessId;

	ExecutionState() {
		// 0 stands for no bulk parent.
		this(0);
	}

	ExecutionState(long bulkParentProcessId) {
		this.bulkParentProcessId = bulkParentProcessId;
	}

	long getBulkParentProcessId() {
		return bulkParentProcessId;
	}
}

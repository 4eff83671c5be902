package oracle.iam.platform.kernel.impl;

/**
 * A request to cancel a process: whether its completed events are compensated, whether its
 * children are cancelled too, and whether the cancel came from a child, so that the parent is
 * cancelled in turn.
 */
class CancelEvent {

	private final boolean compensate;

	private final boolean cascade;

	/**
	 * Only the three-argument constructor sets this; the two-argument one leaves it false.
	 */
	private final boolean cancelByChild;

	CancelEvent(boolean compensate, boolean cascade) {
		this(compensate, cascade, false);
	}

	CancelEvent(boolean compensate, boolean cascade, boolean cancelByChild) {
		this.compensate = compensate;
		this.cascade = cascade;
		this.cancelByChild = cancelByChild;
	}

	boolean isCompensate() {
		return compensate;
	}

	boolean isCascade() {
		return cascade;
	}

	boolean isCancelByChild() {
		return cancelByChild;
	}
}

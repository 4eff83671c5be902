package oracle.iam.platform.kernel;

/**
 * How a child process came from its parent: a restart of it, or a change that runs at once or
 * after the parent's events.
 */
public enum ChangeType {
	/**
	 * Constant names are stored through toString as CHANGE_TYPE, so renaming one changes the
	 * stored values.
	 */
	restart,
	immediate,
	deferred
}

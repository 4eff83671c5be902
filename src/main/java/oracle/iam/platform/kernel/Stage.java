package oracle.iam.platform.kernel;

/**
 * The stages of an orchestration process, each with the name under which it is stored. A failed
 * stage is named after its stage with "-failed" appended.
 */
public enum Stage {
	VALIDATE("validate"),
	PREPROCESS("preprocess"),
	ACTION("action"),
	POSTPROCESS("postprocess"),
	FINALIZATION("finalization"),
	IMMEDIATECHANGE("immediatechange"),
	DEFERREDCHANGE("deferredchange"),
	VETO("veto"),
	CANCELLED("cancelled"),
	FAILED("failed"),
	CHANGEFAILED("changefailed"),
	PREVIEW("preview"),
	/**
	 * The stored name of each of these is its stage's name followed by -failed.
	 */
	VALIDATE_FAILED("validate-failed"),
	PREPROCESS_FAILED("preprocess-failed"),
	ACTION_FAILED("action-failed"),
	POSTPROCESS_FAILED("postprocess-failed"),
	FINALIZATION_FAILED("finalization-failed");

	/**
	 * This name, not the constant name, is what the STAGE columns hold.
	 */
	private final String name;

	private Stage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the stage stored under name, or null when there is none
	 */
	public static Stage getStage(String name) {
		// A name matching no stage, including null, gives null.
		for (Stage stage : values()) {
			if (stage.name.equals(name))
				return stage;
		}
		return null;
	}
}

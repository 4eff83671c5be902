package oracle.iam.platform.kernel.vo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An orchestration of one entity, with the parameters of the change and the users it is for.
 */
public class Orchestration extends AbstractGenericOrchestration {

	/**
	 * Kept as given, so later changes by the caller show here.
	 */
	private final HashMap<String, Serializable> parameters;

	/**
	 * Null until set.
	 */
	private String[] targetUserIds;

	public Orchestration(OrchestrationTarget target, String operation, HashMap<String, Serializable> parameters) {
		super(target, operation);
		this.parameters = parameters;
	}

	public HashMap<String, Serializable> getParameters() {
		return parameters;
	}

	public String[] getTargetUserIds() {
		return targetUserIds;
	}

	public void setTargetUserIds(String[] targetUserIds) {
		this.targetUserIds = targetUserIds;
	}
}

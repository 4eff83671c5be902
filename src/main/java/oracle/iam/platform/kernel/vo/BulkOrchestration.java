package oracle.iam.platform.kernel.vo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An orchestration of several entities: one parameter map for each, or one map for all.
 */
public class BulkOrchestration extends AbstractGenericOrchestration {

	/**
	 * One map per entity, or a single map applied to every entity.
	 */
	private final HashMap<String, Serializable>[] bulkParameters;

	public BulkOrchestration(OrchestrationTarget target, String operation, HashMap<String, Serializable>[] bulkParameters) {
		super(target, operation);
		this.bulkParameters = bulkParameters;
	}

	/**
	 * The array as held, not a copy; changes to it show in the orchestration.
	 */
	public HashMap<String, Serializable>[] getBulkParameters() {
		return bulkParameters;
	}
}

package oracle.iam.platform.kernel.vo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An orchestration whose process is stored at once, and whose postprocess and finalization stages
 * run on the async service.
 */
public class PostProcessOnly extends Orchestration {

	/**
	 * Holds the same data as Orchestration; only the class marks its different handling.
	 */
	public PostProcessOnly(OrchestrationTarget target, String operation, HashMap<String, Serializable> parameters) {
		super(target, operation, parameters);
	}
}

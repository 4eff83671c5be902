package oracle.iam.platform.kernel.spi;

import oracle.iam.platform.kernel.PreviewFailedException;
import oracle.iam.platform.kernel.vo.BulkOrchestration;
import oracle.iam.platform.kernel.vo.Orchestration;

/**
 * Shows what an entity would be once an orchestration has run.
 */
public interface EntityPreviewer extends EventHandler {

	/**
	 * The default previewer gives null for DELETE and fails for an operation it has no handler
	 * for.
	 */
	Object preview(Orchestration orchestration) throws PreviewFailedException;

	/**
	 * The default previewer gives an array with one entity per existing entity.
	 */
	Object preview(BulkOrchestration orchestration);
}

/*
 * Builds what an entity would look like after an orchestration's change without saving it. For
 * CREATE and MODIFY it copies the existing entity, or starts a new one of the target type, and
 * applies every parameter as an attribute. DELETE previews as null. Any other operation fails with
 * PreviewFailedException. The bulk form previews each existing entity in order and returns the
 * results as an array.
 */
package oracle.iam.platform.kernel.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Level;

import oracle.iam.platform.entitymgr.vo.Entity;
import oracle.iam.platform.kernel.NoEventHandlerException;
import oracle.iam.platform.kernel.PreviewFailedException;
import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.resources.LRB;
import oracle.iam.platform.kernel.spi.EntityPreviewer;
import oracle.iam.platform.kernel.vo.BulkOrchestration;
import oracle.iam.platform.kernel.vo.MutableEntity;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationTarget;

/**
 * This class does following
 * 1) previews eventually saved entity durng runtime
 */
public class DefaultEntityPreviewer implements EntityPreviewer {

	@Override
	public void initialize(HashMap<String, String> hashMap) {
	}

	private Object preview(String entityType, String operation, Entity original,
			HashMap<String, ? extends Serializable> params) {

		try {
			KernelLogger.LOGGER.log(Level.INFO, "IAM-0080012", entityType + "." + operation);
			// A null operation throws here, inside the try, and comes back wrapped in
			// PreviewFailedException.
			if (operation.equals("CREATE") || operation.equals("MODIFY")) {
				MutableEntity entity = null;
				if (original != null)
					entity = new MutableEntity(original);
				else
					entity = new MutableEntity(entityType);
				// Parameters override attributes copied from the original; a null parameter map
				// also ends up wrapped in PreviewFailedException.
				for (String attrName : params.keySet()) {
					entity.setAttribute(attrName, params.get(attrName));
				}
				return entity;
			} else if (operation.equals("DELETE")) {
				return null;
			}else{
				throw new PreviewFailedException(entityType, operation, new NoEventHandlerException(entityType, operation, LRB.DEFAULT.getString("IAM-0080031", new Object[]{Stage.PREVIEW.getName()})));
			}
			
		} catch (PreviewFailedException e) {
			// Rethrown unchanged so it is not wrapped again by the generic catch.
			throw e;
		} catch (Exception e) {
			throw new PreviewFailedException(entityType, operation, e);
		}
	}

	@Override
	public Object preview(BulkOrchestration orchChange) {
		HashMap<String, ? extends Serializable>[] params = orchChange.getBulkParameters();
		OrchestrationTarget target = orchChange.getTarget();
		Object[] existing = target.getAllExisting();
		int len = existing.length;
		Object[] objs = new Object[len];
		for (int i = 0; i < len; i++) {
			// One map is shared by all entities; otherwise maps pair up by index. Example: 3
			// existing with 1 map uses params[0] three times, while 3 with 3 pairs them, so
			// several maps need at least one per entity.
			HashMap<String, ? extends Serializable> parameters = (params.length == 1) ? params[0] : params[i];
			objs[i] = preview(target.getType(), orchChange.getOperation(), (Entity)existing[i], parameters);
		}
		return objs;
	}

	@Override
	public Object preview(Orchestration orchestration) throws PreviewFailedException {
		OrchestrationTarget target = orchestration.getTarget();
		String entityType = target.getType();
		String operation = orchestration.getOperation();
		Object orgEntity = target.getExisting();
		HashMap<String, ? extends Serializable> params = orchestration.getParameters();
		return preview(entityType, operation, (Entity)orgEntity, params);
	}
}

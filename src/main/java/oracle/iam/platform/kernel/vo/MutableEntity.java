package oracle.iam.platform.kernel.vo;

import java.io.Serializable;
import java.util.HashMap;

import oracle.iam.platform.entitymgr.vo.Entity;

/**
 * An entity whose attributes can be set, as a change would leave it.
 */
public class MutableEntity extends Entity {

	public MutableEntity(Entity entity) {
		super(entity);
	}

	public MutableEntity(String entityType) {
		// Starts with an empty map, so every attribute comes from setAttribute.
		super(entityType, new HashMap<String, Serializable>());
	}

	public void setAttribute(String name, Serializable value) {
		// Adds the attribute, or replaces its value when already present.
		attributes.put(name, value);
	}
}

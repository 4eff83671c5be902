package oracle.iam.platform.entitymgr.vo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An entity of a type, with its attributes.
 */
public class Entity implements Serializable {

	private final String entityType;

	protected final HashMap<String, Serializable> attributes;

	public Entity(String entityType, HashMap<String, Serializable> attributes) {
		this.entityType = entityType;
		// Copied, so later changes to the caller's map do not reach the entity.
		this.attributes = new HashMap<String, Serializable>(attributes);
	}

	/**
	 * A copy of entity, with attributes of its own.
	 */
	protected Entity(Entity entity) {
		// Goes through the public constructor, so the copy gets a map of its own.
		this(entity.entityType, entity.attributes);
	}

	public String getEntityType() {
		return entityType;
	}

	public Serializable getAttribute(String name) {
		return attributes.get(name);
	}
}

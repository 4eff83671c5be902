package oracle.iam.platform.kernel.vo;

import java.io.Serializable;

import oracle.iam.platform.kernel.spi.ActionHandler;

/**
 * The target of an orchestration, handed in by the caller: the type of entity that the change is
 * on, and the entities that exist before it. It is stored with the process, so it is serializable;
 * a target class needs a public constructor without arguments for its default action handler to
 * be found.
 */
public interface OrchestrationTarget extends Serializable {

	/**
	 * Matched with each handler's entity-type when the flow is chosen.
	 */
	String getType();

	/**
	 * @return the handler that acts on the target when no action handler is configured
	 */
	ActionHandler getDefaultActionHandler();

	/**
	 * The existing entity for an orchestration of one entity, or null for CREATE.
	 */
	Object getExisting();

	/**
	 * The existing entities for a bulk orchestration.
	 */
	Object[] getAllExisting();
}

package oracle.iam.platform.kernel.impl;

import java.util.HashMap;

import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.spi.EventHandler;

/**
 * A configured event handler: its definition, and the handler made from its class and initialized
 * with the definition's attributes. When the handler cannot be made, getHandler() is null and
 * getException() tells why.
 */
public class EventHandlerProxy {

	private final HashMap<String, String> definition;

	private final Stage stage;

	private final int order;

	private EventHandler handler;

	private Throwable exception;

	/**
	 * @param definition the attributes name, class, entity-type, operation, stage, order, sync and,
	 *        for a failed handler, event
	 */
	EventHandlerProxy(HashMap<String, String> definition) {
		this.definition = definition;
		this.stage = Stage.getStage(definition.get("stage"));
		// A missing order counts as 0. A non-numeric one throws out of the constructor, unlike a
		// class that fails to load.
		this.order = Integer.parseInt(definition.getOrDefault("order", "0"));
		try {
			handler = (EventHandler) Class.forName(getClassName(), true, Thread.currentThread().getContextClassLoader())
					.getDeclaredConstructor().newInstance();
			// A copy, so the handler cannot change the definition that this proxy reads.
			handler.initialize(new HashMap<String, String>(definition));
		} catch (Throwable t) {
			handler = null;
			exception = t;
		}
	}

	public String getName() {
		return definition.get("name");
	}

	public String getClassName() {
		return definition.get("class");
	}

	public boolean isSync() {
		// Only "false", in any case, makes the handler asynchronous. A missing or other value
		// means synchronous.
		return !"false".equalsIgnoreCase(definition.get("sync"));
	}

	public Stage getStage() {
		return stage;
	}

	int getOrder() {
		return order;
	}

	/**
	 * @return whether this handler is configured for the entity type and operation
	 */
	boolean handles(String entityType, String operation) {
		// Exact, case-sensitive match; the arguments must not be null.
		return entityType.equals(definition.get("entity-type")) && operation.equals(definition.get("operation"));
	}

	/**
	 * @return the event or change type that a failed handler answers
	 */
	String getEvent() {
		return definition.get("event");
	}

	public EventHandler getHandler() {
		return handler;
	}

	public Throwable getException() {
		return exception;
	}
}

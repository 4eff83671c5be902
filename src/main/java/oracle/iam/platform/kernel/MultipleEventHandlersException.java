/*
 * An unchecked orchestration exception with the given message that also keeps the list of handler
 * names and hands back that same list from getHandlerNames.
 */
package oracle.iam.platform.kernel;

import java.util.List;

public class MultipleEventHandlersException extends OrchestrationException {

	private final List<String> handlerNames;

	public MultipleEventHandlersException(String entityType, String operation, List<String> handlerNames, String message) {
		super(message);
		this.handlerNames = handlerNames;
	}

	public List<String> getHandlerNames() {
		return handlerNames;
	}
}

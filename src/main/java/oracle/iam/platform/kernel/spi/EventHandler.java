package oracle.iam.platform.kernel.spi;

import java.util.HashMap;

/**
 * A handler of the orchestration flow, made from its configured class.
 */
public interface EventHandler {

	/**
	 * Called once, with the attributes of the handler's definition.
	 */
	void initialize(HashMap<String, String> parameters);
}

package oracle.iam.platform.kernel.impl;

import java.util.logging.Logger;

import oracle.iam.platform.kernel.resources.LRB;

/**
 * The kernel's logger: its messages are keys of the LRB bundle.
 */
class KernelLogger {
	/**
	 * A message that is not a key in the bundle is logged as it stands.
	 */
	static Logger LOGGER = Logger.getLogger("oracle.iam.platform.kernel", LRB.BUNDLE);
}

/*
 * Hands out one shared orchestration config and one dao, each built on first request under the
 * instance's lock, and lets setOrchConfigToNull drop the config so the next getOrchConfig builds a
 * new one.
 */
package oracle.iam.platform.kernel.impl;

import oracle.iam.platform.kernel.dao.OrchestrationDao;
import oracle.iam.platform.kernel.spi.ValidationHandler;
import oracle.iam.platform.pluginframework.Listeners;

/**
 * Makes the kernel's shared objects: the orchestration config, read again after a plugin change,
 * and the dao.
 */
public class KernelObjFactory {

	private static final KernelObjFactory INSTANCE = new KernelObjFactory();

	private OrchestrationConfig orchConfig;

	private OrchestrationDao orchestrationDao;

	private KernelObjFactory() {
		// Runs once, when the single instance is built at class load, so the plugin listener is
		// registered only once.
		Listeners.addRegisterUnRegisterListener(new PluginListenerForEventHandlers());
	}

	public static KernelObjFactory getInstance() {
		return INSTANCE;
	}

	public synchronized OrchestrationConfig getOrchConfig() {
		// The check and the creation share the lock, so concurrent callers get the same config.
		if (orchConfig == null)
			orchConfig = new OrchestrationConfig();
		return orchConfig;
	}

	public synchronized void setOrchConfigToNull() {
		orchConfig = null;
	}

	public synchronized OrchestrationDao getOrchestrationDao() {
		if (orchestrationDao == null)
			orchestrationDao = new OrchestrationDao();
		return orchestrationDao;
	}

	public ValidationHandler getDefaultValidationHandler(Class<?> targetClass) {
		// Builds a new handler on each call and ignores targetClass.
		return new DefaultActionValidationHandler();
	}
}

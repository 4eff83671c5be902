/*
 * Clears the orchestration configuration held by the kernel factory whenever a plugin registers or
 * unregisters; both events make the same call.
 */
package oracle.iam.platform.kernel.impl;

import oracle.iam.platform.pluginframework.Listeners.RegisterUnRegisterListener;
import oracle.iam.platform.pluginframework.Plugin;

public class PluginListenerForEventHandlers implements RegisterUnRegisterListener {

	@Override
	public void pluginRegistered(Plugin plugin) {
		KernelObjFactory.getInstance().setOrchConfigToNull();
	}

	@Override
	public void pluginUnRegistered(Plugin plugin) {
		KernelObjFactory.getInstance().setOrchConfigToNull();
	}

}

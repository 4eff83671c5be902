/*
 * This static registry never stores plugins: registering or unregistering one only tells each
 * listener, in the order the listeners were added.
 */
package oracle.iam.platform.pluginframework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of the plugin framework, told of each plugin that is registered or unregistered.
 */
public final class Listeners {

	public interface RegisterUnRegisterListener {

		void pluginRegistered(Plugin plugin);

		void pluginUnRegistered(Plugin plugin);
	}

	/**
	 * Because this is a copy-on-write list, a listener can be added while a notification loop
	 * runs; that loop keeps iterating the earlier snapshot.
	 */
	private static final List<RegisterUnRegisterListener> LISTENERS = new CopyOnWriteArrayList<RegisterUnRegisterListener>();

	private Listeners() {
	}

	public static void addRegisterUnRegisterListener(RegisterUnRegisterListener listener) {
		// Nothing checks for duplicates, so a listener added twice is called twice for each
		// plugin.
		LISTENERS.add(listener);
	}

	public static void registerPlugin(Plugin plugin) {
		for (RegisterUnRegisterListener listener : LISTENERS)
			listener.pluginRegistered(plugin);
	}

	public static void unRegisterPlugin(Plugin plugin) {
		for (RegisterUnRegisterListener listener : LISTENERS)
			listener.pluginUnRegistered(plugin);
	}
}

package oracle.iam.platform.pluginframework;

/**
 * A plugin: a named part that brings handlers to the platform.
 */
public class Plugin {

	private final String name;

	/**
	 * No equals is defined, so plugins sharing a name are distinct.
	 */
	public Plugin(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

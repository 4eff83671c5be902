package oracle.iam.platform.kernel.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The kernel's messages, read by key from the KernelMessages bundle.
 */
public enum LRB {
	DEFAULT;

	public static final String BUNDLE = "oracle.iam.platform.kernel.resources.KernelMessages";

	public String getString(String key, Object... args) {
		// The bundle is looked up on each call in the default locale; a missing key throws
		// MissingResourceException.
		return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), args);
	}
}

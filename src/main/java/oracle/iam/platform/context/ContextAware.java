package oracle.iam.platform.context;

/**
 * A value kept in the context.
 */
public interface ContextAware {

	/**
	 * wrapContext writes the string form of this value into the XML.
	 */
	Object getObjectValue();
}

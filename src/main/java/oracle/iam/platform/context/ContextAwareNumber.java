/*
 * Boxes the long into a Long at construction and hands that Long back from getObjectValue.
 */
package oracle.iam.platform.context;

import java.io.Serializable;

/**
 * A number kept in the context.
 */
public class ContextAwareNumber implements ContextAware, Serializable {

	private final Long value;

	public ContextAwareNumber(long value) {
		this.value = value;
	}

	@Override
	public Object getObjectValue() {
		return value;
	}
}

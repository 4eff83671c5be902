package oracle.iam.platform.context;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The context of the running thread: its type, its key and its named values. The context is
 * wrapped into XML to be stored with a process and loaded again where the process goes on.
 */
public final class ContextManager {

	private static final String VALUE_XML = "<context-value name=\"%s\" class=\"%s\"><numeric-value>%s</numeric-value></context-value>";

	/**
	 * Each thread starts with an empty context that has no type and no key.
	 */
	private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

	private static class Context {
		String type;
		String key;
		/**
		 * Linked map, so wrapContext writes values in the order their names were first set.
		 */
		Map<String, ContextAware> values = new LinkedHashMap<String, ContextAware>();
	}

	private ContextManager() {
	}

	/**
	 * @return the value carried under name, or null
	 */
	public static Object getValue(String name) {
		ContextAware value = CONTEXT.get().values.get(name);
		return value == null ? null : value.getObjectValue();
	}

	public static void setValue(String name, ContextAware value) {
		// A name already present keeps its place; its value is replaced.
		CONTEXT.get().values.put(name, value);
	}

	public static String getContextType() {
		return CONTEXT.get().type;
	}

	public static String getContextKey() {
		return CONTEXT.get().key;
	}

	/**
	 * @return the context of this thread as XML
	 */
	public static String wrapContext() throws ParserConfigurationException {
		Context context = CONTEXT.get();
		StringBuilder xml = new StringBuilder("<context");
		// The type and key are written only when set, so loadWrappedContext reads absent ones back
		// as null.
		if (context.type != null)
			xml.append(" type=\"").append(escape(context.type)).append('"');
		if (context.key != null)
			xml.append(" key=\"").append(escape(context.key)).append('"');
		xml.append('>');
		for (Map.Entry<String, ContextAware> entry : context.values.entrySet()) {
			// Each value is written as its string form. loadWrappedContext parses it as a long,
			// e.g. text 42 gives Long 42.
			xml.append(String.format(VALUE_XML, escape(entry.getKey()), entry.getValue().getClass().getName(),
					entry.getValue().getObjectValue()));
		}
		return xml.append("</context>").toString();
	}

	/**
	 * Makes the context that wrapContext wrote the context of this thread; null leaves it empty.
	 */
	public static void loadWrappedContext(String wrapped) {
		// Built apart and set only at the end, so on a parse failure the thread keeps its old
		// context.
		Context context = new Context();
		if (wrapped != null) {
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(wrapped))).getDocumentElement();
				// getAttribute gives no null for a missing attribute; hasAttribute keeps an absent
				// type or key null.
				context.type = root.hasAttribute("type") ? root.getAttribute("type") : null;
				context.key = root.hasAttribute("key") ? root.getAttribute("key") : null;
				NodeList values = root.getElementsByTagName("context-value");
				for (int i = 0; i < values.getLength(); i++) {
					Element value = (Element) values.item(i);
					// Text that is not a long throws NumberFormatException, which is rethrown as
					// IllegalArgumentException.
					context.values.put(value.getAttribute("name"), new ContextAwareNumber(Long.parseLong(value.getTextContent().trim())));
				}
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		CONTEXT.set(context);
	}

	/**
	 * Escapes & first, so the entities added afterwards are not escaped again; e.g. a&<b becomes
	 * a&amp;&lt;b.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}

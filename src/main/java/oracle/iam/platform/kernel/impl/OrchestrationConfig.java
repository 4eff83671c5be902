package oracle.iam.platform.kernel.impl;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.spi.ActionHandler;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.OrchestrationTarget;

/**
 * The event handlers of the orchestration flow, read from every {@value #DEFINITIONS} on the
 * classpath: a root element holding one handler element per handler, whose attributes are name,
 * class, entity-type, operation, stage, order and sync; a handler of a failed stage (such as
 * action-failed) or of the changefailed stage also names the event or change type it answers in
 * event.
 */
public class OrchestrationConfig {

	/**
	 * Read from every classpath entry that holds it, so handlers of several archives are merged.
	 */
	public static final String DEFINITIONS = "META-INF/EventHandlers.xml";

	/** The stages of the normal flow, in the order that they run. */
	private static final List<Stage> FLOW = List.of(Stage.VALIDATE, Stage.PREPROCESS, Stage.ACTION, Stage.POSTPROCESS,
			Stage.FINALIZATION);

	private final List<EventHandlerProxy> handlers = new ArrayList<EventHandlerProxy>();

	private final Map<String, EventHandlerProxy> handlersByName = new HashMap<String, EventHandlerProxy>();

	OrchestrationConfig() {
		try {
			// The context class loader of the building thread decides which definitions are seen.
			Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(DEFINITIONS);
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("handler");
					for (int i = 0; i < elements.getLength(); i++) {
						NamedNodeMap attributes = ((Element) elements.item(i)).getAttributes();
						// Every attribute is kept, including ones the proxy does not read.
						HashMap<String, String> definition = new HashMap<String, String>();
						for (int j = 0; j < attributes.getLength(); j++)
							definition.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
						EventHandlerProxy proxy = new EventHandlerProxy(definition);
						handlers.add(proxy);
						// Both definitions of a duplicated name stay in the flow, but the later
						// one wins lookup by name.
						handlersByName.put(proxy.getName(), proxy);
					}
				}
			}
		} catch (Exception e) {
			// A definition that cannot be read or parsed fails the whole configuration.
			throw new IllegalStateException(e);
		}
		// Stage sorts in its declaration order, then by order; List.sort is stable, so ties keep
		// reading order.
		handlers.sort(Comparator.comparing(EventHandlerProxy::getStage).thenComparingInt(EventHandlerProxy::getOrder));
	}

	/**
	 * @return the handlers for the orchestration's entity type and operation, in stage and order,
	 *         from the stage start on (all stages when start is null); the target's default action
	 *         handler acts when no action handler is configured
	 */
	public Iterator<EventHandlerProxy> getNormalFlow(AbstractGenericOrchestration orch, Stage start) {
		List<EventHandlerProxy> flow = new ArrayList<EventHandlerProxy>();
		for (EventHandlerProxy proxy : find(orch, null, null)) {
			// Failed and changefailed stages never enter the normal flow.
			if (FLOW.contains(proxy.getStage()) && (start == null || proxy.getStage().compareTo(start) >= 0))
				flow.add(proxy);
		}
		// The default action handler is added only when the flow reaches ACTION and no ACTION
		// handler matches.
		if ((start == null || start.compareTo(Stage.ACTION) <= 0) && find(orch, Stage.ACTION, null).isEmpty()) {
			EventHandlerProxy proxy = getDefaultEventHandlerProxy(orch.getTarget().getClass().getName());
			if (proxy != null) {
				// The first proxy kept under a name is reused, so a configured handler of that
				// name takes its place.
				handlersByName.putIfAbsent(proxy.getName(), proxy);
				int i = 0;
				// Inserted before the first stage past ACTION; for VALIDATE, PREPROCESS,
				// POSTPROCESS, i ends at 2.
				while (i < flow.size() && flow.get(i).getStage().compareTo(Stage.ACTION) < 0)
					i++;
				flow.add(i, handlersByName.get(proxy.getName()));
			}
		}
		return flow.iterator();
	}

	public EventHandlerProxy getEventHandlerProxy(String name) {
		return handlersByName.get(name);
	}

	public Iterator<EventHandlerProxy> getValidationHandlers(AbstractGenericOrchestration orch) {
		return find(orch, Stage.VALIDATE, null).iterator();
	}

	/**
	 * @return the handlers of failedStage that answer the event or change type
	 */
	public Iterator<EventHandlerProxy> getFailedHandlers(AbstractGenericOrchestration orch, Stage failedStage, String event) {
		return find(orch, failedStage, event).iterator();
	}

	/**
	 * @return the handlers of the stage for the orchestration, in a set to which null is never added
	 */
	public Set<EventHandlerProxy> getEventsForStage(AbstractGenericOrchestration orch, Stage stage) {
		// The set keeps the order of find and drops duplicates; addAll goes through add, so null
		// is refused.
		Set<EventHandlerProxy> events = new LinkedHashSet<EventHandlerProxy>() {
			@Override
			public boolean add(EventHandlerProxy proxy) {
				return proxy != null && super.add(proxy);
			}
		};
		events.addAll(find(orch, stage, null));
		return events;
	}

	/**
	 * @return a handler of the ACTION stage for the default action handler of the target class, or
	 *         null when the target class cannot be made
	 */
	public EventHandlerProxy getDefaultEventHandlerProxy(String targetClassName) {
		try {
			// A new target is made on each call through its no-argument constructor; a class that
			// is not an OrchestrationTarget throws ClassCastException instead of giving null.
			ActionHandler handler = ((OrchestrationTarget) Class.forName(targetClassName, true,
					Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance()).getDefaultActionHandler();
			HashMap<String, String> definition = new HashMap<String, String>();
			// The handler's class name is also its name, so one default per class is kept by name.
			definition.put("name", handler.getClass().getName());
			definition.put("class", handler.getClass().getName());
			definition.put("stage", Stage.ACTION.getName());
			return new EventHandlerProxy(definition);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private List<EventHandlerProxy> find(AbstractGenericOrchestration orch, Stage stage, String event) {
		List<EventHandlerProxy> found = new ArrayList<EventHandlerProxy>();
		for (EventHandlerProxy proxy : handlers) {
			// A null stage or event matches any; a handler with no event never matches a non-null
			// event.
			if (proxy.handles(orch.getTarget().getType(), orch.getOperation()) && (stage == null || proxy.getStage() == stage)
					&& (event == null || event.equals(proxy.getEvent())))
				found.add(proxy);
		}
		return found;
	}
}

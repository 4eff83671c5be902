/*
 * Checks how the engine uses handler definitions without running a full orchestration: the preview
 * order of steps and each step's stage and sync flag. It also checks what validate runs and which
 * error it wraps when an operation has no usable action handler, two action handlers, or a handler
 * class that cannot be loaded. The last test shows that definitions are read again when a plugin
 * is registered or unregistered, using the thread's context class loader at that moment.
 */
package oracle.iam.platform.kernel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.iam.platform.kernel.MultipleEventHandlersException;
import oracle.iam.platform.kernel.NoEventHandlerException;
import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.ValidationFailedException;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationStep;
import oracle.iam.platform.pluginframework.Listeners;
import oracle.iam.platform.pluginframework.Plugin;

class HandlerConfigurationTest {

	private final OrchestrationEngineImpl engine = new OrchestrationEngineImpl();

	/**
	 * Preview steps only lists the steps an orchestration would take; the names are mapped out so
	 * whole flows can be compared as lists.
	 */
	private List<String> steps(String type) {
		return engine.getPreviewSteps(Handlers.orchestration(type, "CREATE")).stream().map(OrchestrationStep::getName).collect(Collectors.toList());
	}

	@Test
	void previewStepsFollowStageAndOrder() {
		assertEquals(List.of("V1", "P1", "P2", "A1", "Q1", "F1"), steps("User"));
		// In the Async flow the handler at index 1 is a preprocess step marked not sync, while the
		// step at index 0 is sync.
		List<OrchestrationStep> steps = engine.getPreviewSteps(Handlers.orchestration("Async", "CREATE"));
		assertEquals(Stage.PREPROCESS, steps.get(1).getStage());
		assertFalse(steps.get(1).isSync());
		assertTrue(steps.get(0).isSync());
	}

	/**
	 * Returns the cause wrapped inside the ValidationFailedException, which carries the specific
	 * error.
	 */
	private Throwable validationCause(Orchestration orchestration) {
		return assertThrows(ValidationFailedException.class, () -> engine.validate(orchestration)).getCause();
	}

	@Test
	void validateRunsTheHandlersThenTheDefaultActionValidation() throws Exception {
		// This class has no @BeforeEach, so CALLS is emptied here before an exact-list check; only
		// V1, the validation handler, runs during validate.
		Handlers.CALLS.clear();
		engine.validate(Handlers.orchestration("User", "CREATE"));
		assertEquals(List.of("V1"), Handlers.CALLS);
		engine.validate(Handlers.orchestration("User", "DELETE"));
		// For ENABLE the test expects code IAM-0080031; for Twin it expects code IAM-0080032, with
		// the two action handler names in definition order.
		NoEventHandlerException onlyDefault = assertInstanceOf(NoEventHandlerException.class, validationCause(Handlers.orchestration("User", "ENABLE")));
		assertEquals("IAM-0080031", onlyDefault.getErrorCode());
		Orchestration noHandler = new Orchestration(new Handlers.Target("Nothing") {}, "CREATE", null);
		assertInstanceOf(NoEventHandlerException.class, validationCause(noHandler));
		MultipleEventHandlersException two = assertInstanceOf(MultipleEventHandlersException.class, validationCause(Handlers.orchestration("Twin", "CREATE")));
		assertEquals("IAM-0080032", two.getErrorCode());
		assertEquals(List.of("TA1", "TA2"), two.getHandlerNames());
		// The Missing definition names a class that cannot be loaded; the exception message names
		// handler NV and the cause is ClassNotFoundException.
		ValidationFailedException unmade = assertThrows(ValidationFailedException.class, () -> engine.validate(Handlers.orchestration("Missing", "CREATE")));
		assertTrue(unmade.getMessage().contains("NV"));
		assertInstanceOf(ClassNotFoundException.class, unmade.getCause());
	}

	/**
	 * The temporary directory becomes a plugin root holding one extra definition: X1, a User
	 * CREATE postprocess handler with order 2.
	 */
	@Test
	void pluginChangeLoadsTheDefinitionsAgain(@TempDir Path plugin) throws Exception {
		Files.createDirectories(plugin.resolve("META-INF"));
		Files.writeString(plugin.resolve("META-INF/EventHandlers.xml"), "<event-handlers><handler name=\"X1\" class=\"oracle.iam.platform.kernel.impl.Handlers$Step\""
				+ " entity-type=\"User\" operation=\"CREATE\" stage=\"postprocess\" order=\"2\"/></event-handlers>");
		// Loads the definitions once with the normal loader, so the check after the loader swap
		// shows that the swap alone does not bring in X1.
		steps("User");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { plugin.toUri().toURL() }, loader));
		try {
			assertFalse(steps("User").contains("X1"));
			// Registering a plugin makes the engine read the definitions again through the new
			// context loader; X1 lands between Q1 and F1.
			Listeners.registerPlugin(new Plugin("extra"));
			assertEquals(List.of("V1", "P1", "P2", "A1", "Q1", "X1", "F1"), steps("User"));
		} finally {
			// Restored in finally so a failed assertion does not leave the plugin loader in place
			// for later tests.
			Thread.currentThread().setContextClassLoader(loader);
		}
		// Unregistering, now with the normal loader, reads the definitions again without X1.
		Listeners.unRegisterPlugin(new Plugin("extra"));
		assertFalse(steps("User").contains("X1"));
	}
}

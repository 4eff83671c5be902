package oracle.iam.platform.kernel.example;

import java.io.Serializable;
import java.util.HashMap;

import oracle.iam.platform.kernel.impl.OrchestrationEngineImpl;
import oracle.iam.platform.kernel.spi.ActionHandler;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationResult;
import oracle.iam.platform.kernel.vo.OrchestrationTarget;

/**
 * The README's example: creates a user through the engine, with the handler that
 * META-INF/EventHandlers.xml configures for the ExampleUser entity type, and prints the process
 * id, the action result and the status.
 */
public class Example {

	/**
	 * The target of the example: a user that does not exist yet.
	 */
	public static class UserTarget implements OrchestrationTarget {

		/**
		 * Must equal the entity-type attribute of a configured handler. EventHandlerProxy.handles
		 * compares them exactly, case included.
		 */
		public String getType() {
			return "ExampleUser";
		}

		public ActionHandler getDefaultActionHandler() {
			return new CreateUser();
		}

		/**
		 * Null and an empty array both mean there is no user yet.
		 */
		public Object getExisting() {
			return null;
		}

		public Object[] getAllExisting() {
			return new Object[0];
		}
	}

	/**
	 * Creates the user; its result names the login.
	 */
	public static class CreateUser implements ActionHandler {

		public void initialize(HashMap<String, String> parameters) {
		}

		public Serializable execute(long processId, long eventId, AbstractGenericOrchestration orchestration) {
			// The cast holds only for a non-bulk orchestration, as main passes. Without a "login"
			// parameter the result reads "created null".
			return "created " + ((Orchestration) orchestration).getParameters().get("login");
		}

		/**
		 * Nothing to undo, since execute changes no state.
		 */
		public void compensate(long processId, long eventId, AbstractGenericOrchestration orchestration) {
		}
	}

	public static void main(String[] args) {
		HashMap<String, Serializable> parameters = new HashMap<String, Serializable>();
		parameters.put("login", "jdoe");
		// The "login" put above is what CreateUser.execute reads back.
		OrchestrationResult result = new OrchestrationEngineImpl().orchestrate(new Orchestration(new UserTarget(), "CREATE", parameters));
		System.out.println("process " + result.getProcessId() + ": " + result.getResult() + ", " + result.getProcessStatus());
	}
}

/*
 * Checks an orchestration at runtime so that exactly one event handler serves its ACTION stage.
 * The public validate overloads for single and bulk orchestrations both cast their argument and
 * use the same private check. That check gets the ACTION handlers from getHandlerNames and rejects
 * zero or several. It also rejects a lone default action handler when the operation is not CREATE,
 * MODIFY or DELETE. Every failure reaches the caller as a ValidationFailedException.
 */
package oracle.iam.platform.kernel.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import oracle.iam.platform.kernel.MultipleEventHandlersException;
import oracle.iam.platform.kernel.NoEventHandlerException;
import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.ValidationFailedException;
import oracle.iam.platform.kernel.resources.LRB;
import oracle.iam.platform.kernel.spi.ValidationHandler;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.BulkOrchestration;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationTarget;

/**
 * This class does following
 * 1) validates orchestration during runtime
 */
public class DefaultActionValidationHandler implements ValidationHandler {

	@Override
	public void initialize(HashMap<String, String> hashMap) {
	}

	@SuppressWarnings("unchecked")
	private void validate(long processId, long eventId, AbstractGenericOrchestration orch) throws ValidationFailedException {		
		
		// Any unexpected error in the checks, such as a NullPointerException from a null target,
		// ends in the generic catch below and is wrapped.
		try {

			OrchestrationTarget orchTarget = orch.getTarget();
			String entityType = orchTarget.getType();
			String operation = orch.getOperation();

			// Logs process id, event id, entity type and operation under message key IAM-0080013
			// before any check runs.
			KernelLogger.LOGGER.log(Level.INFO, "IAM-0080013",
					new Object[] { Long.valueOf(processId), Long.valueOf(eventId), entityType, operation });

			// check to see if event handler exists
			Set<EventHandlerProxy> actionlist = getHandlerNames(orch, Stage.ACTION);
			  
			// If we dont have exactly 1 event handler for ACTION then throw exceptions

			if (actionlist.size() == 0){
				// Zero handlers gives error code IAM-0080031, with the ACTION stage name as its
				// only error data.
				NoEventHandlerException ex = new NoEventHandlerException(entityType, operation, LRB.DEFAULT.getString(
						"IAM-0080031", new Object[] { Stage.ACTION.getName() }));
				Serializable[] params = new Serializable[] { Stage.ACTION.getName() };
				ex.setErrorCode("IAM-0080031");
				ex.setErrorData(params);
				throw new ValidationFailedException(ex);

			}
            
			if (actionlist.size() > 1) {
				// Collects every handler name so the error lists all handlers in conflict, not
				// just the count.
				List<String> handlerNames = new ArrayList();
				for(EventHandlerProxy proxy : actionlist){
					handlerNames.add(proxy.getName());
				}
				MultipleEventHandlersException ex = new MultipleEventHandlersException(entityType, operation, handlerNames,
						LRB.DEFAULT.getString("IAM-0080032", new Object[] { Stage.ACTION.getName() }));
				// Error data has two entries: the printed handler name list, such as "[A, B]",
				// then the stage name.
				Serializable[] params = new Serializable[] { handlerNames.toString(), Stage.ACTION.getName() };
				ex.setErrorCode("IAM-0080032");
				ex.setErrorData(params);
				throw new ValidationFailedException(ex);
			}
            
			// Only the default action handler is present for an operation it does not support
			if(actionlist.size() == 1
					&& actionlist.iterator().next().getName().equals(orchTarget.getDefaultActionHandler().getClass().getName())
					&&!("CREATE".equals(operation) || "MODIFY".equals(operation) || "DELETE".equals(operation))){
				// For example, a lone handler named after the target's default action handler
				// class passes for "MODIFY" but fails here for "ENABLE", with the same code as the
				// no-handler case.
				NoEventHandlerException ex = new NoEventHandlerException(entityType, operation, LRB.DEFAULT.getString(
						"IAM-0080031", new Object[] { Stage.ACTION.getName() }));
				Serializable[] params = new Serializable[] { Stage.ACTION.getName() };
				ex.setErrorCode("IAM-0080031");
				ex.setErrorData(params);
				throw new ValidationFailedException(ex);
			}			
		} catch (ValidationFailedException e) {
			// Rethrown as is, so the generic catch below does not wrap a ValidationFailedException
			// a second time.
			throw e;
		} catch (Exception e) {
			// Any other exception is wrapped so callers only ever see ValidationFailedException.
			throw new ValidationFailedException(e);
		}
		
	}

	Set<EventHandlerProxy> getHandlerNames(final AbstractGenericOrchestration orch, Stage stage) {
		// Always asks for the ACTION stage regardless of the argument stage. When nothing is
		// configured, the default handler for the target class is added, so an empty set at the
		// caller means even that lookup gave nothing.
		Set<EventHandlerProxy> retvalue = KernelObjFactory.getInstance().getOrchConfig().getEventsForStage(orch, Stage.ACTION);
		if (retvalue.size() == 0)
			retvalue.add(KernelObjFactory.getInstance().getOrchConfig().getDefaultEventHandlerProxy(
					orch.getTarget().getClass().getName()));

		return retvalue;

	}

	/**
	 * The cast only selects the private overload; bulk and single orchestrations get identical
	 * checks.
	 */
	@Override
	public void validate(long processId, long eventId, BulkOrchestration orchChange) {		
		validate(processId, eventId, (AbstractGenericOrchestration)orchChange);		
	}

	@Override
	public void validate(long processId, long eventId, Orchestration orchChange) {
		validate(processId, eventId, (AbstractGenericOrchestration)orchChange);		
	}

}

package oracle.iam.platform.kernel.impl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import oracle.iam.platform.Platform;
import oracle.iam.platform.async.AsyncService;
import oracle.iam.platform.context.ContextAware;
import oracle.iam.platform.context.ContextAwareNumber;
import oracle.iam.platform.context.ContextManager;
import oracle.iam.platform.kernel.AsyncEventException;
import oracle.iam.platform.kernel.CannotCancelException;
import oracle.iam.platform.kernel.ChangeType;
import oracle.iam.platform.kernel.EventFailedException;
import oracle.iam.platform.kernel.FailedEventResultIsNullException;
import oracle.iam.platform.kernel.InvalidStageException;
import oracle.iam.platform.kernel.NothingIsFailedAndPendingException;
import oracle.iam.platform.kernel.OrchestrationEngine;
import oracle.iam.platform.kernel.OrchestrationException;
import oracle.iam.platform.kernel.PreviewFailedException;
import oracle.iam.platform.kernel.ProcessNotFoundException;
import oracle.iam.platform.kernel.ProcessNotInActionStageException;
import oracle.iam.platform.kernel.ProcessNotInFailedStageException;
import oracle.iam.platform.kernel.ProcessNotInPrePostStageException;
import oracle.iam.platform.kernel.ProcessState;
import oracle.iam.platform.kernel.Stage;
import oracle.iam.platform.kernel.ValidationException;
import oracle.iam.platform.kernel.ValidationFailedException;
import oracle.iam.platform.kernel.dao.OrchBeneficiary;
import oracle.iam.platform.kernel.dao.OrchEvent;
import oracle.iam.platform.kernel.dao.OrchFailedEvent;
import oracle.iam.platform.kernel.dao.OrchProcess;
import oracle.iam.platform.kernel.dao.OrchestrationDao;
import oracle.iam.platform.kernel.resources.LRB;
import oracle.iam.platform.kernel.spi.ActionHandler;
import oracle.iam.platform.kernel.spi.EventHandler;
import oracle.iam.platform.kernel.spi.PostProcessHandler;
import oracle.iam.platform.kernel.spi.PreProcessHandler;
import oracle.iam.platform.kernel.spi.ValidationHandler;
import oracle.iam.platform.kernel.vo.AbstractGenericOrchestration;
import oracle.iam.platform.kernel.vo.BulkOrchestration;
import oracle.iam.platform.kernel.vo.EventResult;
import oracle.iam.platform.kernel.vo.EventWarnings;
import oracle.iam.platform.kernel.vo.FailedEventResult;
import oracle.iam.platform.kernel.vo.Orchestration;
import oracle.iam.platform.kernel.vo.OrchestrationResult;
import oracle.iam.platform.kernel.vo.OrchestrationStep;
import oracle.iam.platform.kernel.vo.OrchestrationTarget;
import oracle.iam.platform.kernel.vo.PostProcessOnly;
import oracle.iam.platform.tx.OIMTransactionCallbackWithoutResult;
import oracle.iam.platform.tx.OIMTransactionManager;
import oracle.iam.platform.utils.SuperRuntimeException;

import org.eclipse.persistence.sessions.UnitOfWork;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;

public class OrchestrationEngineImpl implements OrchestrationEngine {

	static final int DEFAULT_MAX_RETRY						= 2;

	/**
	* CURR_ORCH_ID is the context value for current orchestration process ID 
	*/
	public static final String CURR_ORCH_ID = "CURRENT_ORCH_ID";
	
	/**
	* CURR_ORCH_ID_PLACEHOLDER is the context value for placeholder for current orchestration process ID 
	* It is replaced with current orchestration process ID once the orchestration is started executing.
	*/
    public static final String CURR_ORCH_ID_PLACEHOLDER = "CURRENT_ORCH_ID_PLACEHOLDER";
    public static final ContextAwareNumber CURR_ORCH_ID_PLACEHOLDER_VAL = new ContextAwareNumber(-999L);

    private static final String CURR_ORCH_ID_XML_1 = "<context-value name=\"";
    private static final String CURR_ORCH_ID_XML_2 = "\" class=\"oracle.iam.platform.context.ContextAwareNumber\"><numeric-value>";
    private static final String CURR_ORCH_ID_XML_3 = "</numeric-value></context-value>";
    /**
     * This must match, character for character, the XML that the context wrapper writes for the
     * placeholder value. setCurrentOrchProcessID finds the placeholder by plain substring search,
     * so any change to the three fragments or the value breaks the swap. With the value -999L the
     * string is <context-value name="CURRENT_ORCH_ID_PLACEHOLDER"
     * class="oracle.iam.platform.context.ContextAwareNumber"><numeric-value>-999</numeric-value></context-value>.
     */
    private static final String CURR_ORCH_ID_PLACEHOLDER_XML = CURR_ORCH_ID_XML_1 + CURR_ORCH_ID_PLACEHOLDER + CURR_ORCH_ID_XML_2 + CURR_ORCH_ID_PLACEHOLDER_VAL.getObjectValue().toString() + CURR_ORCH_ID_XML_3;

	private KernelObjFactory factory										= KernelObjFactory.getInstance();
	private OrchestrationDao orchDao										= factory.getOrchestrationDao();
	private static final String DB_QUERIES_SQL								= "META-INF/Kernel_Queries.sql";
	private static boolean useDBInSync										= true;

	static {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try { // Get if using db in Sync mode
			InputStream queriesIS = OrchestrationEngineImpl.class.getClassLoader().getResourceAsStream(DB_QUERIES_SQL);
			Properties queries = new Properties();
			queries.load(queriesIS);
			queriesIS.close();
			DataSource ds = Platform.getOperationalDS();
			conn = ds.getConnection();
			String sqlStr = queries.getProperty("GET_USE_DB_SYNC");
			stmt = conn.prepareStatement(sqlStr);
			rs = stmt.executeQuery();
			String useDB = null;
			if (rs.next())
				useDB = rs.getString(1);
			// Each resource is closed and then set to null, so the finally block closes only what
			// this path left open.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			if (useDB != null && useDB.trim().equalsIgnoreCase("false"))
				useDBInSync = false;
		}
		catch (Exception e) {
		}
		finally {
			// These are fallback closes for the exception path. Close errors are ignored so they
			// can't mask the class from loading.
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) { }
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception e) { }
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) { }
			}
		}
	}

	public List<OrchestrationStep> getPreviewSteps(AbstractGenericOrchestration orch) {
		List<OrchestrationStep> retList			= new ArrayList<OrchestrationStep>();
		Iterator<EventHandlerProxy> normalflow 	= factory.getOrchConfig().getNormalFlow(orch,null);
		while (normalflow.hasNext()) {
			EventHandlerProxy proxy 			= normalflow.next();
			OrchestrationStep orchStep 			= new OrchestrationStep(proxy.getName(), proxy.isSync(),proxy.getStage());
			retList.add(orchStep);
		}
		return retList;
	}

	public List<OrchestrationStep> getStatus(long processId) {
		List<OrchestrationStep> retList			= new ArrayList<OrchestrationStep>();
		Iterator<OrchEvent> events 				= orchDao.findAllEvents(processId);
		while (events.hasNext()) {
			OrchEvent event 					= events.next();
			// Events whose handler is no longer configured report sync = true. Their stage comes
			// only from the stored event.
			boolean sync						= true; // If proxy is null, set sync to true. Without proxy, there's no stage information, but only stage from DB is available
			EventHandlerProxy proxy 			= this.factory.getOrchConfig().getEventHandlerProxy(event.getName());
			if (proxy != null)
				sync							= proxy.isSync();

			OrchestrationStep orchStep = new OrchestrationStep( 
						event.getId(), 
						event.getName(), 
						sync, 
						Stage.getStage(event.getStage()), 
						EventStatus.valueOf(event.getStatus()), 
						getObjFromContextAware(event.getResult()) );


			retList.add(orchStep);
		}
		return retList;
	}
	
	/* get the inner class object from the context aware wrapper */
	@SuppressWarnings("rawtypes")
	private Object getObjFromContextAware(Object result) {
		// Throwable results are returned as stored, even if they are also ContextAware. Other
		// ContextAware results are unwrapped to the value they carry.
		if (null != result && !(result instanceof Throwable) && result instanceof ContextAware) {
			result = ((ContextAware)result).getObjectValue();
		}
		return result;
	}

	public void cancel(long processId, boolean compensation, boolean cascade) throws CannotCancelException {
		OrchProcess process 				= orchDao.findOrchProcess(processId);
		if (process == null)
			throw new CannotCancelException(processId, LRB.DEFAULT.getString("IAM-0080049", processId));

		String processStatus				= process.getStatus();
		// Cancellation is accepted only for an ACTIVE or RESTARTED process in one of the five
		// listed stages. Anything else, including a null stage, falls through to the IAM-0080029
		// exception.
		if (processStatus.equals(ProcessStatus.ACTIVE.toString()) ||
			processStatus.equals(ProcessStatus.RESTARTED.toString())) {

			Stage processStage				= Stage.getStage(process.getStage());
			if (processStage == Stage.PREPROCESS ||
				processStage == Stage.ACTION ||	
				processStage == Stage.POSTPROCESS ||
				processStage == Stage.IMMEDIATECHANGE ||
				processStage == Stage.DEFERREDCHANGE) {
				// Cancel is not done here. It is queued as an async task, and the method returns
				// once the task is submitted.
				createTrigger(processId, new CancelEvent(compensation, cascade));
				return;
			}
		}
		throw new CannotCancelException(processId, LRB.DEFAULT.getString("IAM-0080029", processId));
	}

	public void cancelPendingFailedEvent(long processId) throws NothingIsFailedAndPendingException {
		// An id of 0 stands for a process-level failure with no failed event. It is used when the
		// process itself is FAILED and carries a change type.
		long eventfailedId					 = 0;
		
		OrchEvent event        	             = orchDao.getEventWithFailedStatus(processId);
		if (event != null)
		   eventfailedId                     = event.getId(); 
		else {
		   OrchProcess process               = orchDao.findOrchProcess(processId);
		   if (process != null &&
		       process.getChangeType() != null &&
		       process.getStatus().equals(ProcessStatus.FAILED.toString())) {
		       // This is a process-level failure: eventfailedId stays 0 and the pending failed
		       // record is looked up against 0.
		       ; //DoNothing
		   }
		   else {
		      throw new NothingIsFailedAndPendingException(processId, LRB.DEFAULT.getString("IAM-0080042",
                                                           processId));
		   }
		}
		
		OrchFailedEvent failedEvent = orchDao.getFailedEventWithStatus(processId,
				                                                       eventfailedId,
				                                                       EventStatus.PENDING.toString());
		
		if (failedEvent == null) {
			throw new NothingIsFailedAndPendingException(processId, LRB.DEFAULT.getString("IAM-0080028")); 
		}
		
		// A null result with cancelFailed = true makes the async task run the cancel-pending path
		// rather than apply a response.
		createTrigger(processId, null, true);
	}

	public void handleFailed(long processId, FailedEventResult result) throws ProcessNotInFailedStageException, FailedEventResultIsNullException {
		OrchProcess process = null;
		// A result whose response is NULL is treated the same as a missing result.
		if (result == null || result.getResponse() == FailedEventResult.Response.NULL)
			throw new FailedEventResultIsNullException(processId, LRB.DEFAULT.getString("IAM-0080027"));
		
		// Only RETRY needs the process up front. Retrying a COMPENSATED process is refused, and so
		// is retrying a process that no longer exists.
		if (result.getResponse() == FailedEventResult.Response.RETRY) {
			process = orchDao.findOrchProcess(processId);
			if (process == null ||
	            process.getStatus().equals(ProcessStatus.COMPENSATED.toString())) {
				throw new ProcessNotInFailedStageException(processId, LRB.DEFAULT.getString("IAM-0080042", processId));
			} 
	    }
	    
		OrchEvent event 			= orchDao.getEventWithFailedStatus(processId);
		// With no failed event, the request is still accepted when the process itself is FAILED
		// with a change type. The process is loaded here only if the RETRY branch did not already
		// load it.
		if (event == null) {
		   if (process == null)
			  process               = orchDao.findOrchProcess(processId);
	       if (process == null ||
               process.getChangeType() == null ||
               !process.getStatus().equals(ProcessStatus.FAILED.toString())) {
		      throw new ProcessNotInFailedStageException(processId, LRB.DEFAULT.getString("IAM-0080042", processId));
		   }
		}
		createTrigger(processId, result, true);
	}

	public void setEventResult(long processId, long eventId, EventResult result) throws ProcessNotInPrePostStageException {
		if (result == null)
			throw new ProcessNotInPrePostStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080027"));

		OrchEvent event								= orchDao.findOrchEvent(eventId);

		if (event == null)
			throw new ProcessNotInPrePostStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080021", eventId));
		// A pending event that was cancelled meanwhile is closed as CANCELLED. Its warnings are
		// kept, and no async trigger is created.
		if (event.getStatus().equals(EventStatus.PENDING_CANCELLED.toString())) {
			// result is already known to be non-null at this point, so only the warnings count
			// decides what is stored.
			if (result != null && result.getWarnings().size() > 0)
				orchDao.updateEvent(event, EventStatus.CANCELLED.toString(), result, true);
			else
				orchDao.updateEventStatus(event, EventStatus.CANCELLED.toString(), true);
			return;
		}
		if (!event.getStatus().equals(EventStatus.PENDING.toString()))
			throw new ProcessNotInPrePostStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080022", event.getName()));

		Stage stage= Stage.getStage(event.getStage());
		// Only PREPROCESS and POSTPROCESS events take an EventResult. ACTION events go through
		// setActionResult.
		if (stage != Stage.PREPROCESS && stage != Stage.POSTPROCESS)
			throw new ProcessNotInPrePostStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080030", event.getStage()));


		// If preprocess event returned a veto
		if (stage == Stage.PREPROCESS && result.isVeto()) {

			OIMTransactionManager txManager = Platform.getOIMTransactionManager();
			// The propagation is set on the shared manager before every execute. Each status
			// change then commits in its own transaction, independent of the caller's.
			txManager.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
			
			txManager.execute(new OIMTransactionCallbackWithoutResult() {
				public void processWithoutResult(TransactionStatus txStatus) throws Throwable
				{
					try {
						UnitOfWork uow		= orchDao.getSession().getActiveUnitOfWork();
						orchDao.updateEventStatus(uow, event, EventStatus.COMPLETED.toString(), true);
						if (result != null && result.getWarnings().size() > 0) {
							event.setResult(result);
						}
						// A veto moves the process to the VETO stage. It also drops the remaining
						// events so nothing further runs for this process.
						orchDao.updateProcessStage(uow, event.getOrchProcess(), Stage.VETO.getName());
						orchDao.deleteEvents(uow, processId); // Remove other events from this process
					}
					catch (Throwable t) {
						txStatus.setRollbackOnly();
						throw new SuperRuntimeException(t);
					}
				}
			});
		}
		// If the event returned a restart
		else if (result.isRestart()) {
			// A restart must carry the orchestration to restart with. Without it the call is
			// rejected before anything is written.
			Orchestration newProcess 			= result.getRestartOrchestration();

			if (newProcess == null)
				throw new ProcessNotInPrePostStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080035"));

			OIMTransactionManager txManager = Platform.getOIMTransactionManager();
			txManager.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
			
			txManager.execute(new OIMTransactionCallbackWithoutResult() {
				public void processWithoutResult(TransactionStatus txStatus) throws Throwable
				{
					try {
						UnitOfWork uow		= orchDao.getSession().getActiveUnitOfWork();
						orchDao.updateEventStatus(uow, event, EventStatus.COMPLETED.toString(), true);
						if (result != null && result.getWarnings().size() > 0) {
							event.setResult(result);
						}
						orchDao.updateProcessStatus(uow,event.getOrchProcess(),ProcessStatus.RESTARTED.toString());
						// Finalization events survive a restart, and so do events already started.
						// Only NOTSTARTED non-finalization events are removed.
						orchDao.deleteEventsButFinalization(uow, processId, EventStatus.NOTSTARTED.toString()); // Remove events from this process which are not in finalization phase and which are not started yet
					}
					catch (Throwable t) {
						txStatus.setRollbackOnly();
  			  	  	  	throw new SuperRuntimeException(t);
					}
				}
			});
		}
		else {

			if (result != null && result.getWarnings().size() > 0)
				orchDao.updateEvent(event, EventStatus.COMPLETED.toString(), result, true);
			else
				orchDao.updateEventStatus(event, EventStatus.COMPLETED.toString(), true);
		}
		// The trigger is created after the status commit, so the async task sees the event as
		// COMPLETED. The task then acts on the veto, restart or changes in the result.
		createTrigger(processId, eventId, result);
		KernelLogger.LOGGER.log(Level.INFO, "IAM-0080064", new String[] { event.getName(), String.valueOf(processId)});
	}

	public void setEventResult(long processId, long eventId, EventFailedException exception) throws ProcessNotInPrePostStageException {
		// The context is loaded from the stored process before the result is handled
		OrchProcess process                          = orchDao.findOrchProcess(processId);
		// The stored context is loaded first, so the rest of this call runs under the context the
		// process was started with.
		ContextManager.loadWrappedContext(process.getContextVal());
		if (exception == null)
			throw new ProcessNotInPrePostStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080027"));

		OrchEvent event								= orchDao.findOrchEvent(eventId);

		if (event == null)
			throw new ProcessNotInPrePostStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080021", eventId));
		// A pending event that was cancelled meanwhile is closed as CANCELLED below.
		if (!event.getStatus().equals(EventStatus.PENDING.toString()) && !event.getStatus().equals(EventStatus.PENDING_CANCELLED.toString()))
			throw new ProcessNotInPrePostStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080022", event.getName()));

		Stage stage= Stage.getStage(event.getStage());
		if (stage != Stage.PREPROCESS && stage != Stage.POSTPROCESS)
			throw new ProcessNotInPrePostStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080030", event.getStage()));

		OIMTransactionManager txManager = Platform.getOIMTransactionManager();
		txManager.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		
		txManager.execute(new OIMTransactionCallbackWithoutResult() {
			public void processWithoutResult(TransactionStatus txStatus) throws Throwable
			{
				try {
					UnitOfWork unitOfWork		= orchDao.getSession().getActiveUnitOfWork();
					OrchEvent eventClone        = null;
					if (event.getStatus().equals(EventStatus.PENDING_CANCELLED.toString()))
						eventClone				=orchDao.updateEventStatus(unitOfWork, event, EventStatus.CANCELLED.toString(), true);	
					else
						eventClone = orchDao.updateEventStatus(unitOfWork, event, EventStatus.FAILED.toString(), true);
					// The exception is stored as the event result, so it has to serialize. If it
					// doesn't, a plain EventFailedException holding only the message is stored
					// instead.
					if (isSerializable(exception)) {
    					    if (eventClone != null)
    						eventClone.setResult(exception);					
					} else {
					    String message   = exception.getMessage();
					    EventFailedException evEx = new EventFailedException( null, message, null, null, null);
					    if (eventClone != null)
						eventClone.setResult(evEx);
					}
				}
				catch (Throwable t) {
					txStatus.setRollbackOnly();
					throw new SuperRuntimeException(t);
				}
			}
		});
		// eventFailed = true tells the async task to take the failure path for this event. A
		// cancelled event takes no trigger.
		if (event.getStatus().equals(EventStatus.FAILED.toString()))
			createTrigger(processId, eventId, true);
		KernelLogger.LOGGER.log(Level.INFO, "IAM-0080064", new String[] { event.getName(), String.valueOf(processId)});
	}

	public void setActionResult(long processId, long eventId, Serializable result) throws ProcessNotInActionStageException {
		OrchEvent event								= orchDao.findOrchEvent(eventId);

		if (event == null)
			throw new ProcessNotInActionStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080021", eventId));
		// A cancelled action event is closed as CANCELLED. The result is dropped and no trigger is
		// created.
		if (event.getStatus().equals(EventStatus.PENDING_CANCELLED.toString())) {
			orchDao.updateEventStatus(event, EventStatus.CANCELLED.toString());
			return;	
		}
		if (!event.getStatus().equals(EventStatus.PENDING.toString()))
			throw new ProcessNotInActionStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080022", event.getName()));

		// Action results are accepted only for events in the ACTION stage. Pre- and postprocess
		// events use setEventResult.
		if( !event.getStage().equals(Stage.ACTION.getName()) )
			throw new ProcessNotInActionStageException(processId, eventId, LRB.DEFAULT.getString("IAM-0080030", event.getStage()));
		
		OIMTransactionManager txManager = Platform.getOIMTransactionManager();
		txManager.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		
		txManager.execute(new OIMTransactionCallbackWithoutResult() {
			public void processWithoutResult(TransactionStatus txStatus) throws Throwable 
			{
				try {
					UnitOfWork uow		= orchDao.getSession().getActiveUnitOfWork();
					OrchEvent e			= orchDao.updateEventStatus(uow, event, EventStatus.COMPLETED.toString()); // update the event status
					// The result goes on the clone returned by the DAO inside the unit of work, so
					// it is written with the status change.
					e.setResult(result);
				}
				catch (Throwable t) {
					txStatus.setRollbackOnly();
					throw new SuperRuntimeException(t);
				}
			}
		});
		createTrigger(processId, result);
	}

	public void setFailedEventResult(long processId, long failedEventId, FailedEventResult result) throws ProcessNotInFailedStageException {
		OrchFailedEvent failedEvent 			= orchDao.findFailedOrchEvent(failedEventId);

		if (failedEvent == null) 
			throw new ProcessNotInFailedStageException(processId, LRB.DEFAULT.getString("IAM-0080021", failedEventId));	
		// A failed-event record cancelled meanwhile is closed as CANCELLED, and the result is
		// ignored.
		if (failedEvent.getStatus().equals(EventStatus.PENDING_CANCELLED.toString())) {
			orchDao.updateFailedEventStatus(failedEvent, EventStatus.CANCELLED.toString());        			  	  	
			return;	
		}				
		if (!failedEvent.getStatus().equals(EventStatus.PENDING.toString())) 
			throw new ProcessNotInFailedStageException(processId, LRB.DEFAULT.getString("IAM-0080022", failedEventId + "." + failedEvent.getStatus()));

		// An eventId of 0 marks a process-level failure, as recorded by childChangeFailed. The
		// process itself must then still be FAILED.
		if (failedEvent.getEventId() == 0) {
		   OrchProcess process                  = orchDao.findOrchProcess(processId);
		   if (!process.getStatus().equals(ProcessStatus.FAILED.toString()))
		      throw new ProcessNotInFailedStageException(processId, LRB.DEFAULT.getString("IAM-0080042", processId));
		}
		else {
		   OrchEvent event = orchDao.getEventWithFailedStatus(processId);
		   if (event == null)
		   	  throw new ProcessNotInFailedStageException(processId, LRB.DEFAULT.getString("IAM-0080023"));
		   // The response must target the process's currently failed event. A response for an
		   // older failed event is rejected.
		   if (event.getId() != failedEvent.getEventId())
		   	  throw new ProcessNotInFailedStageException(processId, LRB.DEFAULT.getString("IAM-0080024"));
		}

		// A null result becomes a default FailedEventResult, so getResponse() below always has an
		// object.
		if (result == null) // default
			result				= new FailedEventResult();
		
		orchDao.updateFailedEventStatusResponse(failedEvent, EventStatus.COMPLETED.toString(), result.getResponse().toString()); 

		// cancelFailed = false makes the async task apply the recorded response.
		createTrigger(processId, result, false);
	}

	public void validate(Orchestration orchChange) throws ValidationException, ValidationFailedException {

		try {
			// These calls are made only for their failures. A null orchestration or target throws
			// here and is wrapped into ValidationFailedException below.
			orchChange.getOperation();
			OrchestrationTarget target				= orchChange.getTarget();
			target.getType();
			Iterator<EventHandlerProxy> validatehandlers = factory.getOrchConfig().getValidationHandlers(orchChange);

			while (validatehandlers.hasNext()) {
				EventHandlerProxy proxy				= validatehandlers.next();
				ValidationHandler handler			= (ValidationHandler)proxy.getHandler();
				if (handler == null)
					throw new ValidationFailedException(LRB.DEFAULT.getString("IAM-0080026", proxy.getName(), proxy.getClassName()), proxy.getException());

				// Process and event ids are 0 because validation here runs before any process
				// exists.
				handler.validate(0, 0, orchChange);
			}
			// Run default validation handler
			factory.getDefaultValidationHandler(orchChange.getTarget().getClass()).validate(0, 0, orchChange);
			return;
		}
		catch (ValidationException e) {
			throw e;
        }
		catch (ValidationFailedException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ValidationFailedException(e);
		}
	}

    /**
     * Orchestrate a change. If ValidationFailedException and PreviewFailedException
     * are not thrown, the basic scaffolding for the change has been 
     * laid out in the database and the preprocess stages of the flow have
     * completed execution. If any of those stages fail, an exception has 
     * been thrown and none of the change will appear in the database and 
     * nothing should appear in the target systems.
     * 
     * If result's getProcessState() is completed (SUCCESS or COMPENSATION),
     * the action stage and postprocess stage are not invoked; 
     * Otherwise, the result is set through a call to the action stage asynch event handler.
     * If action stage for this event succeeds, the rest of the change
     * such as populating OIM_OBJ, initiating the process workflow, calling the preprocess 
     * stage of the flow, etc is performed. If the flow has an onFailure
     * handler for the Preprocess stage or Action stage, this calls delegate to those
     * handlers to perform compensating action if necessary. The exceptions thrown
     * from the onFailure handler is the exception the Orchestrate API throws.
     * Otherwise, the retry or the last exception from the failed stage  is 
     * thrown back to the caller
     * <br><br>
     * For orchestrations with asynchronous (outbound) integration calls 
     * (such as User management APIs or Provisioning RDS) any Orchestrations submitted 
     * through calls to those outbound API's are run in asynchronous mode and 
     * the ProcessState is APPROVAL_PENDING or APPROVAL_PENDING-partial. Note that each 
     * of the child changes could in turn spawn their own Orchestrations and hence the 
     * behavior goes recursively.  
     * <br><br>If you want it to be synchronous and  have 
     * the call wait until a certain stage has completed so that failures at
     * those stages can be detected by this call, then use the orchestrate()
     * API that takes the Stage parameter. 
     * <br><br>If you want the call to wait until 
     * the finalization stage is complete then see orchestrate() API that doesn't take the stage parameter, 
     * <br><br>To disallow the asynch behavior, set allowAsyncExecution in the 
     * RemoteOrchestration or Restart object to false.
     * <br><br>
     * @param orchestration a valid OrchestrationObject. orchestration.getOperation() will 
     * retrieve the operation to be performed
     * @return OrchestrationResult
     * 			an orchestration result
     * @throws ValidationFailedException
     * @throws PreviewFailedException
     * @throws OrchestrationException
	 */
	public OrchestrationResult orchestrate(AbstractGenericOrchestration orchestration) 
		throws PreviewFailedException,
		ValidationFailedException, AsyncEventException, OrchestrationException
     {
		return orchestrate(orchestration, new ExecutionState(), null,0L);
	}

    /**
     * Orchestrate a change. If ValidationFailedException and PreviewFailedException
     * are not thrown, the basic scaffolding for the change has been 
     * laid out in the database and the preprocess stages of the flow have
     * completed execution. If any of those stages fail, an exception has 
     * been thrown and none of the change will appear in the database and 
     * nothing should appear in the target systems.
     * 
     * If the startStage is Action and result's getProcessState() is completed (SUCCESS or COMPENSATION),
     * the action stage and postprocess stage are not invoked; 
     * Otherwise, the result is set through a call to the action stage asynch event handler.
     * If action stage for this event succeeds, the rest of the change
     * such as populating OIM_OBJ, initiating the process workflow, calling the preprocess 
     * stage of the flow, etc is performed. If the flow has an onFailure
     * handler for the Preprocess stage or Action stage, this calls delegate to those
     * handlers to perform compensating action if necessary. The exceptions thrown
     * from the onFailure handler is the exception the Orchestrate API throws.
     * Otherwise, the retry or the last exception from the failed stage  is 
     * thrown back to the caller
     * <br><br>
     * For orchestrations with asynchronous (outbound) integration calls 
     * (such as User management APIs or Provisioning RDS) any Orchestrations submitted 
     * through calls to those outbound API's are run in asynchronous mode and 
     * the ProcessState is APPROVAL_PENDING or APPROVAL_PENDING-partial. Note that each 
     * of the child changes could in turn spawn their own Orchestrations and hence the 
     * behavior goes recursively.  
     * <br><br>If you want it to be synchronous and  have 
     * the call wait until a certain stage has completed so that failures at
     * those stages can be detected by this call, then use the orchestrate()
     * API that takes the Stage parameter. 
     * <br><br>If you want the call to wait until 
     * the finalization stage is complete then see orchestrate() API that doesn't take
     * the stage parameter. 
     * <br><br>To disallow the asynch behavior, set allowAsyncExecution in the 
     * RemoteOrchestration or Restart object to false.
     * <br><br>
     * @param orchestration a valid OrchestrationObject. orchestration.getOperation() will 
     * retrieve the operation to be performed
	 * @param startStage stage at which to start the execution of the change orchestration.
	 *        Eg: startStage = Stage.VALIDATE -- Orchestration will be executed starting VALIDATION stage.
	 *            startStage = Stage.PREPROCESS -- Orchestration will be executed starting PREPROCESS stage.
	 *            startStage = Stage.ACTION -- Orchestration will be executed starting ACTION stage.
     * @return OrchestrationResult
     * 			an orchestration result
     * @throws ValidationFailedException
     * @throws PreviewFailedException
     * @throws InvalidStageException
     * @throws OrchestrationException
	 */
	public OrchestrationResult orchestrate(AbstractGenericOrchestration orchestration, Stage startStage) 
		throws PreviewFailedException,
		ValidationFailedException, AsyncEventException, OrchestrationException, InvalidStageException
     {
		return orchestrate(orchestration, startStage,0L);
	}

    /**
     * Orchestrate a change. If ValidationFailedException and PreviewFailedException
     * are not thrown, the basic scaffolding for the change has been 
     * laid out in the database and the preprocess stages of the flow have
     * completed execution. If any of those stages fail, an exception has 
     * been thrown and none of the change will appear in the database and 
     * nothing should appear in the target systems.
     * 
     * If the startStage is Action and result's getProcessState() is completed (SUCCESS or COMPENSATION),
     * the action stage and postprocess stage are not invoked; 
     * Otherwise, the result is set through a call to the action stage asynch event handler.
     * If action stage for this event succeeds, the rest of the change
     * such as populating OIM_OBJ, initiating the process workflow, calling the preprocess 
     * stage of the flow, etc is performed. If the flow has an onFailure
     * handler for the Preprocess stage or Action stage, this calls delegate to those
     * handlers to perform compensating action if necessary. The exceptions thrown
     * from the onFailure handler is the exception the Orchestrate API throws.
     * Otherwise, the retry or the last exception from the failed stage  is 
     * thrown back to the caller
     * <br><br>
     * For orchestrations with asynchronous (outbound) integration calls 
     * (such as User management APIs or Provisioning RDS) any Orchestrations submitted 
     * through calls to those outbound API's are run in asynchronous mode and 
     * the ProcessState is APPROVAL_PENDING or APPROVAL_PENDING-partial. Note that each 
     * of the child changes could in turn spawn their own Orchestrations and hence the 
     * behavior goes recursively.  
     * <br><br>If you want it to be synchronous and  have 
     * the call wait until a certain stage has completed so that failures at
     * those stages can be detected by this call, then use the orchestrate()
     * API that takes the Stage parameter. 
     * <br><br>If you want the call to wait until 
     * the finalization stage is complete then see orchestrate() API that doesn't take
     * the stage parameter. 
     * <br><br>To disallow the asynch behavior, set allowAsyncExecution in the 
     * RemoteOrchestration or Restart object to false.
     * <br><br>
     * @param orchestration a valid OrchestrationObject. orchestration.getOperation() will 
     * retrieve the operation to be performed
	 * @param startStage stage at which to start the execution of the change orchestration.
	 *        Eg: startStage = Stage.VALIDATE -- Orchestration will be executed starting VALIDATION stage.
	 *            startStage = Stage.PREPROCESS -- Orchestration will be executed starting PREPROCESS stage.
	 *            startStage = Stage.ACTION -- Orchestration will be executed starting ACTION stage.
	 * @param currentOrchID Process Id of the orchestration that this orchestration depends upon.
     * @return OrchestrationResult
     * 			an orchestration result
     * @throws ValidationFailedException
     * @throws PreviewFailedException
     * @throws InvalidStageException
     * @throws OrchestrationException
	 */
	public OrchestrationResult orchestrate(AbstractGenericOrchestration orchestration, Stage startStage, long currentOrchID) 
		throws PreviewFailedException,ValidationFailedException, AsyncEventException, OrchestrationException, InvalidStageException {
		// Only VALIDATE, PREPROCESS and ACTION are valid entry stages for callers. A null stage is
		// also rejected here.
		if (Stage.VALIDATE != startStage && 
			Stage.PREPROCESS != startStage && 
			Stage.ACTION != startStage)
			throw new InvalidStageException();
		
		return orchestrate(orchestration, new ExecutionState(), startStage,currentOrchID);
	}

    /**
     * Orchestrate a change. If ValidationFailedException and PreviewFailedException
     * are not thrown, the basic scaffolding for the change has been 
     * laid out in the database and the preprocess stages of the flow have
     * completed execution. If any of those stages fail, an exception has 
     * been thrown and none of the change will appear in the database and 
     * nothing should appear in the target systems.
     * 
     * If the startStage is Action and result's getProcessState() is completed (SUCCESS or COMPENSATION),
     * the action stage and postprocess stage are not invoked; 
     * Otherwise, the result is set through a call to the action stage asynch event handler.
     * If action stage for this event succeeds, the rest of the change
     * such as populating OIM_OBJ, initiating the process workflow, calling the preprocess 
     * stage of the flow, etc is performed. If the flow has an onFailure
     * handler for the Preprocess stage or Action stage, this calls delegate to those
     * handlers to perform compensating action if necessary. The exceptions thrown
     * from the onFailure handler is the exception the Orchestrate API throws.
     * Otherwise, the retry or the last exception from the failed stage  is 
     * thrown back to the caller
     * <br><br>
     * For orchestrations with asynchronous (outbound) integration calls 
     * (such as User management APIs or Provisioning RDS) any Orchestrations submitted 
     * through calls to those outbound API's are run in asynchronous mode and 
     * the ProcessState is APPROVAL_PENDING or APPROVAL_PENDING-partial. Note that each 
     * of the child changes could in turn spawn their own Orchestrations and hence the 
     * behavior goes recursively.  
     * <br><br>If you want it to be synchronous and  have 
     * the call wait until a certain stage has completed so that failures at
     * those stages can be detected by this call, then use the orchestrate()
     * API that takes the Stage parameter. 
     * <br><br>If you want the call to wait until 
     * the finalization stage is complete then see orchestrate() API that doesn't take
     * the stage parameter. 
     * <br><br>To disallow the asynch behavior, set allowAsyncExecution in the 
     * RemoteOrchestration or Restart object to false.
     * <br><br>
     * @param orchestration a valid OrchestrationObject. orchestration.getOperation() will 
     * retrieve the operation to be performed
	 * @param startStage stage at which to start the execution of the change orchestration.
	 *        Eg: startStage = Stage.VALIDATE -- Orchestration will be executed starting VALIDATION stage.
	 *            startStage = Stage.PREPROCESS -- Orchestration will be executed starting PREPROCESS stage.
	 *            startStage = Stage.ACTION -- Orchestration will be executed starting ACTION stage.
	 * @param contextUpdated true if context is to be updated. This can be true if startStage = Stage.ACTION.
     * @return OrchestrationResult
     * 			an orchestration result
     * @throws ValidationFailedException
     * @throws PreviewFailedException
     * @throws InvalidStageException
     * @throws OrchestrationException
	 */
	public OrchestrationResult orchestrate(AbstractGenericOrchestration orchestration, Stage startStage, boolean contextUpdated) 
		throws PreviewFailedException, ValidationFailedException, AsyncEventException, OrchestrationException, InvalidStageException {
		if (Stage.VALIDATE != startStage && 
				Stage.PREPROCESS != startStage &&
				Stage.ACTION != startStage)
			throw new InvalidStageException();
        try {
            // When contextUpdated is true, the caller's current context is snapshotted into the
            // orchestration before it is persisted.
            if (contextUpdated)
                orchestration.setContextVal(ContextManager.wrapContext());
        } catch (ParserConfigurationException e) {
            throw new OrchestrationException(e);
        }
		return orchestrate(orchestration,new ExecutionState(), startStage,0L);
	}

	/**
	 * Get the Warnings for this Orchestration if any
	 * 
	 * @param processId the orchestration process ID
	 * 
	 * @return List<EventWarnings>
	 * 				list of event warnings
	 */
    public List<EventWarnings> getWarnings(long processId) {
	List<EventWarnings> warnings 		= new ArrayList<EventWarnings>();
	Iterator<OrchEvent> events 			= orchDao.findAllEvents(processId);
	while (events.hasNext()) {
	    OrchEvent event 			= events.next();
	    Object resultObject         = event.getResult();
	    // Only EventResult results carry warnings. Throwables and action results are skipped.
	    if (resultObject instanceof EventResult) {
		EventResult result         = (EventResult) resultObject;
		if (result != null) {
		    List<String> eWarnings         = result.getWarnings();
		    if (eWarnings != null && eWarnings.size() > 0) {
			warnings.add(new EventWarnings(event.getId(), event.getName(), eWarnings));
		    }
		}
	    }
	}
	return warnings;
    }

	/**
	 * startStage null means the full flow, including validation. currentOrchID 0 or less means no
	 * dependency.
	 */
	OrchestrationResult orchestrate(AbstractGenericOrchestration orchestration,
			ExecutionState executionState, Stage startStage, long currentOrchID) {
		OrchProcess process					 = null;
		OrchProcess depProcess               = null;
		// Inside an API call, a current orchestration id set in the context overrides the
		// argument.
		if (ContextManager.getValue("APIContext") != null)
		{
			Long currOrchID				= (Long)ContextManager.getValue(CURR_ORCH_ID);
			if (currOrchID != null) // if current orch ID passed from API get
				currentOrchID				= currOrchID;
		}
		if (currentOrchID > 0) {
			depProcess						= orchDao.findOrchProcess(currentOrchID);
			if (depProcess == null)
				throw new OrchestrationException(LRB.DEFAULT.getString("IAM-0080049", currentOrchID));
		}
		try {
           Iterator<EventHandlerProxy> normalflow	= factory.getOrchConfig().getNormalFlow(orchestration,startStage);
           // Process id 0 here means a new process.
           process                      = orchDao.addEvents(0, normalflow, orchestration, executionState.getBulkParentProcessId(),currentOrchID );
			// Determine if need to persist in DB and trigger/resume the post process....
			if (useDBInSyncMode() || 
				orchestration instanceof PostProcessOnly ||
				 (Stage.POSTPROCESS == startStage || Stage.FINALIZATION == startStage)) {
				process = orchDao.addProcess(process);
				this.setCurrentOrchProcessID(process, orchestration);
			}
		}
		catch (PreviewFailedException e) {
			KernelLogger.LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
		    throw e;
		}
		catch (Throwable e) {
		    throw new OrchestrationException(e);
		}
		return process(process, executionState, startStage, depProcess);
	}

	/**
	 * @param process - current orchestration process
	 * @param orchestration - current orchestration
	 */
	private void setCurrentOrchProcessID(OrchProcess process, AbstractGenericOrchestration orchestration) {
		try {
			// Failures are ignored. The id is then simply not published in the live context.
			ContextManager.setValue(CURR_ORCH_ID, new ContextAwareNumber(process.getId()));
		} catch (Exception e) {
		}
		try {
			String contextVal = orchestration.getContextVal();
			if (contextVal != null) {
				// Only the first placeholder is replaced. For id 12345 it becomes a
				// CURRENT_ORCH_ID entry with <numeric-value>12345</numeric-value>. The process and
				// the orchestration both get the new string, so they stay equal.
				int i = contextVal.indexOf(CURR_ORCH_ID_PLACEHOLDER_XML);
				if (i >= 0) {
					contextVal = contextVal.substring(0,i) + CURR_ORCH_ID_XML_1 + CURR_ORCH_ID + CURR_ORCH_ID_XML_2 + process.getId().toString() + CURR_ORCH_ID_XML_3 + contextVal.substring(i + CURR_ORCH_ID_PLACEHOLDER_XML.length());
					process.setContextVal(contextVal);
					orchestration.setContextVal(contextVal);
				}
			}
		} catch (Exception e) {
		}
	}
	
	public OrchestrationResult orchestrate(AbstractGenericOrchestration orchestration, long currentOrchID)
	    throws PreviewFailedException, ValidationFailedException, AsyncEventException, OrchestrationException {
		return orchestrate(orchestration, new ExecutionState(), null, currentOrchID);
	}

	/**
	 * This records a flow as if it had run up to the named event without executing any handler.
	 * Events before it become COMPLETED, the named one FAILED with failedResult, and later ones
	 * NOTSTARTED. If no name matches, every event ends COMPLETED.
	 */
	void orchestrateWithoutExecution(AbstractGenericOrchestration orchestration, ExecutionState executionState,Stage stage ,String event,Object failedResult) {
		try {
		   Iterator<EventHandlerProxy> normalflow	= factory.getOrchConfig().getNormalFlow(orchestration,null);
		   OrchProcess process1                      = orchDao.addEvents(0, normalflow, orchestration, executionState.getBulkParentProcessId(), 0 );

		   OrchProcess process	      	= orchDao.addProcess(process1);

		   OIMTransactionManager txManager = Platform.getOIMTransactionManager();
		   txManager.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		   
		   txManager.execute(new OIMTransactionCallbackWithoutResult() {
			   public void processWithoutResult(TransactionStatus txStatus) throws Throwable
			   {
				   try {
					   UnitOfWork uow		= orchDao.getSession().getActiveUnitOfWork();
					   // The stage update commits in its own transaction, before the event
					   // statuses below are written.
					   orchDao.updateProcessStage(uow, process, stage.getName());
				   }
				   catch (Throwable t) {
					   txStatus.setRollbackOnly();
					   throw new SuperRuntimeException(t);
				   }
			   }
		   });

		   boolean afterFailedEvent		= false;
		   List<OrchEvent> events	   		= process.getEvents();
		   for (OrchEvent orchevent: events) {
		       if (orchevent.getName().equals(event)) {
		           orchDao.updateEvent(orchevent, EventStatus.FAILED.toString(), null, false);
	    		              if (failedResult != null) {
			                orchDao.updateEventResult(orchevent, failedResult);
	    		              }
		           afterFailedEvent		= true;
		       }
		       else {
		           if (!afterFailedEvent) 
    		                 orchDao.updateEvent(orchevent, EventStatus.COMPLETED.toString(), null, false);
		           else
		                 orchDao.updateEvent(orchevent, EventStatus.NOTSTARTED.toString(), null, false);
		       }
		   }
		}
		catch (PreviewFailedException e) {
			KernelLogger.LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
		    throw e;
		}
		catch (Throwable e) {
		    throw new OrchestrationException(e);
		}
	}

	private OrchestrationResult process(OrchProcess process, ExecutionState executionState, Stage startStage, OrchProcess depProcess) 
	{
		try {
			long processId							= process.getProcessID();
			KernelLogger.LOGGER.log(Level.FINEST, "IAM-0080009", processId);
			AbstractGenericOrchestration orchestration		= process.getOrchestration();

			// Validation runs unless execution starts after the VALIDATE stage; events run only if it succeeds
			if ((null != startStage && Stage.VALIDATE != startStage) || validate(process, executionState))
			{
				if (depProcess == null) {
			          // Sync orchestrations run in this thread. Async ones are handed to the async
			          // service.
			          if (orchestration.isSync()) {
					resumeProcess(process, executionState);
			          }
			          else {
						// The async task finds the process by id, so the process has to be
						// persisted before the trigger.
						if (processId <= 0)	 {
							process				= orchDao.addProcess(process);
						}
			    		        processId			= process.getId();
			    		        createTrigger(processId); // new OrchestrationAsyncTask(processId)
			          }
				}
				else {
					if (processId<=0) {
						process		= orchDao.addProcess(process);
					}
			  		// A process that depends on another is not run here. The waiting process it
			  		// depends on is triggered, based on that process's current status.
			  		orchDao.triggerWaitingDependentProcess(depProcess,depProcess.getStatus());
				}
			}

			// Every path returns a persisted process, and it is re-read so the result reflects
			// what the events wrote.
			if (processId <= 0)	 {
				process = orchDao.addProcess(process);
			}
	    	    processId	= process.getId();
			process 	= orchDao.findOrchProcess(processId);
			return getOrchestrationResult(process);
    		}
		catch (ValidationFailedException e)
		{
		    // The process id is attached so callers can look up the failed process.
		    e.setProcessID(process.getId());
		    throw e;
		}
       	catch (AsyncEventException e)
		{
               throw e;
		}
		 catch (Throwable e)
		{
			OrchestrationException oe = new OrchestrationException(e);
		    oe.setProcessID(process.getId());
			throw oe;
		}
	}

	private OrchestrationResult getOrchestrationResult(OrchProcess process) {
		OrchestrationResult result = new OrchestrationResult();
		
		result.setProcessId(process.getId());
		
		Object actionResult = getActionResult(process);
		if (actionResult != null) {
		    result.setResult(actionResult);
		}
		KernelLogger.LOGGER.log(Level.INFO, "IAM-0080046", actionResult);
		AbstractGenericOrchestration orch = process.getOrchestration();
		if(orch instanceof BulkOrchestration){
			result.setFailedProcesses(orchDao.getFailedProcessesForBulkProcess(process.getId()));			
		}
		
		result.setProcessStatus(getProcessStatus(process));
		
		return result;
	}

	private ProcessStatus getProcessStatus(OrchProcess process) {
		// Any FAILED event makes the reported status FAILED, whatever the stored process status
		// says.
		ProcessStatus status = ProcessStatus.valueOf(process.getStatus()); 
		List<OrchEvent> events = process.getEvents();
		for (OrchEvent event : events) {
			if (EventStatus.FAILED == EventStatus.valueOf(event.getStatus())) {
				status = ProcessStatus.FAILED;
			}
		}
		return status;
	}

	/**
	 * The change's own context is loaded while its events and beneficiaries are built, then the
	 * caller's context is restored. Beneficiaries record the context type and key of the change's
	 * context.
	 */
	private OrchProcess addOrchChange(long parentProcessId, Orchestration orchChange, ChangeType changeType, String processStatus) {
		boolean ctxSwitched		= false;
		String ctxVal			= null;
		if (orchChange.getContextVal() != null) { // ctx switched
        	try {
                ctxVal				= ContextManager.wrapContext();
            } catch (ParserConfigurationException e) {
                throw new OrchestrationException(e);
            }
			// The context is switched only when it differs from the current one.
			if (!ctxVal.equals(orchChange.getContextVal())) {					
				ContextManager.loadWrappedContext(orchChange.getContextVal());
				ctxSwitched 	= true;
			}
		}
		Iterator<EventHandlerProxy> normalflow	= factory.getOrchConfig().getNormalFlow(orchChange,null);
		OrchProcess process 				= orchDao.addFurtherChanges(changeType.toString(), parentProcessId, processStatus, normalflow, orchChange);
		String[] targetUserIds                      = orchChange.getTargetUserIds();
		List<OrchBeneficiary> beneficiaries			= new ArrayList<OrchBeneficiary>();
		if ( targetUserIds != null ) {
			for ( int i = 0; i < targetUserIds.length; i++ ) {
				OrchBeneficiary beneficiary 		= new OrchBeneficiary();
				beneficiary.setProcess(process);
				beneficiary.setTargetUserID(targetUserIds[i]);
				if (ContextManager.getContextType() != null)
					beneficiary.setContextType(ContextManager.getContextType().toString());
				beneficiary.setContextid(ContextManager.getContextKey());
				beneficiaries.add(beneficiary);
			}
			process.setBeneficiaries(beneficiaries);
		}	
		// The caller's context is restored only if it was switched. An exception before this point
		// leaves the change's context loaded.
		if (ctxSwitched && ctxVal != null)
			ContextManager.loadWrappedContext(ctxVal);
		return process;
	}

	Vector<OrchProcess> addOrchChanges(UnitOfWork uow, long parentProcessId, List<Orchestration> changeList, ChangeType changeType, String processStatus) {
		Vector<OrchProcess> processes			= new Vector<OrchProcess>();
		for (int i = 0; i < changeList.size(); i++)
		{
			processes.add(addOrchChange(parentProcessId, changeList.get(i), changeType, processStatus));
		}
       	// The new child processes are written with the caller's unit of work, in the caller's
       	// transaction.
       	uow.registerAllObjects(processes);
		return processes;
	}

	void createTrigger(long processId) 
	{
		AsyncService asyncService 					= (AsyncService)Platform.getService(AsyncService.class);
		asyncService.submit(new OrchestrationAsyncTask(processId));
	}

	void createTrigger(long processId, boolean triggerPostprocess) 
	{
		AsyncService asyncService 					= (AsyncService)Platform.getService(AsyncService.class);
		asyncService.submit(new OrchestrationAsyncTask(processId,triggerPostprocess));
	}

	void createTrigger(long processId, ChangeType changeType) 
	{
		AsyncService asyncService 					= (AsyncService)Platform.getService(AsyncService.class);
		asyncService.submit(new OrchestrationAsyncTask(processId,changeType));
	}

	private void createTrigger(long processId, long eventId, EventResult eresult) 
	{
		AsyncService asyncService 					= (AsyncService)Platform.getService(AsyncService.class);
		asyncService.submit(new OrchestrationAsyncTask(processId,eventId,eresult));
	}
	
	private void createTrigger(long processId, long eventId, boolean eventFailed) 
	{
		AsyncService asyncService = (AsyncService)Platform.getService(AsyncService.class);
		asyncService.submit(new OrchestrationAsyncTask(processId,eventId,eventFailed));
	}

	private void createTrigger(long processId, Serializable aresult) 
	{
		AsyncService asyncService 					= (AsyncService)Platform.getService(AsyncService.class);
		asyncService.submit(new OrchestrationAsyncTask(processId,aresult));
	}
	
	private void createTrigger(long processId, FailedEventResult fresult, boolean cancelFailed) 
	{
		AsyncService asyncService 					= (AsyncService)Platform.getService(AsyncService.class);
		asyncService.submit(new OrchestrationAsyncTask(processId, fresult, cancelFailed));
	}

	private void createTrigger(long processId, CancelEvent cancelEvent) 
	{
		AsyncService asyncService 					= (AsyncService)Platform.getService(AsyncService.class);
		asyncService.submit(new OrchestrationAsyncTask(processId,cancelEvent));
	}

	private boolean validate(OrchProcess process, ExecutionState executionState) throws ValidationFailedException {
		OrchProcessData processData 	= new OrchProcessData(this,process, Stage.VALIDATE.getName(), executionState);
		// if there is already current orch ID setting in the context for this process then use it.  If not, add it.
		Long currOrchID					= (Long)ContextManager.getValue(CURR_ORCH_ID);
		// The current orchestration id is written into the context only when it is missing or
		// belongs to another process. The placeholder swap then uses the process's stored context.
		if (currOrchID == null || !currOrchID.equals(process.getId())) {
			AbstractGenericOrchestration orchestration= process.getOrchestration();
			orchestration.setContextVal(process.getContextVal());
			setCurrentOrchProcessID(process, orchestration);
		}
		// at this point the context is intact.
		Class<? extends OrchestrationTarget> orchTarget = process.getOrchestration().getTarget().getClass();
		// The default validation for the target class runs before the configured validation
		// events.
		processData.runDefaultActionValidationHandler(orchTarget);			
		return processData.runValidationEvents();
	}

	void restart(long processId, EventResult result, boolean sync) 
	{
		try {
			// A restart is added as a child change of this process.
			OrchProcess orchProcess			= addOrchChange(processId, result.getRestartOrchestration(), ChangeType.restart, ProcessStatus.ACTIVE.toString());
			orchDao.registerObject(orchProcess);
			OrchProcess childProcess		= orchDao.findChildProcess(processId, ProcessStatus.ACTIVE.toString());
			// If no active child is found, or adding the restart fails, the parent is resumed
			// instead with a warning, so the process does not stall.
			if (childProcess != null)
				resumeChildProcess(childProcess, sync);
			else {
				KernelLogger.LOGGER.log(Level.WARNING, "IAM-0080051", processId);
				resumeProcess(processId, sync);
			}
		}
		catch (AsyncEventException e) {
			throw e;
		}
		catch (Exception e) {
			KernelLogger.LOGGER.log(Level.WARNING, "IAM-0080051", (e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
			resumeProcess(processId, sync);
		}
	}

	/**
	 * Only COMPLETED pre-, action and postprocess events are compensated. A handler failure is
	 * logged and the next event is still tried. An event with no usable handler is logged as
	 * IAM-0080000.
	 */
	void startCompensation(long processId) 
	{
		Iterator<OrchEvent> events			= orchDao.findAllEvents(processId);
		while (events.hasNext()) {
			OrchEvent event					= events.next();
			Stage stage						= Stage.getStage(event.getStage());
			if (stage == Stage.PREPROCESS || stage == Stage.POSTPROCESS || stage == Stage.ACTION )
			{
				if (!event.getStatus().equals(EventStatus.COMPLETED.toString()))
					continue;

				EventHandlerProxy proxy		= factory.getOrchConfig().getEventHandlerProxy(event.getName());
				if (proxy != null) {
					EventHandler handler	= proxy.getHandler();
					if (handler != null) {
						try {
							OrchProcess process 			= orchDao.findOrchProcess(processId);
							AbstractGenericOrchestration orchestration		= process.getOrchestration();
			                
							switch (stage) {
								case PREPROCESS:
									PreProcessHandler prehandler	= (PreProcessHandler) handler;
									prehandler.compensate(processId, event.getId(), orchestration);
									orchDao.updateEventStatus(event, EventStatus.COMPENSATED.toString());
									break;
								case ACTION:
									ActionHandler actionhandler		= (ActionHandler) handler;
									actionhandler.compensate(processId, event.getId(), orchestration);
									orchDao.updateEventStatus(event, EventStatus.COMPENSATED.toString());
									break;
								case POSTPROCESS:
									PostProcessHandler posthandler	= (PostProcessHandler) handler;
									posthandler.compensate(processId, event.getId(), orchestration);
									orchDao.updateEventStatus(event, EventStatus.COMPENSATED.toString());
									break;
							}
						}
						catch (Exception e) {
					        KernelLogger.LOGGER.log(Level.WARNING, "IAM-0080001", e);
						}
						continue;
					}
				}
				KernelLogger.LOGGER.log(Level.WARNING, "IAM-0080000", event.getName());
			}
		}
	}

	void failed(long processId, OrchEvent event, boolean sync) throws AsyncEventException 
	{
		// The failed stage name is the event's stage name with "-failed" appended.
		Stage failedStage					= Stage.getStage(event.getStage() + "-failed");
		Iterator<EventHandlerProxy> failedEvents = factory.getOrchConfig().getFailedHandlers(event.getOrchProcess().getOrchestration(), failedStage, event.getName());
		// With no failure handlers configured, nothing is recorded or run.
		if (failedEvents.hasNext()) {
				orchDao.addFailedEvents(processId, event, failedEvents);
		        OrchFailedProcessData  processData                 =  new OrchFailedProcessData(this, processId, event.getId(), sync);
				// Failures in a child process resume through the process. Top-level failures
				// resume through the event.
				if (event.getOrchProcess().getParentProcessId()>0)
					processData.resume(event.getOrchProcess(), false);
				else
					processData.resume(event, false);
		}
	}

	private void childChangeFailed(OrchProcess process, boolean sync) {
		// Child-change failures use CHANGEFAILED handlers keyed by the change type. The
		// failed-event records have no event, which gives them event id 0.
		Iterator<EventHandlerProxy> failedEvents = factory.getOrchConfig().getFailedHandlers(process.getOrchestration(), Stage.CHANGEFAILED, process.getChangeType());
		if (failedEvents.hasNext()) {
			orchDao.addFailedEvents(process.getId(), null, failedEvents);
	        OrchFailedProcessData  processData                 =  new OrchFailedProcessData(this, process.getId(), 0, sync);
			processData.resume(process, false);
		}
	}

	void resumeProcess(OrchProcess process, ExecutionState executionState) throws AsyncEventException {
		OrchProcessData processData  		= new OrchProcessData(this, process, null, executionState);
		processData.executeEvents();
	}

	void resumeProcess(long processId, boolean sync) throws AsyncEventException{
		OrchProcessData processData 		= new OrchProcessData(this, processId, sync, null);
		processData.executeEvents();
    }

	void resumeProcess(OrchProcess process, boolean sync) throws AsyncEventException{
		OrchProcessData processData 		= new OrchProcessData(this, process, sync, null);
		processData.executeEvents();
   }

	void resumeProcess(long processId , boolean sync, boolean triggerPostProcess) throws AsyncEventException {
		OrchProcessData processData 	= new OrchProcessData(this, processId, sync, null, triggerPostProcess);
		processData.executeEvents();
    }

	void resumeProcess(long processId, boolean sync, ChangeType changeType) throws AsyncEventException
	{

		// For immediate or deferred changes, the next child is activated and run. The parent
		// resumes only when no child is next and all children are complete or cancelled.
		if ((changeType != null) && (changeType != ChangeType.restart))
		{
			OrchProcess nextChildProcess	= orchDao.getNextChildProcess(processId, changeType.toString());
			if (nextChildProcess == null) {
				if (orchDao.areChildProcessCompleteOrCancel(processId, changeType) )
				{
					resumeProcess(processId, sync);
				}
			}
			else {
				orchDao.updateProcessStatus(nextChildProcess, ProcessStatus.ACTIVE.toString());
				resumeChildProcess(nextChildProcess, sync);
			}
		}
		else
		{
			resumeProcess(processId, sync);
		}
	}

    void resumeProcess(long processId, Object aresult) throws AsyncEventException {
        OrchProcessData processData             = new OrchProcessData(this, processId, false, null);
    	processData.handleActionResult(aresult);
    }

	void resumeProcess(long processId, EventResult result, boolean triggerPostProcess) throws AsyncEventException
	{
		// A cancelled process runs its cancel flow here, and the result is ignored.
		if (isProcessCancelled(processId, false)) // if process is cancelled, returns true
			return;

		// The result is checked in this order: null, restart, veto, further changes, then a plain
		// resume.
		if (result == null) {
			resumeProcess(processId, false, triggerPostProcess);
		}
		else if (result.isRestart())
		{
			restart(processId, result, false);
		}
		else if (result.isVeto())
		{
			OrchProcessData processData 		= new OrchProcessData(this, processId, false);
			processData.handleVeto();
		}
		else if (result.getImmediateChanges()!=null && result.getImmediateChanges().size()>0 ||
				result.getDeferredChanges()!=null && result.getDeferredChanges().size()>0) {
			OrchProcessData processData 		= new OrchProcessData(this, processId, false);
			processData.handleAdditionalChanges(result);				
		}
		else {
			resumeProcess(processId, false);
		}

	}

	void resumeProcess(long processId, FailedEventResult failedResult, boolean cancelPendingFailed) throws AsyncEventException
	{
		// Cancellation also clears pending failed-event records, so the failed result is not
		// applied.
		if (isProcessCancelled(processId, true)) // if process is cancelled, returns true
			return;

                OrchFailedProcessData  processData  =  new OrchFailedProcessData(this, processId, false);
	        if (cancelPendingFailed)
		        processData.handleCancelPending(failedResult);
		else
			processData.handleResult(failedResult);
	}

	void resumeProcess(long processId, boolean sync, CancelEvent cancelEvent) throws AsyncEventException
	{
		OrchProcessData processData		= new OrchProcessData(this, processId, sync);
		processData.handleCancel(cancelEvent);
	}

	OrchestrationResult resumeChildProcess(OrchProcess process, boolean sync) throws OrchestrationException, AsyncEventException
	{
		OrchestrationResult result				= null;
		long processId							= 0;
		try {
			if (process == null)
	           return result;

			process.getOrchestration();
			processId											= process.getId();

			ExecutionState executionState		= new ExecutionState();

			// A child that fails validation goes to the CHANGEFAILED handlers rather than
			// throwing.
			if (validate(process, executionState)) {
				resumeProcess(process, sync);
			}
		}
		catch (AsyncEventException e) {
	        KernelLogger.LOGGER.log(Level.INFO, "IAM-0080037", e.getMessage());
			throw e;
		}
		catch (ValidationFailedException e) {
			KernelLogger.LOGGER.log(Level.INFO, "IAM-0080006", e);
			childChangeFailed(process, sync);
		}
		catch (Exception e)
		{
			KernelLogger.LOGGER.log(Level.INFO, "IAM-0080006", e);
			OIMTransactionManager txManager = Platform.getOIMTransactionManager();
			txManager.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
			
			txManager.execute(new OIMTransactionCallbackWithoutResult() {
				public void processWithoutResult(TransactionStatus txStatus) throws Throwable
				{
					try {
						UnitOfWork uow		= orchDao.getSession().getActiveUnitOfWork();
						// The child is marked FAILED and its events are dropped in a separate
						// transaction. A failure there is only logged, so childChangeFailed still
						// runs.
						orchDao.updateProcessStage(uow, process, Stage.FAILED.getName(), ProcessStatus.FAILED.toString());
						orchDao.deleteEvents(uow, process.getId());
					}
					catch (Throwable t) {
						txStatus.setRollbackOnly();
						KernelLogger.LOGGER.log(Level.INFO, t.getMessage(), t);
					}
				}
			});
			childChangeFailed(process, sync);
		}
		// A null process already returned null above. Every other path returns the child's result.
		return getOrchestrationResult(process);
	}

	private boolean isProcessCancelled(long processId, boolean eventInFailedStatus) {
		boolean processCancelled				= false;

		OrchProcess process = orchDao.findOrchProcess(processId);
        // A CANCELLED stage means a cancel was requested while work was pending. Events are
        // deleted and the cancel flow runs here instead of the pending work.
        if (process.getStage().equals(Stage.CANCELLED.getName())) {
		    processCancelled                 = true;
		    boolean isCompensate             = false;
		    if (process.getStatus().equals(ProcessStatus.PENDING_CANCELLED_WITH_COMPENSATION.toString()))
			   isCompensate                  = true;
		    orchDao.deleteEvents(processId);
		    // Pending failed-event records for the failed event are cancelled and deleted. If no
		    // event failed, records for id 0 are used.
		    if (eventInFailedStatus) {
				OrchEvent eventfailed = orchDao.getEventWithFailedStatus(processId);
				long eventfailedId;
				if (eventfailed != null) {
                    eventfailedId				= eventfailed.getId();
                    orchDao.updateEventStatus(eventfailed, EventStatus.CANCELLED.toString());
                } else
                    eventfailedId				= 0;

	    		OIMTransactionManager txManager = Platform.getOIMTransactionManager();
	    		txManager.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
	    		
	    		txManager.execute(new OIMTransactionCallbackWithoutResult() {
	    			public void processWithoutResult(TransactionStatus txStatus) throws Throwable
	    			{
	    				try {
					    	UnitOfWork uow						= orchDao.getSession().getActiveUnitOfWork();
							OrchFailedEvent failedEvent 		= orchDao.getFailedEventWithStatus(processId,eventfailedId, EventStatus.PENDING.toString());
						    if (failedEvent != null) {
							    orchDao.updateFailedEventStatus(uow, failedEvent, EventStatus.CANCELLED.toString());
						    }
							orchDao.deleteFailedEvents(uow,processId, eventfailedId);
						}
	    				catch (Throwable t) {
	    					txStatus.setRollbackOnly();
	    					throw new SuperRuntimeException(t);
	    				}
	    			}
	    		});
            }

		    OrchProcessData processData     = new OrchProcessData(this, processId, false);
		    // The cancel event reuses the compensation choice from the process status.
		    processData.setCancelEvent(new CancelEvent(isCompensate, false, true));
            processData.runCancelFlow(process);
		    KernelLogger.LOGGER.log(Level.INFO, "IAM-0080043", processId);
		}

	 	return processCancelled;
	}

	void notifyParentProcess(OrchProcess process, boolean sync, boolean orgSyncMode, CancelEvent cancelEvent)
	{
		try {
		   long parentProcessId	= process.getParentProcessId();
		   // Top-level processes have no parent to notify.
		   if (parentProcessId <= 0) {
		      return;
		   }
		   KernelLogger.LOGGER.log(Level.INFO, "IAM-0080010", process.getId() + "." + parentProcessId );
		   // In async mode the parent is advanced by a queued task. In original sync mode an
		   // AsyncEventException then tells the caller that the work continues asynchronously.
		   if (!sync) {
			   if (cancelEvent != null && cancelEvent.isCancelByChild())
				   createTrigger(parentProcessId, cancelEvent);
			   else
				   createTrigger(parentProcessId, ChangeType.valueOf(process.getChangeType()));
			   if (orgSyncMode)
				   throw new AsyncEventException(parentProcessId, process.getChangeType(), process.getEntityType(), process.getOperation(), LRB.DEFAULT.getString("IAM-0080025",  process.getChangeType()));
			   return;
		   }
		   // A cancel started by a child is passed straight to the parent's cancel handling.
		   if (cancelEvent != null && cancelEvent.isCancelByChild()) {
			   resumeProcess(parentProcessId, orgSyncMode, cancelEvent);
			   return;
		   }
		   ChangeType changeType				= ChangeType.valueOf(process.getChangeType());
		   if ((changeType == null) || (changeType == ChangeType.restart))
		   {
			   resumeProcess(parentProcessId, orgSyncMode);
			   return;
		   }
		   // Children of one change type run in turn. The parent resumes only when none remains
		   // and all are complete or cancelled.
		   OrchProcess nextChildProcess		= orchDao.getNextChildProcess(parentProcessId, changeType.toString());
		   if (nextChildProcess == null) {
		       if (orchDao.areChildProcessCompleteOrCancel(parentProcessId, changeType))
		       {
		           resumeProcess(parentProcessId, orgSyncMode);
		       }
		   }
		   else {
	           // Immediate changes are not advanced one by one here.
	           if (changeType != ChangeType.immediate)
	           {
			           orchDao.updateProcessStatus(nextChildProcess, ProcessStatus.ACTIVE.toString());
			           resumeChildProcess(nextChildProcess, sync);
	           }
		   }
		}
		catch (AsyncEventException e) {
		   throw e;
		}
		catch (Exception e) {
		   KernelLogger.LOGGER.log(Level.INFO, "IAM-0080037", e);
		}
	}

	public Throwable getFailureReason(long processId) {
		Iterator<OrchEvent> eventList		= orchDao.findAllEvents(processId);
		while(eventList.hasNext()) {
			OrchEvent event					= eventList.next();
			// The first FAILED event's result is returned, which is expected to be the Throwable
			// stored for it.
			if (EventStatus.FAILED == EventStatus.valueOf(event.getStatus()))
				return (Throwable)event.getResult();
		}
		return null;
	}
	
	public ProcessState getProcessState(long processId)
	{
		OrchProcess process						= orchDao.findOrchProcess(processId);
		ChangeType changeType					= null;
		if (null != process.getChangeType()) 
			changeType = ChangeType.valueOf(process.getChangeType());
		ProcessState state 						= new ProcessState(process.getParentProcessId(), process.getStage(), 
		                                                       process.getStatus(), process.getRetryCount(), changeType, 
                                                               process.getDependentProcessId());
		state.setChildren(orchDao.getChildIds(processId));
		if(process.getOrchestration() instanceof BulkOrchestration){
			state.setFailedProcesses(orchDao.getFailedProcessesForBulkProcess(process.getId()));
		}
		return state;
	}
	
	public Object getActionResult(long processId)
	{
		OrchProcess process						= orchDao.findOrchProcess(processId);
		return getActionResult(process);
	}

	private Object getActionResult(OrchProcess process) {

		Object result = null;
		for (OrchEvent event : process.getEvents())
		{	
			// Only the first ACTION event's result is used.
			if (Stage.ACTION.getName().equals(event.getStage()))
			{
				result		= getObjFromContextAware(event.getResult());
				break;
			}
		}
		return result;
	}
	
	public AbstractGenericOrchestration getOrchestration(long processId) {
		OrchProcess process = orchDao.findOrchProcess(processId);
		if(null==process)
			throw new OrchestrationException("Orchestration is null for ProcessId =: "+processId);
			
		return process.getOrchestration();
	}

	public void updateOrchestration(long processId, AbstractGenericOrchestration orchestration) throws NullPointerException, ProcessNotFoundException{
		if(null==orchestration){
			throw new NullPointerException();	
		}
		OrchProcess process = orchDao.findOrchProcess(processId);
		if(null!=process){
			orchDao.updateOrchestration(process, orchestration);
		}else{
			throw new ProcessNotFoundException(processId);
		}
	}

	public OrchestrationResult start(long processId){
		resumeProcess(processId, true);
		OrchProcess process			= orchDao.findOrchProcess(processId);
		return getOrchestrationResult(process);
	}

	public boolean isProcessCleanedUp(long processId) {
		OrchProcess process = orchDao.findOrchProcess(processId);
		// A process that no longer exists counts as cleaned up.
		if(process==null)
			return true;
		
		return false;
	}

	public static boolean useDBInSyncMode() {
		return useDBInSync;
	}

	/**
	 * This checks serializability by writing the whole object graph into memory. Any failure on
	 * the way counts as not serializable.
	 */
	private boolean isSerializable(Object obj) {
	    try {
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        ObjectOutputStream oos = new ObjectOutputStream(out);
	        oos.writeObject(obj);
	        oos.close();
	        return true;
	    } catch(Exception e){
	        return false;
	    }
	}
	
	public void populateOrchTargetUsers(long processId, String[] targetUserIds) {
		orchDao.populateOrchTargetUsers(processId, targetUserIds, true);
	}
}

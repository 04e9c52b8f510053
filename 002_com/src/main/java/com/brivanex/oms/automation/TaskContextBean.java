/*
 * Binds one automation task of an order to the order management controller. The constructor
 * records the order, history, view and task identifiers. Each task action (receive, accept,
 * assign, suspend, fail, resolve failure) that sends a request builds it with the client type and
 * user, passes it through getController(), adopts the order history id in the response, then
 * persists it with updateCtx. The ...OnExit methods, failOrder and abortOrder only record a
 * pending action in fields. isContextCompleted later replays those in a fixed order: task
 * transition, completion or exception status, then order failure, then abort.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.logging.AutomationCatalogLogger;
import com.brivanex.oms.request.AcceptOrderRequest;
import com.brivanex.oms.request.AssignOrderRequest;
import com.brivanex.oms.request.ReceiveOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.SetExceptionRequest;
import com.brivanex.oms.request.SuspendOrderRequest;
import com.brivanex.oms.response.AcceptOrderResponse;
import com.brivanex.oms.response.AssignOrderResponse;
import com.brivanex.oms.response.ReceiveOrderResponse;
import com.brivanex.oms.response.SuspendOrderResponse;
import com.brivanex.oms.util.ws.WSHelper;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import javax.jms.Message;
import javax.jms.TextMessage;

import oracle.communications.ordermanagement.javaee.JMSRedeliveryConfiguration;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.request.EvaluateCompensationTaskRequest;
import oracle.communications.ordermanagement.request.FailOrderRequest;
import oracle.communications.ordermanagement.request.ResolveFailureRequest;
import oracle.communications.ordermanagement.response.EvaluateCompensationTaskResponse;
import oracle.communications.ordermanagement.response.FailOrderResponse;
import oracle.communications.ordermanagement.response.ResolveFailureResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.NodeList;

/**
 * Class to hold information about process and task i.e. orderId, orderHistoryId, taskMnemonic 
 * Enable task to receive, accept, assign or suspend the task and all necessary information for that.
 */
public class TaskContextBean extends OrderContextImpl implements TaskContext,Serializable {

    /**
     * Fields marked transient are not serialized, so after deserialization they fall back to 0,
     * null or false; only requestClientType, taskMnemonic, rollBackOnOrderMoved and
     * updatePerformed survive alongside the inherited state.
     */
    private static final long serialVersionUID = 3904965231036741430L;
    private static final Log LOG = LogFactory.getLog(TaskContextBean.class);
	
    /** The request client type. */
    private int requestClientType = 0;

    private String taskMnemonic = null;

    // Eventually temporary state to be persisted
    private transient int toStateOnExit = 0;
    /**
     * Pending exit transition data: toStateOnExit picks the switch branch in isContextCompleted,
     * and assignedUser or suspendedState carries the argument for the assign or suspend branch;
     * each ...OnExit method resets the two it does not use to null.
     */
    private transient String assignedUser = null;
    private transient String suspendedState = null;
    /**
     * A non-null completionStatus takes precedence over exceptionStatus and over any recorded task
     * transition in isContextCompleted.
     */
    private transient String  completionStatus = null;
    private transient String  exceptionStatus = null;

    //OM web service (not task) callout FailOrder
    private transient FailOrderParam failOrderParam = null;

    //OM webservice (not task) callout AbortOrder
    private transient boolean abortOrderFlag = false;
    /**
     * Set only by abortOrderOnExit; once abortOrderFlag is true, isContextCompleted aborts the
     * order last and skips compensation evaluation.
     */
    private transient String abortOrderReason = null;

    private transient boolean failTaskFlag = false;
    /**
     * Shared by failTaskOnExit and resolveFailureOnExit, so whichever of the two is called last
     * decides the reason text sent.
     */
    private transient String reason = null;
    
    /**
     * Set through setMessage; when present, failTask treats it as a poison message and attaches
     * its properties to the fail request.
     */
    private transient Message message = null;

    private boolean rollBackOnOrderMoved = false;

    private transient boolean resolveFailureFlag = false;
    /**
     * Becomes true in updateOrderData when the controller reports a real update (history id other
     * than -1); combined with redo execution mode it triggers compensation evaluation on exit.
     */
    private boolean updatePerformed = false;
    
	private static final String EXECUTION_MODE_START = "<ExecutionMode>";
	private static final String EXECUTION_MODE_END = "</ExecutionMode>";
	/**
	 * Upper bound on the fail reason length; failTask cuts longer reasons to this many characters
	 * before sending.
	 */
	private static final int MAX_DB_REASON_LENGTH = 1000;
	
    /**
     * Constructor
     */
    public TaskContextBean(){}

    /**
     * Construct the task context - used to reconnect bean.
     *
     * @param orderId the order id
     * @param orderHistoryId the order history id
     * @param taskMnemonic the task mnemonic
     * @param orderViewId the order view id
     * @param isAccept the is accept
     * @param automationId the automation id
     * @param user the user
     * @param cartUniqueID
     * @param otmNamespaceURI
     * @param version
     */
    public TaskContextBean(long orderId, long orderHistoryId, String taskMnemonic,
              long orderViewId, boolean isAccept, long automationId, String user, long cartUniqueID, String otmNamespaceURI, String version) {
        // retrieveViewId runs before taskMnemonic is assigned, so anything it invokes on this
        // object still sees a null mnemonic.
        super(orderId, orderHistoryId, orderViewId, isAccept, automationId, user,cartUniqueID, otmNamespaceURI, version );
        AutomationCatalogLogger.createTaskBean(orderId,orderHistoryId,taskMnemonic,orderViewId);
        this.retrieveViewId();
        this.taskMnemonic = taskMnemonic;
    }
    
    /**
     * Set client type for task. Only client types 0, 2 and 4 are accepted.
     *
     * @param requestClientType the new request client type
     */
    protected void setRequestClientType(int requestClientType) {
        // Any other value throws IllegalArgumentException and leaves the current client type
        // unchanged.
        if(requestClientType != Request.XML_CLIENT &&
           requestClientType != Request.INTERNAL_CLIENT &&
           requestClientType != Request.AUTOMATION_CLIENT)
            throw new IllegalArgumentException("Invalid value for client type: " +
                                               requestClientType);
        this.requestClientType = requestClientType;
    }

    /**
     * Gets the requset client type.
     *
     * @return the request client type
     */
    protected int getRequestClientType() {
        return requestClientType;
    }

    /**
     * Provides the TaskMnemonic associated with this TaskContext.
     *
     * @return the task mnemonic
     */
    public String getTaskMnemonic() {
        return taskMnemonic;
    }
    
    public void setMessage(TextMessage message) {
        this.message = message;
    }


    //------Task Implementation ------//
    /**
     * {@inheritDoc}
     */
    public void receiveTask()
    throws AutomationException {
        // Identifiers and user are captured before the request so the debug log and request carry
        // the history id this call started from.
        long orderId = getOrderId();
        long orderHistoryId = getOrderHistoryId();
        String user = getUser();
        if (LOG.isDebugEnabled()) {
            LOG.debug("receiveTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + "taskMnemonic = " + taskMnemonic);
        }
        try {
            ReceiveOrderRequest request = new ReceiveOrderRequest(getRequestClientType(),user);
            request.setOrderID(orderId);
            request.setOrderHistID(orderHistoryId);
            // The controller returns a new order history id for the transition; storing it and
            // then calling updateCtx keeps later requests and the persisted context on the latest
            // history entry.
            ReceiveOrderResponse response = (ReceiveOrderResponse)getController().processRequest(request);
            this.setOrderHistoryId(response.getOrderHistID());
            updateCtx();
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void receiveTaskOnExit()
    throws AutomationException {
        // Only records the target state; the receive request itself is sent from
        // isContextCompleted, and failTaskFlag from an earlier failTaskOnExit is left as is, which
        // makes that branch call failTask instead.
        toStateOnExit = State.RECEIVED;
        assignedUser = null;
        suspendedState = null;
    }

    /**
     * {@inheritDoc}
     */
    public void completeTaskOnExit(String completionStatus) {
        // Any non-null status makes isContextCompleted complete the order with it instead of
        // running the recorded task transition.
        this.completionStatus = completionStatus;
    }

    /**
     * {@inheritDoc}
     */
    public void assignTask(String userId) 
    throws AutomationException {
        long orderId = getOrderId();
        long orderHistoryId = getOrderHistoryId();
        String user = getUser();
        if (LOG.isDebugEnabled()) {
            LOG.debug("assignTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + "taskMnemonic = " + taskMnemonic + " userId = " + userId);
        }
        try {
            // Same request pattern as receiveTask, plus the user the task is to be assigned to.
            AssignOrderRequest request = new AssignOrderRequest(getRequestClientType(),user);
            request.setAssignedToUserID(userId);
            request.setOrderID(orderId);
            request.setOrderHistID(orderHistoryId);
            AssignOrderResponse response = (AssignOrderResponse)getController().processRequest(request);
            this.setOrderHistoryId(response.getOrderHistID());
            updateCtx();
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void assignTaskOnExit(String userId)
    throws AutomationException {
        // The userId is kept until exit and then passed to assignTask by isContextCompleted.
        toStateOnExit = State.ASSIGNED;
        assignedUser = userId;
        suspendedState = null;
    }

    /**
     * {@inheritDoc}
     */
    public void suspendTask(String suspendState) 
    throws AutomationException {
        long orderId = getOrderId();
        long orderHistoryId = getOrderHistoryId();
        String user = getUser();
        if (LOG.isDebugEnabled()) {
            LOG.debug("suspendTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + "taskMnemonic = " + taskMnemonic + " suspendState = " + suspendState);
        }
        try {
            SuspendOrderRequest request = new SuspendOrderRequest(getRequestClientType(),user);
            request.setOrderID(orderId);
            request.setOrderHistID(orderHistoryId);
            // The suspend state mnemonic goes into the request unchanged; blank or unknown values
            // are left for the controller to reject.
            request.setStateMnemonic(suspendState);
            SuspendOrderResponse response = (SuspendOrderResponse)getController().processRequest(request);
            this.setOrderHistoryId(response.getOrderHistID());
            updateCtx();
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

  /**
   * {@inheritDoc}
   */
public void suspendTaskOnExit(String suspendState)
    throws AutomationException {
        toStateOnExit = State.SUSPENDED;
        assignedUser = null;
        // Stores the state mnemonic that isContextCompleted later passes to suspendTask.
        suspendedState = suspendState;
    }

    /**
     * {@inheritDoc}
     */
    public String getTaskCompletionStatus() {
        return completionStatus;
    }

    /**
     * {@inheritDoc}
     */
    public long getOrderHistoryId() {
        return super.getOrderHistoryId();
    }

    /**
     * {@inheritDoc}
     */
    public void acceptTask()
    throws AutomationException {
        long orderId = getOrderId();
        long orderHistoryId = getOrderHistoryId();
        String user = getUser();
        if (LOG.isDebugEnabled()) {
            LOG.debug("acceptTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + "taskMnemonic = " + taskMnemonic);
        }
        try {
            // Same flow as receiveTask; the returned history id replaces the current one before
            // updateCtx persists the context.
            AcceptOrderRequest request = new AcceptOrderRequest(getRequestClientType(),user);
            request.setOrderID(orderId);
            request.setOrderHistID(orderHistoryId);
            AcceptOrderResponse response = (AcceptOrderResponse)getController().processRequest(request);
            this.setOrderHistoryId(response.getOrderHistID());
            updateCtx();
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void acceptTaskOnExit()
    throws AutomationException{
        // Records ACCEPTED as the exit transition and clears the assign and suspend arguments so
        // they are not carried into it.
        toStateOnExit = State.ACCEPTED;
        assignedUser = null;
        suspendedState = null;
    }

    /**
     * {@inheritDoc}
     */
    public void failTask(String reason) 
    throws AutomationException {
        long orderId = getOrderId();
        long orderHistoryId = getOrderHistoryId();
        String user = getUser();
        if (LOG.isDebugEnabled()) {
            LOG.debug("failTask = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + " taskMnemonic = " + taskMnemonic + " reason = " + reason);
        }
        try {
			// Fetches fresh order XML (accept disabled) to read the current execution mode; a
			// missing tag fails here and aborts the fail request.
			TaskExecutionMode.Type executionMode = getExecutionMode(true);
        	TaskExecutionMode.getFailedMode( executionMode );
            FailOrderRequest request = new FailOrderRequest(getRequestClientType(),user);
            request.setOrderID(orderId);
            request.setOrderHistID(orderHistoryId);
            // The fail request is sent without accepting the order.
            request.setAccept(false);
            // For example, a 1500 character reason gives min(1000, 1500) = 1000 and only the first
            // 1000 characters are sent, while a 20 character reason is sent whole; a null reason
            // throws NullPointerException, which the catch below wraps.
            int length = Math.min(MAX_DB_REASON_LENGTH, reason.length());
            request.setReason(reason.substring(0, length));
            // When a JMS message is attached, it is first handed to JMSHelper.handlePoisonMessage,
            // and its properties become the request message, followed by a line with the error
            // destination JNDI name when a redelivery configuration is found.
            if(message != null){
                JMSHelper.handlePoisonMessage(message, null);
                JMSRedeliveryConfiguration redeliveryConfiguration =
                    JMSHelper.getErrorDestinationJndiName(null, message);
                if (redeliveryConfiguration != null) {
                    request.setMessage(JMSHelper.getMessageProperties(message) + SystemUtils.LINE_SEPARATOR
                                       + "ErrorDestinationJndiName=" + redeliveryConfiguration.getErrorDestinationJndiName());
                } else {
                    request.setMessage( JMSHelper.getMessageProperties(message));
                }
            }
            FailOrderResponse response = (FailOrderResponse)getController().processRequest(request);
            this.setOrderHistoryId(response.getOrderHistID());
            updateCtx();
        } catch (Exception ex) {
            // The wrapped exception message names the order, the history id the call started from
            // and the task, so failures can be traced to this context.
            throw new AutomationException("Fail to fail task [orderId = " + orderId + " orderHistoryId = " + orderHistoryId + " taskMnemonic = " + taskMnemonic + "] due to exception" ,ex);
        }
    }

  /**
   * Reads the order's current execution mode from its XML text: with disableAccept true it asks
   * the controller for the order without accepting it, otherwise it uses the inherited getOrder.
   * The text between the first ExecutionMode start tag and the following end tag is converted with
   * TaskExecutionMode.Type.valueOfXml.
   */
  private TaskExecutionMode.Type getExecutionMode(boolean disableAccept) throws OMSException, RemoteException {
		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();
		try {
			String order;
			if( disableAccept )
				order = getController().getOrderAsXML( getUser(), orderId, orderHistoryId, false );
			else
				order = getOrder();
			// The start index points just past the opening tag, and the end search begins there so
			// the closing tag found is the one after it.
			int executionModeStart = order.indexOf(EXECUTION_MODE_START) + EXECUTION_MODE_START.length();
			int executionModeEnd = order.indexOf(EXECUTION_MODE_END, executionModeStart);
			TaskExecutionMode.Type executionMode =
				TaskExecutionMode.Type.valueOfXml(order.substring(executionModeStart, executionModeEnd));
			if( LOG.isDebugEnabled() ) LOG.debug( "getFailedExecutionMode: current mode is " + executionMode.toString() );
			return executionMode;
		} catch( StringIndexOutOfBoundsException x ) {
			// A closing tag that cannot be found makes indexOf return -1, which substring rejects
			// with StringIndexOutOfBoundsException; that is reported here as an OMSException.
			throw new OMSException("Cannot locate <ExecutionMode> start and end tag in response:\n" + orderData);
		} catch(AutomationException e) {
			throw new OMSException("Unable to retrieve order data",e);
		}
	}

  /**
   * {@inheritDoc}
   */
public void failTaskOnExit(String reason)
    throws AutomationException {
        // Marks the RECEIVED exit transition as a failure, so isContextCompleted calls failTask
        // with this reason rather than receiveTask.
        failTaskFlag = true;
        this.reason = reason;
        toStateOnExit = State.RECEIVED;
        assignedUser = null;
        suspendedState = null;
    }

    /**
     * {@inheritDoc}
     */
    public void updateOrderData(String xmlDataUpdate)
    throws OrderUpdateException {
        AutomationCatalogLogger.updateOrderData1(getOrderId(),getOrderHistoryId(),taskMnemonic,xmlDataUpdate);
		try {
			// Blank or null update text is ignored, so no controller call is made and
			// updatePerformed stays unchanged.
			if(StringUtils.isNotBlank(xmlDataUpdate)) {
			    long newHistoryId = getController().updateOrderNoResponse(getUser(), getOrderId(),getOrderHistoryId(),xmlDataUpdate);
			    // -1 from updateOrderNoResponse means no update was made; any other value marks
			    // the update as performed and becomes the current history id if it differs.
			    if (newHistoryId != -1L){
			        setUpdatePerformed(true);
			        if(newHistoryId != getOrderHistoryId()) {
			            //orderHistoryId is changed
			            setOrderHistoryId(newHistoryId);
			        }
			    }
			}
		}
		catch (OrderUpdateException x) {
			// OrderUpdateException is rethrown as is so it is not wrapped a second time by the
			// general catch below.
			throw x;
		}
		catch (Exception ex) {
			throw new OrderUpdateException( "Error updating order data: orderId[" + getOrderId() + "] orderHistId[" + getOrderHistoryId() + "]", ex);
		}
	}

  /**
   * {@inheritDoc}
   */
public void setProcessExceptionOnExit(String exceptionStatus, boolean rollBackOnOrderMoved) {
      // Only used by isContextCompleted when no completionStatus was set; rollBackOnOrderMoved is
      // passed to the catalog logger there.
      this.rollBackOnOrderMoved = rollBackOnOrderMoved;
      this.exceptionStatus = exceptionStatus;
  }

  /**
   * {@inheritDoc}
   */
protected void getOrderData()
    throws Exception {
        // Loads the order XML into the inherited orderData field and adopts the history id
        // contained in it, e.g. a response holding <OrderHistID>42</OrderHistID> sets the history
        // id to 42.
        long orderId = getOrderId();
        long orderHistoryId =  getOrderHistoryId();
        AutomationCatalogLogger.getOrderData1(orderId,orderHistoryId,isAccept());
        if(LOG.isDebugEnabled())
            LOG.debug("isAccept:" + isAccept() + " Order history sequence id:" + orderHistoryId);
        orderData = getController().getOrderAsXML(getUser(), orderId, orderHistoryId, isAccept());
        // The end search starts at the value start, so only the closing tag following the opening
        // one is used.
        int histIdStart = orderData.indexOf("<OrderHistID>") + "<OrderHistID>".length();
        int histIdEnd = orderData.indexOf("</OrderHistID>", histIdStart);
        try {
            // Text between the tags that is not a number throws NumberFormatException, which is
            // not caught here and reaches the caller.
            setOrderHistoryId(Long.parseLong(orderData.substring(histIdStart, histIdEnd)));
        } catch( StringIndexOutOfBoundsException x ) {
            throw new OMSException("Cannot locate </OrderHistID> start and end tag in response:\n" + orderData);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getOrder(long orderChangeId)
    throws AutomationException {
        // Same history id extraction as getOrderData, but for a given order change id; every
        // failure, including a missing tag, reaches the caller as an AutomationException.
        try {
            long orderId = getOrderId();
            long orderHistoryId =  getOrderHistoryId();
            orderData = getController().getOrderAsXML(getUser(), orderId, orderHistoryId, isAccept(), orderChangeId);
            int histIdStart = orderData.indexOf("<OrderHistID>") + "<OrderHistID>".length();
            int histIdEnd = orderData.indexOf("</OrderHistID>", histIdStart);
            try {
                setOrderHistoryId(Long.parseLong(orderData.substring(histIdStart, histIdEnd)));
            } catch( StringIndexOutOfBoundsException x ) {
                throw new OMSException("Cannot locate </OrderHistID> start and end tag in response:\n" + orderData);
            }
            // The context row is only rewritten when this bean has an automation id and the order
            // was fetched with accept, since only then does the new history id need persisting.
            if(getAutomationId() != 0 && isAccept()){
               updateCtx();
            }
            return orderData;
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }

  /**
   * {@inheritDoc}
   */
@Override
protected void failOrder(String reason, Date gracePeriodExpiry, long eventInterval, boolean immediate, boolean infinite)
    {
        // Deferred: nothing is sent now; the parameters are kept until isContextCompleted, and a
        // second call replaces the first one's parameters.
        failOrderOnExit(reason, gracePeriodExpiry, eventInterval,immediate, infinite);
    }

  /**
   * Records the fail order parameters to be applied when the context completes.
   */
private void failOrderOnExit(String reason, Date gracePeriodExpiry, long eventInterval, boolean immediate, boolean infinite )
    {
        // FailOrderParam is a non-static inner class, so each instance also keeps a reference to
        // this bean.
        failOrderParam = new FailOrderParam(reason, gracePeriodExpiry, eventInterval,
                immediate,infinite);
    }

  /**
   * {@inheritDoc}
   */
public void abortOrder(String reason)
    {
      // Deferred like failOrder: the abort runs at the end of isContextCompleted, after any order
      // failure, and a later call replaces the reason.
      abortOrderOnExit(reason);
    }

  /**
   * Records the abort request to be applied when the context completes.
   */
private void abortOrderOnExit(String reason)
    {
      abortOrderFlag = true;
      this.abortOrderReason= reason;
    }

  /**
   * {@inheritDoc}
   */
protected boolean isContextCompleted()
    throws AutomationException
    {
        // Returns true only when the order was completed, given an exception status, or aborted
        // without error; replaying a task transition alone leaves it false.
        boolean isContextCompleted = false;
        long orderId = getOrderId();
        long orderHistoryId =  getOrderHistoryId();
        // The recorded task transition runs only when neither a completion status nor an exception
        // status was set; a toStateOnExit value that matches none of the four cases performs no
        // transition.
        if(completionStatus == null && exceptionStatus == null){
            // task OnExit stuff
            switch(toStateOnExit){
                case State.RECEIVED://not assigned, not accepted, failed
                    if(failTaskFlag)
                        failTask(reason);
                    else
                        receiveTask();
                    break;
                case State.ACCEPTED:
                    acceptTask();
                    break;
                case State.ASSIGNED:
                    assignTask(assignedUser);
                    break;
                case State.SUSPENDED:
                    suspendTask(suspendedState);
                    break;
            }
            
            // hold resolveFailure until end as resolving a task automatically exits a task
            if( resolveFailureFlag )
            	resolveFailure( reason );

            // Evaluate compensation task, if update was performed with exiting redo failure mode
            try {
				// Short-circuit order matters: the remote XML fetch in getExecutionMode happens
				// only if an update was performed, and compensation is evaluated only in redo mode
				// with no abort pending.
				if( updatePerformed && TaskExecutionMode.isRedoMode(getExecutionMode(true)) && ! abortOrderFlag )
					evaluateCompensationTask();
			} catch (OMSException e) {
				throw new AutomationException(e);
			} catch (RemoteException e) {
				throw new AutomationException(e);
			}
        }
        else if(completionStatus != null){
            // The order is completed with the recorded status; on failure the error is logged with
            // order, history id and status before being rethrown wrapped.
            if(LOG.isDebugEnabled())
                LOG.debug("orderId = " + orderId + "orderHistoryId = " + orderHistoryId + "taskMnemonic = " + taskMnemonic + "completionStatus" + completionStatus);
            try{
                getController().completeOrderNoResponse(getUser(),orderId,orderHistoryId,completionStatus,true);
                isContextCompleted = true;
            }catch (Exception ex) {
                if(LOG.isErrorEnabled()){
                    LOG.error("TaskContextBean: completedOrder:"
                              + orderId
                              + ", orderHistID:"
                              + orderHistoryId
                              + ", completionStatus: "
                              + completionStatus, ex);
                }
                throw new AutomationException(ex);
            }
        }else if(exceptionStatus != null ){
            // The exception status is applied through a SetExceptionRequest without reading a
            // response, so the history id held here is not refreshed afterwards.
            AutomationCatalogLogger.setProcessExceptionOnExit(orderId,orderHistoryId,exceptionStatus,rollBackOnOrderMoved);
            try{
                SetExceptionRequest request = new SetExceptionRequest (getRequestClientType(),getUser());
                request.setOrderID(orderId);
                request.setOrderHistID(orderHistoryId);
                request.setStatusMnemonic(exceptionStatus);
                getController().processRequestNoResponse(request);
                isContextCompleted = true;
            }catch (Exception ex) {
                throw new AutomationException(ex);
            }

        }

        //if not null, related order execute failOrder logic first.
        if(failOrderParam != null){
            // A null grace period expiry is passed on as null; otherwise the date is converted by
            // WSHelper.calendarToRequestDate before the controller fails the order.
            try {
                getController().failOrder(
                        getUser(),
                        getOrderId(),
                        failOrderParam.getReason(),
                        failOrderParam.getGracePeriodExpiry() == null?
                                null: WSHelper.calendarToRequestDate(
                                        failOrderParam.getGracePeriodExpiry(), "]grace_period_expiry"),
                        failOrderParam.getEventInterval(),
                        failOrderParam.isImmediate(),
                        failOrderParam.isInfinite());
            } catch (Exception x) {
                LOG.error("Fail to fail order [" + getOrderId() + "] due to ", x);
                throw new AutomationException(x);
            }
        }

        //abort order logic executes at the end, after fail order logic.
        if(abortOrderFlag){
          // Runs after the fail order step, so a context with both recorded fails the order first
          // and then aborts it.
          LOG.info("Aborting Order [" + getOrderId() +"] for the reason of ["+ abortOrderReason +"].");
          try {
              getController().abortOrder( getUser(), getOrderId(), abortOrderReason);
              isContextCompleted = true;
          } catch (Exception x) {
              LOG.error("Fail to abort order [" + getOrderId() + "] due to ", x);
              throw new AutomationException(x);
          }
        }
        return isContextCompleted;
    }
    /**
     * Gives each bind variable of getSQLString its 1-based JDBC position from its declaration
     * order: HIST_SEQ_ID is 1, TASK_MNEMONIC 2, ORDER_VIEW_SEQ_ID 3, ORDER_SEQ_ID 4, AUTOMATION_ID
     * 5. Reordering the constants without changing the SQL would bind values to the wrong
     * placeholders.
     */
    private enum Params {
        HIST_SEQ_ID,
        TASK_MNEMONIC,
        ORDER_VIEW_SEQ_ID,
        ORDER_SEQ_ID,
        AUTOMATION_ID;
        int bindPosition() {
            return ordinal() + 1;
        }
    }
    /**
     * Fills the placeholders of getSQLString in order: the three SET columns from the current
     * history id, task mnemonic and view id, then the WHERE keys from order id and automation id.
     */
    public void bindSQLVariables(PreparedStatement statement)
    throws SQLException {
        statement.setLong(Params.HIST_SEQ_ID.bindPosition(), getOrderHistoryId());
        statement.setString(Params.TASK_MNEMONIC.bindPosition(), taskMnemonic);
        statement.setLong(Params.ORDER_VIEW_SEQ_ID.bindPosition(), getViewId());
        statement.setLong(Params.ORDER_SEQ_ID.bindPosition(), getOrderId());
        statement.setLong(Params.AUTOMATION_ID.bindPosition(), getAutomationId());
    }

    /**
     * {@inheritDoc}
     */
    public String getSQLString() {
        // The row is located by order and automation id, so one row is kept per automation of an
        // order and rewritten with the latest history id, task and view.
        return "UPDATE OM_AUTOMATION_CTX SET HIST_SEQ_ID=?, TASK_MNEMONIC=?, ORDER_VIEW_SEQ_ID=? " +
               "WHERE ORDER_SEQ_ID=? AND AUTOMATION_ID=?";
    }

    /**
     * Inner class to hold information about FailOrder.
     */
public class FailOrderParam{
        /** The reason. */
        private final transient String reason;
        
      	/** The grace period expiry. */
      	private final transient Date gracePeriodExpiry;
        
      	/** The event interval. */
      	private final transient long eventInterval;
        
      	/** The immediate. */
      	private final transient boolean immediate;
        
      	/** The infinite. */
      	private final transient boolean infinite;
        
        /**
         * Instantiates a new fail order param.
         *
         * @param reason the reason
         * @param gracePeriodExpiry the grace period expiry
         * @param eventInterval the event interval
         * @param immediate the immediate
         * @param infinite the infinite
         */
        FailOrderParam(String reason, Date gracePeriodExpiry, long eventInterval,
                boolean immediate, boolean infinite){
            
        	// Values are stored as given; a null gracePeriodExpiry is allowed and later means no
        	// expiry date is sent.
        	this.reason = reason;
            this.gracePeriodExpiry = gracePeriodExpiry;
            this.eventInterval = eventInterval;
            this.immediate = immediate;
            this.infinite = infinite;
        }
        
      	/**
      	 * Gets the reason.
      	 *
      	 * @return the reason
      	 */
      	public String getReason() {
            return this.reason;
        }
        
        /**
         * Gets the grace period expiry.
         *
         * @return the grace period expiry
         */
        public Date getGracePeriodExpiry() {
            return gracePeriodExpiry;
        }
        
      	/**
      	 * Gets the event interval.
      	 *
      	 * @return the event interval
      	 */
      	public long getEventInterval() {
            return eventInterval;
        }
        
      	/**
      	 * Checks if is immediate.
      	 *
      	 * @return true, if is immediate
      	 */
      	public boolean isImmediate() {
            return immediate;
        }
        
      	/**
      	 * Checks if is infinite.
      	 *
      	 * @return true, if is infinite
      	 */
      	public boolean isInfinite() {
            return infinite;
        }
    }

    /**
     * Always throws, since this context does not execute OTM calls.
     */
    public NodeList invokeOtm(NodeList orderItems, String providerFunctionName, String providerFunctionNamespace, boolean updateOrder) throws AutomationException {
        throw new AutomationException(" OTM execution only supported via INTERNAL automation plugin task context");
    }
    
	@Override
	public void resolveFailure(String reason) throws AutomationException {
        long orderId = getOrderId();
        long orderHistoryId = getOrderHistoryId();
        String user = getUser();
        if (LOG.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer("resolveFailure = orderId = ")
        							.append(orderId)
        							.append(" orderHistoryId = ").append(orderHistoryId)
        							.append(" taskMnemonic = ").append(taskMnemonic)
        							.append(" reason = ").append(reason);
        	LOG.debug( buffer.toString() );
        }
        try {
			// Uses the order XML from the inherited getOrder rather than a fresh fetch without
			// accept.
			TaskExecutionMode.Type executionMode = getExecutionMode(false);
			
			// When the task is not in a failed execution mode there is nothing to resolve, so the
			// method returns without a request or history change.
			if( ! TaskExecutionMode.isFailedMode(executionMode) )
				return;
			
			ResolveFailureRequest request = new ResolveFailureRequest(getRequestClientType(),user);
			request.setOrderID(orderId);
			request.setOrderHistID(orderHistoryId);
			request.setReason(reason);
			ResolveFailureResponse resp = (ResolveFailureResponse) getController().processRequest(request);
			setOrderHistoryId(resp.getOrderHistID());
			updateCtx();
		} catch (Exception e) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("Failed to resolve task failure [orderId = ").append(orderId).append(" orderHistoryId = ").append(orderHistoryId)
					 .append(" taskMnemonic = ").append(taskMnemonic).append("] due to exception");
			throw new AutomationException(strBuilder.toString() , e);
		}
	}
	
	@Override
	public void resolveFailureOnExit(String reason) {
        // Replaces any recorded transition with State.NA; the resolve itself runs from the
        // resolveFailureFlag check after the switch in isContextCompleted, because resolving a
        // task also exits it.
        resolveFailureFlag = true;
        this.reason = reason;
        toStateOnExit = State.NA;
        assignedUser = null;
        suspendedState = null;
	}
	
	/**
	 * Sends an EvaluateCompensationTaskRequest for the current history id; the response is only
	 * used to log when no compensation task is available, and the held history id is left
	 * unchanged.
	 */
	private void evaluateCompensationTask() throws AutomationException {
        long orderId = getOrderId();
        long orderHistoryId = getOrderHistoryId();
        String user = getUser();
        if (LOG.isDebugEnabled()) {
        	LOG.debug("evaluate compensation task = orderId = " + orderId + " orderHistoryId = " + orderHistoryId);
        }
        try {
            EvaluateCompensationTaskRequest request = new EvaluateCompensationTaskRequest(getRequestClientType(),user);
            request.setOrderID(orderId);
            request.setOrderHistID(orderHistoryId);
            EvaluateCompensationTaskResponse resp = (EvaluateCompensationTaskResponse)getController().processRequest(request);
            if( LOG.isDebugEnabled() && ! resp.isCompensationTaskAvailable() ) {
            	LOG.debug("compensation task = orderId = " + orderId + " orderHistoryId = " + orderHistoryId + " is no longer available.");
            }
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
    }
    
    /**
     * Called from updateOrderData after a controller update; the flag is read only by
     * isContextCompleted.
     */
    protected void setUpdatePerformed(boolean updated) {
    	this.updatePerformed = updated;
    }

}

package oracle.communications.ordermanagement.order.related;

import com.metasolv.oms.orderModel.x2002.x06.x25.CreateChildOrderTaskType;
import com.metasolv.oms.orderModel.x2002.x06.x25.OrderToTaskStateMappingType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.IllegalTransitionException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InvalidTaskMnemonicException;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;
import com.oracle.xmlns.communications.ordermanagement.model.OrderStateType;
import com.oracle.xmlns.communications.ordermanagement.model.TaskStateRefType;

import java.rmi.RemoteException;

import javax.naming.NamingException;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.workgroup.CreateOrderTask;
import oracle.communications.ordermanagement.order.TaskContextImpl;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages event transition from parent to child order.
 */
public final class RelatedOrderManager {
    private static final Log log = LogFactory.getLog(RelatedOrderManager.class);

    /** Prevents instantiation of this utility class */
    private RelatedOrderManager() {
    }

    /**
     * Called to set the parent order into particular order task state for specific order state
     * transition of the child order using defined order and task state mapping. If no order and task
     * states are matched no action occurs.
     * 
     * @param childOrderId  The child order sequence ID.
     * @param childFromState Order state of the child prior to transition.
     * @param childToState Order state of the child after to transition.
     * @param metadata      Order metadata.
     * @throws RemoteException
     * @throws NamingException
     * @throws AutomationException 
     * @throws IllegalTransitionException
     * @throws OMSException
     */
    public static void manageCreateChildOrderTaskTransition(long childOrderId, OrderState.Type childFromState, OrderState.Type childToState, MetaData metadata) 
            throws RemoteException, NamingException, AutomationException, IllegalTransitionException, OMSException {
        
        // Retrieve static facts of related Order:
        long parentOrderId = -1;
        long parentOrderHistSeqId = -1;
        long parentTaskStateId = -1;
        String parentTaskCompletionStatus = "";
        String parentTaskMnemonic = "";
        long parentCartridgeId = -1;
        GetParentProxy proxy = null;
        try {
            proxy = new GetParentProxy(childOrderId);
            proxy.execute();

            // Return if no parent:
            if( !proxy.isHavingParent() ) {
                return;
            }

            parentOrderId = proxy.getParentOrderID();
            parentOrderHistSeqId = proxy.getParentOrderHistID();
            parentTaskStateId = proxy.getTaskStateID();
            parentTaskCompletionStatus = proxy.getTaskCompletionStatus();
            parentTaskMnemonic = proxy.getTaskMnemonic();
            parentCartridgeId = proxy.getParentCartridgeID();
        } catch (ProxyException pe) {
            // Wraps data access failure so callers see only OMSException; the finally still closes
            // the proxy.
            throw new OMSException("Fail to retrieve parent order task.", pe);
        } finally {
            if( null != proxy ) {
                try {
                    // Closing is done even on the early return above.
                    proxy.close();
                } catch (Exception e) {
                    if( log.isErrorEnabled() ) {
                        log.error("Failed to close proxy", e);
                    }
                }
                proxy = null;
            }
        }

        // Get the configured parent order state, if any, to apply against the child order
        // based on its transiion:
        CreateOrderTask createOrderTask = getTask(metadata, parentTaskMnemonic, parentCartridgeId);
        if( null == createOrderTask ) {
            throw new InvalidTaskMnemonicException("Failed to load task " + parentTaskMnemonic + "/cartridge[" + parentCartridgeId + 
                    "] for parent order " + parentOrderId + "/histSeqId[" + parentOrderHistSeqId + "]");
        }
        
        CreateChildOrderTaskType childOrderTaskType = createOrderTask.getCreateChildOrderTaskType();
        // Current parent task state, used to filter mappings that name a from task state.
        State parentTaskState = metadata.getState(parentTaskStateId);
        
        OrderToTaskStateMappingType transitionMap = getTransitionMap(childOrderTaskType, childFromState, childToState, parentTaskState);
        
        // An unmatched transition is normal and leaves the parent task untouched.
        if( null == transitionMap ) {
            if( log.isDebugEnabled() ) {
                // parentTaskState is dereferenced here, so a null state from metadata would fail
                // when debug logging is on.
                log.debug("No transition defined for parent order " + parentOrderId + " task " + 
                          parentTaskMnemonic + " in state " + parentTaskState.getDescription() + " found for child order " + childOrderId);
            }
            return;
        }
        
        if( log.isInfoEnabled() ) {
            log.info("Found child order to parent order task state transition mapping\n" + 
              "parent order:" + parentOrderId + 
              ", parent order histSeqId:" + parentOrderHistSeqId + "\n" + 
              "child order:" + childOrderId + 
              ", transitioning from " + childFromState + " to " + childToState + "\n" + 
              "meta-data mapping: " + transitionMap.xmlText());
        }
        
        // New completion status can be null unless CompletionStatus element value specified:
        String toTaskState = XMLHelper.getText(transitionMap.getToTaskState().getDomNode());
        String completionStatus = null;
        // An explicit mapped status wins; otherwise the parent's current status is kept, with
        // empty treated as none (null).
        if( transitionMap.isSetCompletionStatus() ) {
            completionStatus = XMLHelper.getText(transitionMap.getCompletionStatus().getDomNode());
        } else {
            completionStatus = "".equals(parentTaskCompletionStatus) ? null : parentTaskCompletionStatus;
        }
        
        // Manually bring parent task to configured state and status:
        TaskContextImpl parentTaskContext = 
            createTaskContext(childOrderId, completionStatus, parentOrderId, 
                              parentOrderHistSeqId, parentTaskMnemonic, 
                              parentCartridgeId, metadata);
        
        // Runs with a context built for the parent order's task, so the parent task is moved, not
        // the child.
        transitionOrder(toTaskState, parentTaskContext, parentCartridgeId, metadata);
    }
    
    /**
     * Tests whether the taskstate is of the same reference as the task state definition;
     * comparison is made case-insensitively between the Mnemonic field of the state
     * definition and the text of the TaskState element.
     * @param taskStateDef Task state definition
     * @param taskState The task state reference
     * @return true if refer to same state; otherwise false.
     */
    private static boolean isTaskStateEqual(State taskStateDef, TaskStateRefType taskState) {
        if ( taskStateDef.getMnemonic().equalsIgnoreCase(XMLHelper.getText(taskState.getDomNode())) ) {
            return true;
        }
        
       return false;
    }
    
    private static void transitionOrder(String toTaskState, TaskContextImpl taskContext, long cartridgeId, MetaData metadata)
        throws IllegalTransitionException, AutomationException, RemoteException, OMSException 
    {
        // The three built-in target states have dedicated calls; any other name is treated as a
        // suspend state.
        if ("accepted".equalsIgnoreCase(toTaskState)) {
            taskContext.acceptTask();
        } else if ("completed".equalsIgnoreCase(toTaskState)) {
            taskContext.completeTask();
        } else if ("received".equalsIgnoreCase(toTaskState)) {
            taskContext.receiveTask();
        } else {
            // Looks up the target as a user or system state in the parent's cartridge to get its
            // ID.
            taskContext.suspendTask(toTaskState, metadata.getUserOrSystemState(toTaskState, cartridgeId).getID());
        }
    }
    
    private static TaskContextImpl createTaskContext(long childOrderId, String completionStatus, 
            long orderId, long orderHistSeqId, String taskMnemonic, long cartridgeId, MetaData metadata) 
        throws NamingException, RemoteException, AutomationException 
    {
        // The cartridge mnemonic and version are needed by the task context along with its ID.
        CartridgeDef cartridge = metadata.getCartridge(cartridgeId);        
        TaskContextImpl taskContext = new TaskContextImpl(
                childOrderId, completionStatus, orderId, 
                orderHistSeqId, taskMnemonic, cartridgeId, 
                cartridge.getMnemonic(), cartridge.getVersion());

        // The context needs a controller to carry out the transitions, so it is attached before
        // returning.
        J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
        taskContext.setController(j2eeService.getController(ControllerLocal.class));
        return taskContext;
    }
    
    // Compares by the integer value of the XML bean enum for each order state:
    private static boolean isOrderStateEqual(OrderStateType.Enum xmlBeanOrderState, OrderState.Type orderState) {
        boolean isEqual = false;
        if (xmlBeanOrderState != null) {
            switch (orderState) {
                case ABORTED:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_CLOSED_ABORTED) {
                        isEqual = true;
                    }
    
                    break;
    
                case AMENDING:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_OPEN_RUNNING_COMPENSATING_AMENDING) {
                        isEqual = true;
                    }
    
                    break;
    
                case CANCELLED:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_OPEN_NOT_RUNNING_CANCELLED) {
                        isEqual = true;
                    }
    
                    break;
    
                case CANCELLING:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_OPEN_RUNNING_COMPENSATING_CANCELLING) {
                        isEqual = true;
                    }
    
                    break;
    
                case COMPLETED:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_CLOSED_COMPLETED) {
                        isEqual = true;
                    }
    
                    break;
    
                case FAILED:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_OPEN_NOT_RUNNING_FAILED) {
                        isEqual = true;
                    }
    
                    break;
    
                case IN_PROGRESS:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_OPEN_RUNNING_IN_PROGRESS) {
                        isEqual = true;
                    }
    
                    break;
    
                case NOT_STARTED:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_OPEN_NOT_RUNNING_NOT_STARTED) {
                        isEqual = true;
                    }
    
                    break;
    
                case SUSPENDED:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_OPEN_NOT_RUNNING_SUSPENDED) {
                        isEqual = true;
                    }
    
                    break;
    
                case WAITING_FOR_REVISION:
    
                    if (xmlBeanOrderState.intValue() == OrderStateType.INT_OPEN_NOT_RUNNING_WAITING_FOR_REVISION) {
                        isEqual = true;
                    }
    
                    break;
                case WAITING:
                    
                    if ( xmlBeanOrderState.intValue() == OrderStateType.INT_OPEN_NOT_RUNNING_WAITING ){
                        isEqual = true;
                    }
                    
                    break;
                    default: break;
            }
        }
        return isEqual;
    }
    
    /**
     * Retrieves the Order and Task state mapping tranisition matching the child's transition.
     * @param childOrderTaskType     Original CreateChildOrderTask to evaluate.
     * @param fromChildOrderState    The current child order state.
     * @param toChildOrderState      The next child order state.
     * @param parentTaskState        The current parent task state.
     * @return OrderToTaskStateMappingType mapping Order and Task states. Null if no match found.
     */
    private static OrderToTaskStateMappingType getTransitionMap(CreateChildOrderTaskType childOrderTaskType, 
        OrderState.Type fromChildOrderState, OrderState.Type toChildOrderState, State parentTaskState) 
    {
        // Mappings are checked in declared order; the first full match is used.
        OrderToTaskStateMappingType[] stateMapping = childOrderTaskType.getChildOrderToTaskStateMappingArray();
        OrderToTaskStateMappingType matchedStateMap = null;
        for (OrderToTaskStateMappingType stateMap : stateMapping) {
            
            // A missing from order state acts as a wildcard; the to order state must always match.
            if( ( null == stateMap.getFromOrderState() || isOrderStateEqual(stateMap.getFromOrderState(), fromChildOrderState) )
                && isOrderStateEqual(stateMap.getToOrderState(), toChildOrderState) )
            {
                matchedStateMap = stateMap;
                // Return first mapping matching from the state enum and to the in-particular or matching to state enum:
                if (matchedStateMap.isSetFromOrderState() && !isOrderStateEqual(matchedStateMap.getFromOrderState(), fromChildOrderState)) {
                    matchedStateMap = null;
                } else {
                    // Return if no From Task State is set or it matches the parent task state
                    if (!matchedStateMap.isSetFromTaskState() || isTaskStateEqual(parentTaskState, matchedStateMap.getFromTaskState())) {
                        return matchedStateMap;
                    } else {
                        // Cleared so a rejected candidate is not returned if later mappings fail.
                        matchedStateMap = null;
                    }
                }
            }
        }
        // Reaching here always yields null, since every accepted match returns inside the loop.
        return matchedStateMap;
    }

    /**
     * Retrieves the actual <code>CreateOrderTask<code>. Returns null if not a create order
     * task or no valid task is found for the mnemonic and cartridge ID.
     * @param metadata OMS metadata.
     * @param taskMnemonic Task mnemonic to retrieve.
     * @param cartridgeId Cartridge ID containing task.
     * @return Valid <code>CreateOrderTask</code> instance if found; otherwise null.
     */
    private static CreateOrderTask getTask(MetaData metadata, String taskMnemonic, long cartridgeId) {
        Task task = metadata.getTask(taskMnemonic, cartridgeId);
        CreateOrderTask createOrderTask = null;
        // instanceof also gives false for a null task, so an unknown mnemonic yields null.
        if (task instanceof CreateOrderTask) {
            createOrderTask = (CreateOrderTask) task;
        }
        return createOrderTask;
    }
}

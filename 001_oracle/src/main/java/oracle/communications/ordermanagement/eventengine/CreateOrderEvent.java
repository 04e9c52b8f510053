package oracle.communications.ordermanagement.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.eventengine.TaskEvent;
import com.brivanex.oms.handler.transition.JMSEventSQLData;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

/**
 * Event used when a new order is created
 * 
 * 
 */
public class CreateOrderEvent extends TaskEvent {
    /**
     * The create order automator plug-in name.
     */
    protected static final String CREATE_ORDER_PLUGIN = "java:comp/env/ejb/CreateOrderAutomator";

    private static final long serialVersionUID = 2156893891947410351L;

    /**
     * Arguments pass straight to TaskEvent unchanged, so only the plug-in lookup differs from a
     * plain task event.
     */
    public CreateOrderEvent(String type, String taskMnemonic, String user, long orderID, long orderHistoryID,
	    TaskExecutionMode.Type executionMode, long orderCartridge, JMSEventSQLData eventData) {
	super(type, taskMnemonic, user, orderID, orderHistoryID, executionMode, orderCartridge, eventData);
    }

    /**
     * Returns the 'create order' plug-in name.
     * 
     * @return the plug-in JNDI name.
     */
    @Override
    public String getPluginJndiName() throws OMSException {
	// Every create-order event is routed to this one automator, whatever task mnemonic it carries;
	// the dispatcher builds this class only for event type 'K'.
	return CREATE_ORDER_PLUGIN;
    }
}

/*
 * Carries one task event of an order: its type, task mnemonic, user, order and history ids,
 * execution mode, cartridge id and JMS event data. getPluginJndiName resolves the automation
 * plugin for the event in three steps: it looks up the task in metadata, then finds the automator
 * notification defined for that task and execution mode, and finally derives the JNDI name from
 * that notification's mnemonic. A custom readObject restores events serialized under either the
 * current field names or an older set of single-letter names.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.workgroup.Task;

import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.communications.ordermanagement.automation.deploy.AutomatorInfo;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class TaskEvent implements Event {
    private static final long serialVersionUID = 3832625066805638453L;

	private String type;
    
    private String task;

    private String user;

    private long orderID;

    private long orderHistID;
    
    /**
     * May hold AMEND_DO, which getPluginJndiName looks up as DO.
     */
    private TaskExecutionMode.Type executionMode;

    private long cartridgeId;

    private JMSEventSQLData eventData;

    public TaskEvent(String type, String taskMnemonic, String user, long orderID, long orderHistID, TaskExecutionMode.Type executionMode, long cartridgeId, JMSEventSQLData eventData) {
        this.type = type;
        this.user = user;
        // The mode goes through the public setter, so a subclass that overrides setExecutionMode
        // also runs it during construction.
        setExecutionMode(executionMode);
        this.task = taskMnemonic;
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.cartridgeId = cartridgeId;
        this.eventData = eventData;
    }

    public String toString() {
        return "Type="+type+";Task="+task+"OID="+orderID+";OHID="+orderHistID+";CartridgeId="+cartridgeId;
    }

    public final String getType() {
        return type;
    }

    public final String getTaskMnemonic() {
        return task;
    }
    
    public final String getUser() {
        return user;
    }

    public final long getOrderId() {
        return orderID;
    }

    public final long getOrderHistId() {
        return orderHistID;
    }
    
    public final long getCartridgeId() {
        return cartridgeId;
    }
    
    public void setExecutionMode(TaskExecutionMode.Type executionMode) {
        this.executionMode = executionMode;
    }
    
    public TaskExecutionMode.Type getExecutionMode() {
        return this.executionMode;
    }

    public void setEventData(JMSEventSQLData eventData) {
        this.eventData = eventData;
    }

    public JMSEventSQLData getEventData() {
        return eventData;
    }
    
    public CartridgeDef getCartridge() {
        // The cartridge is fetched from metadata on every call, because the event keeps only the
        // id.
        return MetaDataManager.getMetaData().getCartridge(getCartridgeId());
    }

    public String getPluginJndiName() throws OMSException {
        Task task = MetaDataManager.getMetaData().getTask(getTaskMnemonic(), getCartridgeId());
        // AMEND_DO shares the automator of DO. Every other mode, null included, is used unchanged
        // both in the lookup and in the error text below.
        final TaskExecutionMode.Type executionMode = getExecutionMode() == TaskExecutionMode.Type.AMEND_DO ? TaskExecutionMode.Type.DO : getExecutionMode();
        
        if (task == null) { //task was removed or it's undefined
            throw new OMSException("TaskEvent refers to a task that does or does no more exist. " +
                "task mnemonic [" + this.task+ ']'); 
        }
        // The automator is found by task id, task type code and the mapped mode. No match raises
        // an OMSException that carries the order, history, task and mode.
        final NotificationDefinition notificationDef = MetaDataManager.getMetaData().getAutomatorNotificationForTask(task.getID(), task.getTypeCodeAsString(), executionMode); 
        if (notificationDef == null) {
            throw new OMSException("TaskEvent refers to an undefined automation plugin. " +
                    "orderId[" + getOrderId() + 
                    "] orderHistId[" + getOrderHistId() + 
                    "] task[" + getTaskMnemonic() + 
                    "] execMode[" + executionMode + 
                    "]");
        }
        
        // One task can trigger multiple plugins with different execution modes.
        // So the last piece in the plugin JNDI name is the automator mnemonic
        final String notificationDefMnemonic = notificationDef.getMnemonic();
        
        // The prefix uses the notification definition's cartridge, not the event's cartridge id,
        // followed by the task mnemonic and a trailing slash.
        final String taskPluginJNDINamePrefix = "/automation/plugin/internal/task/" + notificationDef.getCartridge().getMnemonic() +
        "/" + notificationDef.getCartridge().getVersion() + "/" +
        task.getMnemonic() + '/';
        
        // If the notification definition mnemonic starts with the normalized form of the
        // prefix rather than the prefix itself, rebuild the name with the plain prefix.
        if (notificationDefMnemonic != null && !notificationDefMnemonic.startsWith(taskPluginJNDINamePrefix) &&
                notificationDefMnemonic.startsWith(AutomatorInfo.normalizeJNDIName(taskPluginJNDINamePrefix))) {
            // With plain prefix P and normalized form N, a mnemonic N + "auto" becomes P + "auto".
            // The substring drops exactly the length of N, which may differ from the length of P.
            return taskPluginJNDINamePrefix + notificationDefMnemonic.substring(AutomatorInfo.normalizeJNDIName(taskPluginJNDINamePrefix).length());
        }
        // Reached when the mnemonic is null, already starts with the plain prefix, or starts with
        // neither form. It is returned as stored, null included.
        return notificationDefMnemonic;
    }
    
    // ---------------------------------- Serialization ---------------
    
    // Serialized objects may use either the old or the current field names

    /**
     * Recover the object state from either serialized form
     */
    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        // Read the serialized fields
        ObjectInputStream.GetField fields = ois.readFields();
        
        // The presence of the "type" field in the stream is taken as the sign of the current form.
        eventData = ((JMSEventSQLData) fields.get("eventData", null));
        // Only the presence of "type" decides the branch, and the other fields of the chosen form
        // are read without further checks.
        if (!fields.defaulted("type")) { // current field names
            type = (String) fields.get("type", null);
            task = (String) fields.get("task", null);
            user = (String) fields.get("user", null);
            orderID = fields.get("orderID", 0L);
            orderHistID = fields.get("orderHistID", 0L);
            executionMode = (TaskExecutionMode.Type) fields.get("executionMode", null);
            cartridgeId = fields.get("cartridgeId", 0L);
        } else { // old field names
            type = (String) fields.get("a", null);
            task = (String) fields.get("b", null);
            user = (String) fields.get("c", null);
            orderID = fields.get("d", 0L);
            orderHistID = fields.get("e", 0L);
            executionMode = (TaskExecutionMode.Type) fields.get("f", null);
            cartridgeId = fields.get("g", 0L);
            // Overwrites the eventData read before the branch, since the old form stores it under
            // "h" and the current name yields null there.
            eventData = ((JMSEventSQLData) fields.get("h", null));
        }
    }

}

package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Adds the order history id and task mnemonic to an order notification. The custom readObject
 * accepts both the current and the older field names.
 */
public class TaskNotification extends OrderNotification {

	private long orderHistID;

	private String taskMnemonic;
	
	private static final long serialVersionUID = 4862324367006788023L;

	public TaskNotification(String type, String notificationMnemonic, String user, long orderID, long viewID, long notificationID, long notificationHistID, long orderHistID, String taskMnemonic, long cartridgeId) {
		super(type, notificationMnemonic, user, orderID, viewID, notificationID, notificationHistID, cartridgeId);
		this.orderHistID = orderHistID;
		this.taskMnemonic = taskMnemonic;
	}

	public String toString() {
		return super.toString() + "OHID=" + this.orderHistID + "Task Mnemonic="
				+ this.taskMnemonic + ";";
	}

	public final long getOrderHistId() {
		return orderHistID;
	}

	public final String getTaskMnemonic() {
		return taskMnemonic;
	}

	public String getPluginJndiName() throws OMSException {
		return "/automation/plugin/internal/taskNotification/" +
		getCartridge().getMnemonic() + "/" + getCartridge().getVersion() +
		"/" + getNotificationMnemonic();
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
        // The form is chosen by whether the stream descriptor declares "taskMnemonic", so a
        // current-form object with a null taskMnemonic is still read as the current form.
        taskMnemonic = (String) fields.get("taskMnemonic", null); // Only the current form has this field
        if (fields.getObjectStreamClass().getField("taskMnemonic") == null) {
            orderHistID = fields.get("c", 0L);
            taskMnemonic = (String) fields.get("d", null);
        } else {
            orderHistID = fields.get("orderHistID", 0L);
        }
	}

}

package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Order notification tied to a task, adding the order history id and task mnemonic.
 */
public class TaskNotification extends OrderNotification {
	
    private long orderHistID;

    private String taskMnemonic;
    
    private static final long serialVersionUID = 4862324367006788023L;

    public TaskNotification(String type, String notificationMnemonic, String user,
                            long orderID, long viewID, long notificationID, long notificationHistID, long orderHistID, 
                            String taskMnemonic, long cartridgeId)
    {
        super(type, notificationMnemonic, user, orderID, viewID, notificationID, notificationHistID, cartridgeId);

        this.orderHistID = orderHistID;

        this.taskMnemonic = taskMnemonic;
    }

    public String toString()
    {
        return super.toString() + "OHID=" + orderHistID + "Task Mnemonic=" + taskMnemonic + ";";
    }

    public final long getOrderHistId()
    {
        return orderHistID;
    }

    public final String getTaskMnemonic()
    {
        return taskMnemonic;
    }

    @Override
    public String getPluginJndiName() throws OMSException
    {
        // Always uses the task notification path, without the order notification marker check and
        // without normalizeJNDIName.
        return new StringBuilder("/automation/plugin/internal/taskNotification/")
            .append(getCartridge().getMnemonic()).append("/").append(getCartridge().getVersion())
            .append("/").append(getNotificationMnemonic()).toString();
    }
    
	private void readObject(ObjectInputStream in)
	  throws IOException, ClassNotFoundException
	{
		ObjectInputStream.GetField fields = in.readFields();
		taskMnemonic = (String) fields.get("taskMnemonic", null);
		// The older layout is recognised by the taskMnemonic field being absent from the stream,
		// so a current-layout object with a null mnemonic is read through the full names.
		if (fields.defaulted("taskMnemonic")) {
			//older serialized layout
			orderHistID = fields.get("c", 0L);
			taskMnemonic = (String) fields.get("d", null);
		}
		else {
			//recover using the persitence form of this attributes
			orderHistID = fields.get("orderHistID", 0L);
		} 
	}
}

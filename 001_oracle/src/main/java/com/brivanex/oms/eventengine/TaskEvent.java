/*
 * Records a task execution on an order: type, task mnemonic, user, order and order history ids,
 * execution mode, cartridge id and attached JMS event data. getPluginJndiName looks up the task
 * and then its automator notification definition through MetaDataManager, treating AMEND_DO as DO.
 * It returns the definition's mnemonic, rewriting a normalized task prefix to the plain one.
 * readObject restores the object from either the full field names or the single-letter names of
 * the older layout.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.workgroup.Task;

import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.communications.ordermanagement.automation.deploy.AutomatorInfo;
import oracle.communications.ordermanagement.eventengine.jdbc.JMSEventSQLData;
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

	private TaskExecutionMode.Type executionMode;

	private long cartridgeId;

	private JMSEventSQLData eventData;


	public TaskEvent(String type, String taskMnemonic
			, String user, long orderID
			, long orderHistID, TaskExecutionMode.Type executionMode 
			, long cartridgeId
			, JMSEventSQLData eventData) {
		this.type = 		type;
		this.user = 		user;
		setExecutionMode(executionMode);
		this.task = 		taskMnemonic;
		this.orderID = 		orderID;
		this.orderHistID = 	orderHistID;
		this.cartridgeId = 	cartridgeId;
		this.eventData = 	eventData;

	}

	@Override
	public String toString() {
		// Leaves out user, execution mode and event data.
		StringBuilder retval = new StringBuilder("" + "Type=" + type + ";Task=" + task + "" 
												+ "OID=" + orderID + ";OHID=" + orderHistID + ""
												+ ";CartridgeId=" + cartridgeId);
		return retval.toString();
	}

	@Override
	public final String getType() {
		return this.type;
	}
	
	public final String getTaskMnemonic() {
		return this.task;
	}
	
	public final String getUser() {
		return this.user;
	}

	public final long getOrderId() {
		return this.orderID;
	}

	public final long getOrderHistId() {
		return this.orderHistID;
	}

	public final long getCartridgeId() {
		return this.cartridgeId;
	}

	public void setExecutionMode(TaskExecutionMode.Type executionMode) {
		this.executionMode = executionMode;

	}

	public TaskExecutionMode.Type getExecutionMode() {
		return this.executionMode;

	}

	public void	setEventData(JMSEventSQLData eventData) {
		this.eventData = eventData;
	}
	
	public JMSEventSQLData getEventData() {
		return this.eventData;
	}
	
	@Override
	public CartridgeDef getCartridge() {
		// Resolved from metadata by cartridge id on each call rather than stored.
		return MetaDataManager.getMetaData().getCartridge(getCartridgeId());
	}

	// get the plugin JNDI name
	// from the task's automator notification definition
	@Override
	public String getPluginJndiName() throws OMSException
	{
		Task task = MetaDataManager.getMetaData().getTask(getTaskMnemonic(), getCartridgeId());
		// Amend runs use the DO plugin definition; every other mode, including null, is passed
		// through unchanged.
		TaskExecutionMode.Type executionMode = (getExecutionMode() == TaskExecutionMode.Type.AMEND_DO)
				? TaskExecutionMode.Type.DO : getExecutionMode();
		
		// The task is checked before the definition lookup, because task.getID() below needs a
		// non-null task.
		if(task == null)
		{
			throw new OMSException("TaskEvent refers to a task that does or does no more exist. "
					+ "task mnemonic ["+this.task+']');
		}
		NotificationDefinition notificationDef =
				MetaDataManager.getMetaData().getAutomatorNotificationForTask(
						task.getID(), task.getTypeCodeAsString(), executionMode);

		// No automator notification is defined for this task and mode, so there is no plugin to
		// name.
		if(notificationDef == null) {
			throw new OMSException("TaskEvent refers to an undefined automation plugin. "
						+ "orderId[" + getOrderId() + "] orderHistId[" 
						+ getOrderHistId() + "] task[" + getTaskMnemonic() + "] execMode[" 
						+ executionMode + "]");
		}
		String notificationDefMnemonic = notificationDef.getMnemonic();
		// Example: definition cartridge "C", version "1.0" and task "T" give the prefix
		// "/automation/plugin/internal/task/C/1.0/T/".
		String taskPluginJNDINamePrefix = new StringBuilder("/automation/plugin/internal/task/")
				.append(notificationDef.getCartridge().getMnemonic())
				.append("/").append(notificationDef.getCartridge().getVersion())
				.append("/").append(task.getMnemonic())
				.append("/").toString();
		// A stored name that starts with the normalized prefix is rewritten
		// to start with the plain prefix instead.
		if((notificationDefMnemonic != null) 
				&& (!notificationDefMnemonic.startsWith(taskPluginJNDINamePrefix))) {
			// Only the head is replaced: if the stored name starts with the normalized prefix,
			// that head becomes the plain prefix and the rest is kept. Names starting with neither
			// prefix, and null names, are returned unchanged.
			if(notificationDefMnemonic.startsWith(AutomatorInfo.normalizeJNDIName(taskPluginJNDINamePrefix))) {
				notificationDefMnemonic = taskPluginJNDINamePrefix
						+ notificationDefMnemonic.substring(AutomatorInfo
								.normalizeJNDIName(taskPluginJNDINamePrefix).length());
			}

		}
		return notificationDefMnemonic;
	}
	
	private void readObject(ObjectInputStream in)
	  throws IOException, ClassNotFoundException
	{
		// reads either the current field layout or the older layout with short field names
		ObjectInputStream.GetField fields = in.readFields();
		// Read before the layout test; in the current layout this value stays as read.
		eventData = (JMSEventSQLData) fields.get("eventData", null);
		// A stream without an eventData field uses the older layout; in that layout eventData is
		// stored as "h".
		if (fields.defaulted("eventData")) {
			// Single-letter names a to h map in declaration order onto type, task, user, orderID,
			// orderHistID, executionMode, cartridgeId and eventData.
			type = (String) fields.get("a", null);
			task = (String) fields.get("b", null);
			user = (String) fields.get("c", null);
			orderID = fields.get("d", 0L);
			orderHistID = fields.get("e", 0L);
			executionMode = (TaskExecutionMode.Type) fields.get("f", null);
			cartridgeId = fields.get("g", 0L);
			eventData = (JMSEventSQLData) fields.get("h", null);
		}
		else {
			//recover using the persitence form of this attributes
			type = (String) fields.get("type", null);
			task = (String) fields.get("task", null);
			user = (String) fields.get("user", null);
			orderID = fields.get("orderID", 0L);
			orderHistID = fields.get("orderHistID", 0L);
			executionMode = (TaskExecutionMode.Type) fields.get("executionMode", null);
			// eventData is not read again here, since it was already taken from "eventData" above.
			cartridgeId = fields.get("cartridgeId", 0L);
		}
	}
}

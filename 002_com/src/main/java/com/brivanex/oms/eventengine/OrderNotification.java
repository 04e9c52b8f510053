/*
 * Carries an order-level notification: order id, view id, notification history id and an optional
 * milestone event type, on top of the common notification data. getPluginJndiName picks the
 * order-notification or the system-notification plugin path from the mnemonic. The nested enum
 * converts milestone types to and from single-character database codes and text mnemonics. A
 * custom readObject accepts both the current serialized field names and an older form with
 * single-letter names, and maps legacy enum constants onto current ones.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;

import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.communications.ordermanagement.automation.deploy.AutomatorInfo;

public class OrderNotification extends Notification
{
	private static final long serialVersionUID = -5071907669640305541L;
	/**
	 * Order Id
	 */
    private long orderID;

    /**
     * View Value
     */
    private long viewID;

    /**
     * Notification History Id
     */
    private long notificationHistID;

    /**
     * Milestone Event Type
     */
    private OrderMilestoneEventType milestoneEventType;

    /**
     * A mnemonic containing this text anywhere, not only as a prefix, is routed to the
     * order-notification plugin path.
     */
    public static final String ORDER_NOTIFICATION_MARK = "om:on";
    protected static final String AUTOMATION_PLUGIN_ORDER_NOTIF = "internal/orderNotification/";
  
    
	@Override
	public String getPluginJndiName() throws OMSException {
		// Example: mnemonic om:onShipped with cartridge mnemonic M and version V builds
		// /automation/plugin/internal/orderNotification/M/V/om:onShipped before normalization; a
		// mnemonic without the mark uses internal/systemNotification/ instead. Each getCartridge
		// call looks up the metadata again.
		if(getNotificationMnemonic().indexOf(ORDER_NOTIFICATION_MARK) >= 0 )
			return AutomatorInfo.normalizeJNDIName("/automation/plugin/"+AUTOMATION_PLUGIN_ORDER_NOTIF + getCartridge().getMnemonic() + "/" + getCartridge().getVersion() + "/" + getNotificationMnemonic());
		else
			return AutomatorInfo.normalizeJNDIName("/automation/plugin/"+AUTOMATION_PLUGIN_SYSTEM_NOTIF + getCartridge().getMnemonic() + "/" + getCartridge().getVersion() + "/" + getNotificationMnemonic());
	}


	/**
     * @param type notification type
     * @param notificationMnemonic notification mnemonic
     * @param user application user
     * @param orderID order id
     * @param viewID view id
     * @param notificationHistID notification history id
     * @param cartridgeId cartridge id
     */
    public OrderNotification(String type,
                             String notificationMnemonic,
                             String user,
                             long orderID,
                             long viewID,
                             long notificationID,
                             long notificationHistID,
                             long cartridgeId)
    {
        // This constructor leaves milestoneEventType null, so getOrderMilestoneEventType returns
        // null and toString prints null for it.
        super(type, notificationMnemonic, notificationID, user, cartridgeId);
        this.orderID = orderID;
        this.viewID = viewID;
        this.notificationHistID = notificationHistID;
    }

    /**
     * @param type notification type
     * @param notificationMnemonic notification mnemonic
     * @param user application user
     * @param orderID order id
     * @param viewID view id
     * @param notificationHistID notification history id
     * @param cartridgeId cartridge id
     * @param milestoneEventType type of milestone event
     */
    public OrderNotification(String type,
                             String notificationMnemonic,
                             String user,
                             long orderID,
                             long viewID,
                             long notificationID,
                             long notificationHistID,
                             long cartridgeId,
                             OrderMilestoneEventType milestoneEventType)  
    {
        super(type, notificationMnemonic, notificationID, user, cartridgeId);
        this.orderID = orderID;
        this.viewID = viewID;
        this.notificationHistID = notificationHistID;
        this.milestoneEventType = milestoneEventType;
    }

    /**
     * The lookup methods test only the five current constants, so they never return a legacy name,
     * even though each legacy name shares a current constant's code and mnemonic.
     */
    public enum OrderMilestoneEventType {
    	CREATE('C', "creation"), 
    	DELETE('D', "deletion"), 
    	EXCEPTION('X', "exception"),
        COMPLETION('M', "completion"),
    	STATE_CHANGE('H', "state_change"),
    	// Names used by older serialized data; kept so that it can still be deserialized
    	a('C', "creation"), 
    	b('D', "deletion"), 
    	c('X', "exception"),
        d('M', "completion"),
    	e('H', "state_change");

    	private final char dbValue;
    	
    	private final String mnemonic;
    	
        private OrderMilestoneEventType(char dbValue, String mnemonic) {
            this.dbValue = dbValue;
            this.mnemonic = mnemonic;
        }

        /**
         * Overloads the built-in valueOf(String) with a lookup by database code; for example 'M'
         * returns COMPLETION, and any code other than C, D, X, M or H throws
         * IllegalArgumentException.
         */
        public static OrderMilestoneEventType valueOf(char dbValue) {
            if (dbValue == CREATE.dbValue()) {
                return CREATE;
            } else if (dbValue == DELETE.dbValue()) {
                return DELETE;
            } else if (dbValue == EXCEPTION.dbValue()) {
                return EXCEPTION;
            } else if(dbValue == COMPLETION.dbValue()) {
              return COMPLETION;
            } else if (dbValue == STATE_CHANGE.dbValue()) {
                return STATE_CHANGE;
            } else {
                throw new IllegalArgumentException(
                  "Invalid value for enum " + dbValue);
            }
        }        

        public char dbValue() {
            return dbValue;
        }

        // convenient method
        public static char valueAsChar(OrderMilestoneEventType status)  {
            return status.dbValue();
        }

        public String valueAsMenmonic()
        {
            return mnemonic;
        }

        /**
         * Matching ignores case, so creation or Creation both return CREATE; a null or unknown
         * mnemonic matches nothing and throws IllegalArgumentException.
         */
        public static OrderMilestoneEventType valueAsType(String mnemonic)  {
            if (CREATE.mnemonic.equalsIgnoreCase(mnemonic))
                return CREATE;
            else if (DELETE.mnemonic.equalsIgnoreCase(mnemonic))
                return DELETE;
            else if (EXCEPTION.mnemonic.equalsIgnoreCase(mnemonic))
                return EXCEPTION;
            else if (COMPLETION.mnemonic.equalsIgnoreCase(mnemonic))
                return COMPLETION;
            else if (STATE_CHANGE.mnemonic.equalsIgnoreCase(mnemonic))
                return STATE_CHANGE;
            else
                throw new IllegalArgumentException(
                  "Invalid value for enum " + mnemonic);            
        }
    }
    
    public OrderMilestoneEventType getOrderMilestoneEventType()
    {
    	return milestoneEventType;
    }

    /**
     * The superclass string ends without a separator, so the order fields follow it directly.
     */
    public String toString(){
    	return super.toString()
    			+ "OID="+orderID+";"
    			+ "VID="+viewID+";"
    			+ "NID="+this.notificationID+";"
    			+ "NHID="+this.notificationHistID+";"
    			+ "OrderMilestoneEventType="+this.getOrderMilestoneEventType()+";";
    			
    }

    public final long getOrderId()
    {
        return orderID;
    }

    /**
     * get order view id
     * @return
     */
    public final long getViewID() {
        return viewID;
    }

    /**
     * get notification history id
     * @return
     */
    public final long getNotificationHistID() {
        return notificationHistID;
    }
    
    /**
     * Customised readObject method for backward compatibility
     * @param ois
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws IOException,  ClassNotFoundException {
        ObjectInputStream.GetField fields = ois.readFields();
        // Serialization reads each class's own fields separately, so only this class's names are
        // looked up here. An orderID of 0, whether the field is absent or stored as 0, selects the
        // older single-letter names.
        orderID =  (Long)fields.get("orderID", 0L);
        if(orderID == 0){//older serialized form with obfuscated field names
        	orderID = (Long)fields.get("c", 0L);
            viewID = (Long)fields.get("d", 0L);
            notificationHistID = (Long)fields.get("e", 0L);
            // An older stream may carry a legacy constant such as a, which the switch replaces
            // with its current equivalent; a current constant falls to default and is kept as it
            // is.
            milestoneEventType = (OrderMilestoneEventType)fields.get("f", null);
            if (milestoneEventType != null) {
            	// Map the legacy enum constants onto the current ones
            	switch (milestoneEventType) {
					case a:
						milestoneEventType=OrderMilestoneEventType.CREATE;
						break;
					case b:
						milestoneEventType=OrderMilestoneEventType.DELETE;
						break;
					case c:
						milestoneEventType=OrderMilestoneEventType.EXCEPTION;
						break;
					case d:
						milestoneEventType=OrderMilestoneEventType.COMPLETION;
						break;
					case e:
						milestoneEventType=OrderMilestoneEventType.STATE_CHANGE;
						break;
					default:
						break;
            	}
            }
        }else{
	        viewID = (Long)fields.get("viewID", 0L);
	        notificationHistID = (Long)fields.get("notificationHistID", 0L);
	        milestoneEventType = (OrderMilestoneEventType)fields.get("milestoneEventType", null);
        }
    }
}

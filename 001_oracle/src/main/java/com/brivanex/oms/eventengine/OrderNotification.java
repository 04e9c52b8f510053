/*
 * Holds the identifiers of an order notification (order, view and notification history), plus an
 * optional milestone event type. It builds the JNDI name of the automation plugin that handles the
 * notification and restores its fields from either of two serialized layouts. getPluginJndiName
 * chooses an order-notification or a system-notification path from the notification mnemonic and
 * the superclass cartridge, then normalizes the path through AutomatorInfo. The nested enum maps
 * each milestone to a one-character database code and a mnemonic. It also has legacy constants,
 * which readObject converts to the current ones.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;

import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.communications.ordermanagement.automation.deploy.AutomatorInfo;

public class OrderNotification extends Notification {

    /**
     * Kept fixed so that streams written with either field layout still match this class when
     * read; readObject relies on that to reach its layout check.
     */
    private static final long serialVersionUID = -5071907669640305541L;

    private long orderID;

    private long viewID;

    private long notificationHistID;

    /**
     * A mnemonic that contains this text anywhere, not only as a prefix, is routed to the
     * order-notification plugin path.
     */
    public static final String ORDER_NOTIFICATION_MARK = "om:on";

    /**
     * Protected so that subclasses build the same path; the trailing slash lets the cartridge
     * mnemonic be appended directly.
     */
    protected static final String AUTOMATION_PLUGIN_ORDER_NOTIF = "internal/orderNotification/";
    /**
     * Stays null when the object is built with the constructor that takes no milestone type;
     * toString then prints "null" for it.
     */
    private OrderMilestoneEventType milestoneEventType;

    public enum OrderMilestoneEventType {
        CREATE('C',"creation"), DELETE('D',"deletion"), EXCEPTION('X',"exception"),
        COMPLETION('M',"completion"), STATE_CHANGE('H',"state_change"),
        
        /*
         * Legacy constant names, kept so that values serialized under these
         * names can still be read; readObject maps them to the constants above.
         * */
        a('C',"creation"), b('D',"deletion"), c('X',"exception"),
        d('M',"completion"), e('H',"state_change");

        private final char dbValue;
        private final String mnemonic;
        
        OrderMilestoneEventType(char dbValue, String mnemonic) {
            this.dbValue = dbValue;
            this.mnemonic = mnemonic;
        }

        /**
         * Only the five current constants are compared, so a legacy constant is never returned;
         * for example 'X' gives EXCEPTION, and an unknown code throws IllegalArgumentException.
         */
        public static OrderMilestoneEventType valueOf(char dbValue) {
            if (dbValue == CREATE.dbValue)
                return CREATE;
            else if (dbValue == DELETE.dbValue)
                return DELETE;
            else if (dbValue == EXCEPTION.dbValue)
                return EXCEPTION;
            else if (dbValue == COMPLETION.dbValue)
                return COMPLETION;
            else if (dbValue == STATE_CHANGE.dbValue)
                return STATE_CHANGE;
            else
                throw new IllegalArgumentException("Invalid value for enum " + dbValue);
        }

        public char dbValue() {
            return dbValue;
        }

        /**
         * A null type throws NullPointerException, because dbValue() is called on it.
         */
        public static char valueAsChar(OrderMilestoneEventType type) {
            return type.dbValue();
        }
        
        public String valueAsMenmonic() {
        	return mnemonic;
        }
        
        /**
         * Matching ignores case, so "STATE_CHANGE" gives STATE_CHANGE; a null or unknown mnemonic
         * matches nothing and throws IllegalArgumentException.
         */
        public static OrderMilestoneEventType valueAsType(String mnemonic){
        	if ( CREATE.mnemonic.equalsIgnoreCase(mnemonic))
        		return CREATE;
        	else if ( DELETE.mnemonic.equalsIgnoreCase(mnemonic))
        		return DELETE;
        	else if ( EXCEPTION.mnemonic.equalsIgnoreCase(mnemonic))
        		return EXCEPTION;
        	else if ( COMPLETION.mnemonic.equalsIgnoreCase(mnemonic))
        		return COMPLETION;
        	else if ( STATE_CHANGE.mnemonic.equalsIgnoreCase(mnemonic))
        		return STATE_CHANGE;
        	else
        		throw new IllegalArgumentException("Invalid value for enum "+mnemonic);
        }
    }

    @Override
    public String getPluginJndiName() throws OMSException
    {
        // Example: mnemonic "x_om:on", cartridge "C" and version "2" give
        // "/automation/plugin/internal/orderNotification/C/2/x_om:on" before normalization.
        if(getNotificationMnemonic().indexOf(ORDER_NOTIFICATION_MARK) >= 0)
        {
            return AutomatorInfo.normalizeJNDIName(new StringBuilder("/automation/plugin/")
                .append(AUTOMATION_PLUGIN_ORDER_NOTIF).append(getCartridge().getMnemonic())
                .append("/").append(getCartridge().getVersion()).append("/").append(getNotificationMnemonic()).toString());
        }
        else
        {
            // Any mnemonic without the mark takes the systemNotification segment; the cartridge
            // and mnemonic parts are the same as in the branch above.
            return AutomatorInfo.normalizeJNDIName(new StringBuilder("/automation/plugin/")
                .append("internal/systemNotification/").append(getCartridge().getMnemonic())
                .append("/").append(getCartridge().getVersion()).append("/").append(getNotificationMnemonic()).toString());
        }
    }

    /**
     * Leaves milestoneEventType null; use the other constructor when a milestone is known.
     */
    public OrderNotification(String type, String notificationMnemonic, String user,
            long orderID, long viewID, long notificationID, long notificationHistID,
            long cartridgeId)
    {
        super(type, notificationMnemonic, notificationID, user, cartridgeId);
        this.orderID = orderID;
        this.viewID = viewID;
        this.notificationHistID = notificationHistID;
    }

    public OrderNotification(String type, String notificationMnemonic, String user,
            long orderID, long viewID, long notificationID, long notificationHistID,
            long cartridgeId, OrderMilestoneEventType milestoneEventType)
    {
        super(type, notificationMnemonic, notificationID, user, cartridgeId);
        this.orderID = orderID;
        this.viewID = viewID;
        this.notificationHistID = notificationHistID;
        this.milestoneEventType = milestoneEventType;
    }

    public OrderMilestoneEventType getOrderMilestoneEventType() {
		return milestoneEventType;
	}

    public String toString()
    {
        // Appended directly after the superclass text, so the separators come only from the ";"
        // written here.
        return super.toString() +
                "OID=" + orderID + ";VID=" + viewID + ";NID=" + notificationID + ";NHID=" + notificationHistID + ";" + 
                "OrderMilestoneEventType=" + getOrderMilestoneEventType() + ";";
    }

    public final long getOrderId()
    {
        return orderID;
    }

    public final long getViewID()
    {
        return viewID;
    }

    public final long getNotificationHistID()
    {
        return notificationHistID;
    }

    /*
     Reads either the current field layout or the older layout with
     short field names; legacy enum constants are mapped to the
     current ones.
     */

    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
        // Reads only the fields this class declares; superclass state is restored separately.
        ObjectInputStream.GetField fields = in.readFields();
        orderID = fields.get("orderID", 0L);
        // fields.get returns the 0L default when "orderID" is absent, so a zero value selects the
        // short-name layout.
        if (orderID == 0) {
            //older serialized layout
            orderID = fields.get("c", 0L);
            viewID = fields.get("d", 0L);
            notificationHistID = fields.get("e", 0L);
            // Streams in this layout may hold the legacy constants a to e, which the switch below
            // replaces.
            milestoneEventType = (OrderMilestoneEventType) fields.get("f", null);
            if ( null != milestoneEventType) {
                switch (milestoneEventType) {
                    case a:
                        milestoneEventType = OrderMilestoneEventType.CREATE;
                        break;
                    case b:
                        milestoneEventType = OrderMilestoneEventType.DELETE;
                        break;
                    case c:
                        milestoneEventType = OrderMilestoneEventType.EXCEPTION;
                        break;
                    case d:
                        milestoneEventType = OrderMilestoneEventType.COMPLETION;
                        break;
                    case e:
                        milestoneEventType = OrderMilestoneEventType.STATE_CHANGE;
                        break;
                    // Current constants read from the stream are kept as they are.
                    default:
                        break;
                }//end of switch
            }
        } else {
            //recover using the persitence form of this attributes
            viewID = fields.get("viewID", 0L);
            notificationHistID = fields.get("notificationHistID", 0L);
            milestoneEventType = (OrderMilestoneEventType) fields.get("milestoneEventType", null);
        }
    }

}

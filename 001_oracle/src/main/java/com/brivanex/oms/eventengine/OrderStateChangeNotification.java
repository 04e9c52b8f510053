package com.brivanex.oms.eventengine;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Order notification that also records the order states before and after a change.
 */
public class OrderStateChangeNotification extends OrderNotification {

    private static final long serialVersionUID = -2966130089846329061L;
    private OrderState.Type fromState;
    private OrderState.Type toState;

    public OrderStateChangeNotification(String type, String notificationMnemonic,
            String user, long orderID, long viewID,
            long notificationID, long notificationHistID,
            long cartridgeId, OrderMilestoneEventType milestoneEventType,  
    		OrderState.Type fromOrderState, OrderState.Type toOrderState)
    {
        super(type, notificationMnemonic, user, orderID, viewID,
                notificationID, notificationHistID, cartridgeId, milestoneEventType);
        this.fromState = fromOrderState;
        this.toState = toOrderState;
    }

    public OrderState.Type getFromState()
    {
        return fromState;
    }

    public OrderState.Type getToState()
    {
        return toState;
    }

    public String toString()
    {
        // Throws NullPointerException if either state is null.
        return super.toString() + "FrmState:" + getFromState().valueAsString() + ";ToState:"
                + getToState().valueAsString() + ";";
    }

    /*
     Reads either the current field layout or the older layout with
     short field names.
     */

    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
        ObjectInputStream.GetField fields = in.readFields();
        fromState = (OrderState.Type) fields.get("fromState", null);
        // A null fromState is taken to mean the older layout only when the stream carries the
        // short field names; otherwise the current names are used.
        if (null == fromState && fields.getObjectStreamClass().getField("c") != null) {
            //older serialized layout
            fromState = (OrderState.Type) fields.get("c", null);
            toState = (OrderState.Type) fields.get("d", null);
        } else {
            //recover using the persitence form of this attributes
            toState = (OrderState.Type) fields.get("toState", null);
        }
    }

}

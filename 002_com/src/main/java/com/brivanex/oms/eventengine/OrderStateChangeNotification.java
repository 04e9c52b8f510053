package com.brivanex.oms.eventengine;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Adds the states before and after a state change to an order notification.
 */
public class OrderStateChangeNotification extends OrderNotification
{
	/**
	 * Changing this UID breaks reading of already serialized instances.
	 */
	private static final long serialVersionUID = -2966130089846329061L;
	
	private OrderState.Type fromState;
	private OrderState.Type toState;
	
	/**
	 * Creates a notification of an order state change
	 */
	public OrderStateChangeNotification(String type,
            String notificationMnemonic,
            String user,
            long orderID,
            long viewID,
            long notificationID,
            long notificationHistID,
            long cartridgeId,
            OrderMilestoneEventType milestoneEventType,
            OrderState.Type fromOrderState,
            OrderState.Type toOrderState) {
		super(type,notificationMnemonic,user,orderID,viewID,notificationID,notificationHistID,cartridgeId,milestoneEventType);
		fromState = fromOrderState;
		toState = toOrderState;
	}
	
	 public OrderState.Type getFromState() {
		 return fromState;
	 }
	    
	 public OrderState.Type getToState() {
		return toState;
	 }

	 /**
	  * Throws NullPointerException when either state is null, as after reading an older stream
	  * without them.
	  */
	 public String toString(){
		 return super.toString()
			 	+ "FrmState:"+getFromState().valueAsString()+";"
				+ "ToState:"+getToState().valueAsString()+";";
	}
	 /**
     * Customised readObject method for backward compatibility
     * @param ois
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws IOException,  ClassNotFoundException {
        ObjectInputStream.GetField fields = ois.readFields();
        // A null fromState selects the older single letter names "c" and "d", which are separate
        // from the superclass fields of the same names, only when the stream carries them.
        fromState = (OrderState.Type) fields.get("fromState", null);
        if(fromState == null && fields.getObjectStreamClass().getField("c") != null){//older serialized form with obfuscated field names
        	fromState = (OrderState.Type) fields.get("c", null);
        	toState = (OrderState.Type) fields.get("d", null);
        }else{
	       toState = (OrderState.Type) fields.get("toState", null);
        }
    }
}

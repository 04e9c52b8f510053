package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;

import java.io.IOException;
import java.io.ObjectInputStream;

public class OrderDataChangeNotification extends Notification
{
	/**
	 * Changing this UID breaks reading of already serialized instances.
	 */
	private static final long serialVersionUID = 9151925626301056986L;
	/**
	 * Order Id
	 */
    private long orderID;

    /**
     * Order History Record Id
     */
    private long orderHistID;

    /**
     * Notification History Id
     */
    private long notificationHistID;
    
    /**
     * XML Data
     */
    private String xmlData;
    
    /**
     * Order View Sequence Id
     */
    private long orderViewSeqId;
    
    @Override
	public String getPluginJndiName() throws OMSException {
    	// Same path as the superclass, without JNDI name normalization.
    	return "/automation/plugin/"+AUTOMATION_PLUGIN_SYSTEM_NOTIF + getCartridge().getMnemonic() + "/" + getCartridge().getVersion()
				+ "/" + getNotificationMnemonic();
    }
    
    /**
     * @param type notification type
     * @param notificationMnemonic notification mnemonic
     * @param user application user
     * @param orderID order id
     * @param orderHistID order history id
     * @param notificationID notification id
     * @param notificationHistID notification history id
     * @param cartridgeId cartridge id
     * @param orderViewSeqId view sequence id
     * @param xmlData data recorded at current order view
     */
    public OrderDataChangeNotification(String type, String notificationMnemonic, String user, long orderID,
			long orderHistID, long notificationID,
			long notificationHistID, long cartridgeId, long orderViewSeqId, String xmlData)
    {
        super(type, notificationMnemonic, notificationID, user, cartridgeId);
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.notificationHistID = notificationHistID;
        this.orderViewSeqId = orderViewSeqId;
        this.xmlData = xmlData;
    }
    
    /**
     * Includes the whole XML data, so the text can be long.
     */
    public String toString(){
    	return super.toString()
    			+ "OID="+orderID+";"
    			+ "OHID="+orderHistID+";"
    			+ "NID="+this.notificationID+";"
    			+ "NHID="+this.notificationHistID+";"
    			+ "XD="+this.xmlData+";";
    }

    public final long getOrderId() {
        return orderID;
    }

    /**
     * get order history record id
     * @return
     */
    public final long getOrderHistId() {
        return orderHistID;
    }

    /**
     * get notification history id
     * @return
     */
    public final long getNotificationHistID() {
        return notificationHistID;
    }
    
    /**
     * get order view sequence id
     * @return
     */
    public final long getOrderViewSeqId() {
        return orderViewSeqId;
    }
    
    /**
     * get XML Data
     * @return
     */
    public final String getXmlData() {
        return xmlData;
    }
    
    /**
     * Customised readObject method for backward compatibility
     * @param ois
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws IOException,  ClassNotFoundException {
        ObjectInputStream.GetField fields = ois.readFields();
        // Only this class's fields are read here; the superclass fields are restored by
        // Notification.readObject.
        orderID =  (Long)fields.get("orderID", 0L);
        // An order id of 0 is taken as the older single letter form, so a current form object
        // whose order id really is 0 is read through those names.
        if(orderID == 0){//older serialized form with obfuscated field names
        	orderID = (Long)fields.get("c", 0L);
        	orderHistID = (Long)fields.get("d", 0L);
            notificationHistID = (Long)fields.get("e", 0L);
            xmlData =(String)fields.get("f", null);
            orderViewSeqId = (Long)fields.get("g", 0L);
            
        }else{
	        orderHistID = (Long)fields.get("orderHistID", 0L);
	        notificationHistID = (Long)fields.get("notificationHistID", 0L);
	        xmlData =(String)fields.get("xmlData", null);
	        orderViewSeqId = (Long)fields.get("orderViewSeqId", 0L);
        }
    }
}

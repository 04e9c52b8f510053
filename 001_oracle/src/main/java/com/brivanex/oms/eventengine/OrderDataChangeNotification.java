/*
 * Extends the notification with an order ID, order and notification history IDs, an order view
 * sequence ID and an XML payload. It resolves the same plugin JNDI path as its parent. Its
 * readObject restores only the fields declared here. Java serialization has already run the
 * parent's readObject for the inherited fields. The naming scheme here is chosen by whether
 * orderID is zero.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;

import java.io.IOException;
import java.io.ObjectInputStream;

public class OrderDataChangeNotification extends com.brivanex.oms.eventengine.Notification {
    private static final long serialVersionUID = 9151925626301056986L;
    private long orderID;
    private long orderHistID;
    private long notificationHistID;
    private String xmlData;
    private long orderViewSeqId;

    @Override
    public String getPluginJndiName() throws OMSException {
        // Builds exactly the path the parent builds, from the same cartridge and mnemonic.
        return "/automation/plugin/" + AUTOMATION_PLUGIN_SYSTEM_NOTIF + getCartridge().getMnemonic() + "/" + getCartridge().getVersion() + "/" + getNotificationMnemonic();
    }

    public OrderDataChangeNotification(final String type, final String notificationMnemonic,
            final String user, final long orderID, final long orderHistID,
            final long notificationID, final long notificationHistID,
            final long cartridgeId, final long orderViewSeqId, final String xmlData) {
        // The argument order differs from this constructor's own: the parent takes notificationID
        // before user.
        super(type, notificationMnemonic, notificationID, user, cartridgeId);
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.notificationHistID = notificationHistID;
        this.orderViewSeqId = orderViewSeqId;
        this.xmlData = xmlData;
    }

    @Override
    public String toString() {
        // The parent's text runs straight into "OID", e.g. "...;CartridgeId=5OID=7;...".
        // orderViewSeqId is not printed.
        return super.toString() + "OID=" + orderID + ";OHID=" + orderHistID
                + ";NID=" + notificationID + ";NHID=" + notificationHistID
                + ";XD=" + xmlData + ";";
    }

    public final long getOrderId() {
        return this.orderID;
    }

    public final long getOrderHistId() {
        return this.orderHistID;
    }

    public final long getNotificationHistID() {
        return this.notificationHistID;
    }

    public final long getOrderViewSeqId() {
        return this.orderViewSeqId;
    }

    public final String getXmlData() {
        return this.xmlData;
    }

    // Reads both the current field names and the older short field names.
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField gf = ois.readFields();
        orderID = gf.get("orderID", 0L);
        // A zero orderID, whether stored or absent from the stream, switches to the short names
        // "c" through "g".
        if (orderID == 0) {
            orderID = gf.get("c", 0L);
            orderHistID = gf.get("d", 0L);
            notificationHistID = gf.get("e", 0L);
            xmlData = (String) gf.get("f", null);
            orderViewSeqId = gf.get("g", 0L);
        } else {
            orderHistID = gf.get("orderHistID", 0L);
            notificationHistID = gf.get("notificationHistID", 0L);
            xmlData = (String) gf.get("xmlData", null);
            orderViewSeqId = gf.get("orderViewSeqId", 0L);
        }
    }

}

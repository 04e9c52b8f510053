/*
 * Task notification whose plugin JNDI name follows OrderNotification's routing rather than
 * TaskNotification's taskNotification path. A mnemonic carrying the order-notification mark maps
 * to the orderNotification segment, and any other mnemonic maps to systemNotification. Unlike
 * OrderNotification, the built string is returned without passing through AutomatorInfo
 * normalization.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;

public class TaskBasedNotification extends TaskNotification {

    private static final long serialVersionUID = -8198693437903180087L;

    public TaskBasedNotification(String type, String notificationMnemonic,
            String user, long orderID, long viewID,
            long notificationID, long notificationHistID, long orderHistID,
            String taskMnemonic, long cartridgeId)
    {
        super(type, notificationMnemonic, user, orderID, viewID,
                notificationID, notificationHistID, orderHistID, taskMnemonic,
                cartridgeId);
    }

    @Override
    public String getPluginJndiName() throws OMSException
    {
        if(getNotificationMnemonic().indexOf(ORDER_NOTIFICATION_MARK) >= 0)
        {
            // Example: mnemonic "om:on_t", cartridge "C" and version "1" return
            // "/automation/plugin/internal/orderNotification/C/1/om:on_t" exactly as built.
            return new StringBuilder("/automation/plugin/")
                .append(AUTOMATION_PLUGIN_ORDER_NOTIF).append(getCartridge().getMnemonic())
                .append("/").append(getCartridge().getVersion()).append("/").append(getNotificationMnemonic()).toString();
        }
        else
        {
            return new StringBuilder("/automation/plugin/")
                .append("internal/systemNotification/").append(getCartridge().getMnemonic())
                .append("/").append(getCartridge().getVersion()).append("/").append(getNotificationMnemonic()).toString();
        }
    }

}

/*
 * Chooses the JNDI name of the plugin that handles a task-based notification, under either the
 * order-notification or the system-notification path. Either path is followed by the cartridge
 * mnemonic, the cartridge version and the notification mnemonic.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;

public class TaskBasedNotification extends TaskNotification {

    private static final long serialVersionUID = -8198693437903180087L;

    public TaskBasedNotification(String type, String notificationMnemonic, String user,
                                 long orderID, long viewID, long notificationID, long notificationHistID,
                                 long orderHistID, String taskMnemonic, long cartridgeId) {
        super(type, notificationMnemonic, user, orderID, viewID, notificationID, notificationHistID,
              orderHistID, taskMnemonic, cartridgeId);
    }

    /**
     * The test is a substring match anywhere in the mnemonic, not a prefix check, so "x om:on"
     * also takes the order-notification path. Every other mnemonic falls through to the
     * system-notification path.
     */
    @Override
    public String getPluginJndiName() throws OMSException {
        // "om:on..." mnemonics are order notifications
        if (getNotificationMnemonic().indexOf("om:on") >= 0)
            return "/automation/plugin/internal/orderNotification/" + getCartridge().getMnemonic() +
            "/" + getCartridge().getVersion() + "/" + getNotificationMnemonic();
        // task notification system dependant
        return "/automation/plugin/internal/systemNotification/" + getCartridge().getMnemonic() +
        "/" + getCartridge().getVersion() + "/" + getNotificationMnemonic();
    }
}

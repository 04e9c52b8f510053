/*
 * Carries one notification event: its type, mnemonic, ID, user and cartridge ID. The cartridge ID
 * is resolved to a cartridge definition through the metadata manager. That definition supplies the
 * mnemonic and version used to build the plugin JNDI path. Deserialization is custom and accepts
 * two sets of field names, chosen by whether "type" holds a value.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaDataManager;

import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public class Notification implements com.brivanex.oms.eventengine.Event {
    /**
     * Protected so the subclass can build the same plugin path from it.
     */
    protected static final String AUTOMATION_PLUGIN_SYSTEM_NOTIF = "internal/systemNotification/";
    protected long notificationID;
    protected long cartridgeId;
    private String type;
    private String notificationMnemonic;
    private String user;
    private static final long serialVersionUID = -6383877289692871571L;

    @Override
    public String toString() {
        // Leaves out the notification ID and user; the subclass appends its own fields directly
        // after this text.
        return "Type=" + type + ";Mnemonic=" + notificationMnemonic + ";CartridgeId=" + cartridgeId;
    }

    public Notification(final String type, final String notificationMnemonic,
                        final long notificationID, final String user,
                        final long cartridgeId) {
        this.type = type;
        this.notificationMnemonic = notificationMnemonic;
        this.user = user;
        this.notificationID = notificationID;
        this.cartridgeId = cartridgeId;
    }

    @Override
    public final String getType() {
        return this.type;
    }

    public final String getNotificationMnemonic() {
        return this.notificationMnemonic;
    }

    public final String getUser() {
        return this.user;
    }

    public final long getNotificationID() {
        return this.notificationID;
    }

    public final long getCartridgeId() {
        return this.cartridgeId;
    }

    @Override
    public CartridgeDef getCartridge() {
        // Looks the cartridge up in the metadata on every call; nothing is cached here.
        return MetaDataManager.getMetaData().getCartridge(getCartridgeId());
    }

    @Override
    public String getPluginJndiName() throws OMSException {
        // Calls getCartridge twice, so each name costs two lookups. For cartridge mnemonic M,
        // version V and notification mnemonic N this gives
        // "/automation/plugin/internal/systemNotification/M/V/N".
        return "/automation/plugin/" + AUTOMATION_PLUGIN_SYSTEM_NOTIF + getCartridge().getMnemonic() + "/" + getCartridge().getVersion() + "/" + getNotificationMnemonic();
    }

    // Reads both the current field names and the older short field names.
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField gf = ois.readFields();
        type = (String) gf.get("type", null);
        // A null "type" picks the short names. This covers a "type" stored as null or absent from
        // the stream, which yields the null default because this class declares the field.
        if (type == null) {
            notificationID = gf.get("a", 0L);
            cartridgeId = gf.get("b", 0L);
            type = (String) gf.get("c", null);
            notificationMnemonic = (String) gf.get("d", null);
            user = (String) gf.get("e", null);
        } else {
            notificationID = gf.get("notificationID", 0L);
            cartridgeId = gf.get("cartridgeId", 0L);
            notificationMnemonic = (String) gf.get("notificationMnemonic", null);
            user = (String) gf.get("user", null);
        }
    }

}

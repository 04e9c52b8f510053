package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaDataManager;

import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * class representing common data of notifications:
 *   type, mnemonic, id and user
 */
public class Notification implements Event {
    /**
     * Path segment for system notification plugins; order notifications may use their own segment
     * instead.
     */
    protected static final String AUTOMATION_PLUGIN_SYSTEM_NOTIF = "internal/systemNotification/";
    /**
     * id of notification
     */
    protected long notificationID;

    /**
     * Stores Cartridge Id of the Notification to be processed
     */
    protected long cartridgeId;

    /**
     * type of notification
     */
    private String type;

    /**
     * notification mnemonic
     */
    private String notificationMnemonic;

    /**
     * Application user the notification is raised for.
     */
    private String user;

    /**
     * UID
     */
    private static final long serialVersionUID = -6383877289692871571L;

    /**
     * The user and notification id are left out of this text.
     */
    public String toString() {
        return "Type=" + type + ";Mnemonic=" + notificationMnemonic + ";CartridgeId=" + cartridgeId;
    }

    /** initialize the types */
    public Notification(String type, String notificationMnemonic, long notificationID, String user, long cartridgeId) {
        this.type = type;
        this.notificationMnemonic = notificationMnemonic;
        this.user = user;
        this.notificationID = notificationID;
        this.cartridgeId = cartridgeId;
    }

    /**
     * get type of notification
     * @return type
     */
    public final String getType() {
        return type;
    }

    /**
     * get notification mnemonic
     * @return mnemonic
     */
    public final String getNotificationMnemonic() {
        return notificationMnemonic;
    }

    public final String getUser() {
        return user;
    }

    public final long getNotificationID() {
        return notificationID;
    }

    /**
     * Returns cartridge id
     * @return cartridge id
     */
    public final long getCartridgeId() {
    	return cartridgeId;
    }

    public CartridgeDef getCartridge() {
        // Calls the metadata lookup each time; getPluginJndiName calls it twice.
        return MetaDataManager.getMetaData().getCartridge(getCartridgeId());
    }

    /**
     * 
     * Returns jndi name of the plugin which needs to be invoked in case of 
     * the Event (Internal or External)
     * @return jndiname
     * @throws OMSException
     */
    public String getPluginJndiName() throws OMSException {
    	// For example, cartridge mnemonic "c1", version "1.0" and notification mnemonic "n1" give
    	// "/automation/plugin/internal/systemNotification/c1/1.0/n1".
    	return "/automation/plugin/" + AUTOMATION_PLUGIN_SYSTEM_NOTIF + getCartridge().getMnemonic() + "/" + getCartridge().getVersion()
				+ "/" + getNotificationMnemonic();
    }

    /**
     * Customised readObject method for backward compatibility
     * @param ois
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws IOException,  ClassNotFoundException {
        // Reads fields by name so both the current and the older single letter serialized forms
        // can be loaded.
        ObjectInputStream.GetField fields = ois.readFields();
        type = (String) fields.get("type", null);
        // A null "type" marks the older form; a current form stream whose type was null is also
        // read through the single letter names.
        if (type == null) {//older serialized form with obfuscated field names
        	// Missing fields default to 0 or null instead of failing.
        	notificationID = (Long)fields.get("a", 0L);
        	cartridgeId = (Long)fields.get("b", 0L);
        	type = (String)fields.get("c", null);
        	 notificationMnemonic = (String)fields.get("d", null);
        	 user = (String)fields.get("e", null);
        }else{
	       notificationID = (Long) fields.get("notificationID", 0L);
	       cartridgeId = (Long) fields.get("cartridgeId", 0L);
	       notificationMnemonic = (String) fields.get("notificationMnemonic", null);
	       user = (String) fields.get("user", null);
          }
    }
}

/*
 * Adds per-node user data to WrappedElement. Each key maps to a holder of data and handler in a
 * map on this wrapper, created on the first call with a non-null key and never forwarded to the
 * wrapped node.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * An Element object that also keeps track of UserData
 */
public class WrappedElementWithUserData extends WrappedElement {

    /**
     * Map from key strings to a horrible object that containts the data and a handler
     */
    private Map<String, DataAndHandlerHolder> userData = null;

    public WrappedElementWithUserData(Document ownerDocument, Node newParent, Node wrappedElement) {
        super(ownerDocument, newParent, wrappedElement);
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        // A null key is ignored and returns null. Null data deletes the key; other data replaces
        // any entry. The old data comes back, or null if none was stored.
        if (key != null) {
            if (userData == null) {
                userData = new HashMap<String, DataAndHandlerHolder>();
            }

            if (data == null) {
                DataAndHandlerHolder oldData = userData.remove(key);
                if (oldData != null) {
                    return oldData.getData();
                }
            } else {
                DataAndHandlerHolder oldData = userData.put(key, new DataAndHandlerHolder(data, handler));
                if (oldData != null) {
                    return oldData.getData();
                }
            }
        }
        return null;
    }

    @Override
    public Object getUserData(String key) {
        // Null when nothing was stored yet, or the key was never set or was removed.
        if (userData != null) {
            DataAndHandlerHolder data = userData.get(key);
            if (data != null) {
                return data.getData();
            }
        }
        return null;
    }
}

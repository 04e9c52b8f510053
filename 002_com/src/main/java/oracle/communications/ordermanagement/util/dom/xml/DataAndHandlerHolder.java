package oracle.communications.ordermanagement.util.dom.xml;

import org.w3c.dom.UserDataHandler;

/**
 * One user data entry of a node, as given to {@link org.w3c.dom.Node#setUserData}: the data and
 * the handler registered with it.
 */
public class DataAndHandlerHolder {

    private final Object data;
    /**
     * Kept with the data; no event (clone, import, rename) is ever passed to it.
     */
    private final UserDataHandler handler;

    /**
     * Either value may be null; both are stored as given.
     */
    public DataAndHandlerHolder(Object data, UserDataHandler handler) {
        this.data = data;
        this.handler = handler;
    }

    /**
     * There is no getter for the handler, so only the data is read back.
     */
    public Object getData() {
        return data;
    }
}

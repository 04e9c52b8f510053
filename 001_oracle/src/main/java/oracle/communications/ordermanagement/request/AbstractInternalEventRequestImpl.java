/*
 * Base for internal OMS event requests that render themselves as XML. Each subclass supplies the
 * element name through getRequestTagName, and getOpenTag and getCloseTag wrap the subclass's
 * parameter markup in an element carrying the InternalEventMessage namespace, the schema location
 * and an xsi:type. The order ID is read from the ORDER_ID parameter, giving -1 instead of an
 * exception when that read fails.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

/**
 * Implements common logic for handling internal OMS events.
 * 
 */

public abstract class AbstractInternalEventRequestImpl extends BaseRequest implements InternalEventRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Attribute text placed straight after the element name in getOpenTag; it starts with a space
     * so that the tag stays well-formed.
     */
    private static final String INTERNAL_EVENT_REQUEST_OPENNING_STRING = " xmlns='http://xmlns.oracle.com/communications/ordermanagement/InternalEventMessage' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://xmlns.oracle.com/communications/ordermanagement/InternalEventMessage InternalEventMessage.xsd'";

    public AbstractInternalEventRequestImpl(final String name, final String userID, final int clientType) {
        super(name, userID, clientType);
    }

    /**
     * XML opening tag
     * 
     * @return a tag identifier as a java.lang.String
     */
    protected String getOpenTag() {
        // With a tag name of Foo the result is <Foo xmlns=... xsi:type='FooType'>, so the schema
        // type must be named after the tag plus the suffix Type.
        String className = getRequestTagName();
        return new StringBuilder().
            append("<").append(className).
            append(INTERNAL_EVENT_REQUEST_OPENNING_STRING).append(" xsi:type='").append(className).append("Type").
            append("'>").toString();
    }

    /**
     * XML closing tag
     * 
     * @return a tag identifier as a java.lang.String
     */
    protected String getCloseTag() {
        String className = getRequestTagName();
        return new StringBuilder().
            append("</").append(className).
            append(">").toString();
    }

    public long getOrderID() {
        long ret;
        // A BadParameterException becomes -1, so callers must test for -1 rather than catch an
        // exception.
        try {
            ret = getParameterAsLong("ORDER_ID");
        } catch (BadParameterException e) {
            ret = -1;
        }
        return ret;
    }

}

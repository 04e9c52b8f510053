/*
 * Carries jeopardy updates for an order as a map in the parameter store, from a definition name to
 * a threshold type and value. setJeopardyUpdates stores the map under JEOPARDY_UPDATES and
 * getJeopardyUpdates reads it back. toXMLString renders the order ID followed by one
 * JeopardyUpdate element for each map entry, between the request's open and close tags. For that
 * reason the updates should be set before the request is rendered.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.request.BadParameterException;

import java.util.Map;

import oracle.communications.ordermanagement.handler.orderjeopardy.ThresholdChangeHandler;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManager;

/**
 * API request to report changes of jeopardy conditions or jeopardy
 * expression threshold values on an Order.
 */
public class ThresholdChangeEventRequest extends OrderJeopardyEventRequestImpl {
    /**
     * Serialized-object version management. Increment this number
     * each time this class's fields change.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The request type is the fully qualified name of ThresholdChangeHandler, which identifies
     * this kind of request.
     */
    private static final String REQUEST_TYPE = ThresholdChangeHandler.class.getName();
    
    private static final String PARAM_JEOPARDY_UPDATES = "JEOPARDY_UPDATES";

    /**
     * These are the element names written by toXMLString; anything that reads that XML depends on
     * these exact spellings.
     */
    private static final String XML_ORDER_ID = "orderID";
    private static final String XML_JEOPARDY_UPDATE = "JeopardyUpdate";
    private static final String XML_JEOPARDY_NAME = "JeopardyDefinitionName";
    private static final String XML_JEOPARDY_TYPE = "ThresholdType";
    private static final String XML_JEOPARDY_VALUE = "ExpressionValue";  

    /**
     * Constructor.
     * 
     * @param clientType - the type of client that triggered the event.
     * 
     * @param userID - the JMS user ID.
     */
    public ThresholdChangeEventRequest(int clientType, String userID) {
        super(REQUEST_TYPE, clientType, userID);
    }

    public Map<String, OrderJeopardyManager.ThresholdTypeNValue> getJeopardyUpdates() throws BadParameterException{
        // getParameterAsMap is generic, so the element types are not checked; they hold only if
        // setJeopardyUpdates stored a map of this shape.
        return getParameterAsMap(PARAM_JEOPARDY_UPDATES);
    }
    
    public void setJeopardyUpdates(Map<String, OrderJeopardyManager.ThresholdTypeNValue> updates) throws BadParameterException{
       setParameter(PARAM_JEOPARDY_UPDATES, updates);
    }
    
    @Override
    public String toXMLString() throws BadParameterException {
        // Builds the XML in one buffer: the open tag, then orderID, then each update, then the
        // close tag.
        StringBuilder buff = new StringBuilder(getOpenTag());
        XMLProcessorUtil.appendXMLElement(buff, XML_ORDER_ID, Long.valueOf(getOrderID()));
        // Updates are written in the map's iteration order. Each one becomes a JeopardyUpdate
        // start and end wrapping its name, type and value elements.
        for (Map.Entry<String, OrderJeopardyManager.ThresholdTypeNValue> entry : getJeopardyUpdates().entrySet()) {
            XMLProcessorUtil.appendXMLElementStart(buff, XML_JEOPARDY_UPDATE);
            XMLProcessorUtil.appendXMLElement(buff, XML_JEOPARDY_NAME, entry.getKey());
            // name() writes the enum constant's declared name, not its toString() text.
            XMLProcessorUtil.appendXMLElement(buff, XML_JEOPARDY_TYPE, entry.getValue().getThresholdType().name());
            XMLProcessorUtil.appendXMLElement(buff, XML_JEOPARDY_VALUE, entry.getValue().getThresholdValue());
            XMLProcessorUtil.appendXMLElementEnd(buff, XML_JEOPARDY_UPDATE);
        }
        buff.append(getCloseTag());
        return buff.toString();
    }
    
}

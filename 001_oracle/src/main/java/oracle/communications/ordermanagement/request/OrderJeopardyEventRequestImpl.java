/*
 * Internal event request raised for an order jeopardy. It stores the order ID and jeopardy name as
 * request parameters and renders them as XML inside the tags built by its base class, using
 * OrderJeopardyEventRequest as the element name.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;

public class OrderJeopardyEventRequestImpl extends AbstractInternalEventRequestImpl implements
        OrderJeopardyEventRequest {

    private static final long serialVersionUID = 1L;

    public OrderJeopardyEventRequestImpl(int clientType, String userID) {
        // The default request name is the jeopardy event handler's class name; the second
        // constructor lets callers pass a different one.
        super("oracle.communications.ordermanagement.handler.orderjeopardy.OrderJeopardyEventHandler", userID,
                clientType);
    }
    
    public OrderJeopardyEventRequestImpl(String requestType, int clientType, String userID) {
        super(requestType, userID, clientType);
    }
    
    public void setOrderID(long orderId){
        // Stored under ORDER_ID so that the inherited getOrderID can read it; without this call,
        // toXMLString writes -1 as the order ID.
        setParameter("ORDER_ID", Long.valueOf(orderId));
    }

    @Override
    public void setJeopardyName(String jeopardyName) {
        setParameter("JeopardyName", jeopardyName);    
    }

    @Override
    public String getJeopardyName() throws BadParameterException {
        return getParameterAsString("JeopardyName");
    }

    @Override
    public String toXMLString() throws BadParameterException {
        StringBuffer paramsInXMLString = new StringBuffer();
        // For order 5 and jeopardy name Late, the body is
        // <ORDER_ID>5</ORDER_ID><JeopardyName>Late</JeopardyName>.
        paramsInXMLString.append("<").append("ORDER_ID").append(">").append(getOrderID()).append("</").append("ORDER_ID").append(">").
        append("<").append("JeopardyName").append(">").append(getJeopardyName()).append("</").append("JeopardyName").append(">");

        return new StringBuilder().append(this.getOpenTag()).append(paramsInXMLString.toString()).append(
                this.getCloseTag()).toString();
    }

    @Override
    public String getRequestTagName() {
      // Uses the interface's simple name, so the element becomes OrderJeopardyEventRequest and its
      // xsi:type becomes OrderJeopardyEventRequestType.
      return OrderJeopardyEventRequest.class.getSimpleName();    
    }

}

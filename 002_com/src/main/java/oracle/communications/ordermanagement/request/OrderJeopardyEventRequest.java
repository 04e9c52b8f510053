/*
 * Internal event request that carries an order id and a jeopardy name. The name is stored under
 * the JeopardyName parameter key, and ORDER_JEOPARDY_EVENT_REQUEST holds a fully qualified class
 * name string.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;

public interface OrderJeopardyEventRequest extends InternalEventRequest
{
    String ORDER_JEOPARDY_EVENT_REQUEST = "oracle.communications.ordermanagement.handler.orderjeopardy.OrderJeopardyEventHandler";
    String JEOPARDY_NAME = "JeopardyName";

	public void setOrderID(long orderID);
	public void setJeopardyName(String jeopardyName);
	public String getJeopardyName() throws BadParameterException;
}

/*
 * Jeopardy event request that stores the order id and jeopardy name as request parameters and
 * serializes them inside the base class's wrapper tags. The two-argument constructor uses
 * ORDER_JEOPARDY_EVENT_REQUEST as the request name; the three-argument one accepts any name.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;

public class OrderJeopardyEventRequestImpl extends AbstractInternalEventRequestImpl implements OrderJeopardyEventRequest
{
	private static final long serialVersionUID = 1L;

	public OrderJeopardyEventRequestImpl(int clientType, String userID)
	{
		super(ORDER_JEOPARDY_EVENT_REQUEST, userID, clientType);
	}
	
	public OrderJeopardyEventRequestImpl(String requestType, int clientType, String userID)
	{
		super(requestType, userID, clientType);
	}

	@Override
	public void setOrderID(long orderId)
	{
		this.setParameter(InternalEventRequest.ORDER_ID,Long.valueOf(orderId));
	}

	@Override
	public void setJeopardyName(String jeopardyName)
	{
		this.setParameter(JEOPARDY_NAME, jeopardyName);
	}

	@Override
	public String getJeopardyName() throws BadParameterException
	{
		return getParameterAsString(JEOPARDY_NAME);
	}


	@Override
	public String toXMLString() throws BadParameterException
	{
		StringBuffer paramsInXMLString = new StringBuffer();
		// Example: order 42 and name Late give
		// <ORDER_ID>42</ORDER_ID><JeopardyName>Late</JeopardyName>. If setOrderID was never
		// called, getOrderID supplies -1.
		paramsInXMLString.append("<" + InternalEventRequest.ORDER_ID + ">" + this.getOrderID() + "</" + InternalEventRequest.ORDER_ID + "><" + JEOPARDY_NAME + ">" + this.getJeopardyName() + "</" + JEOPARDY_NAME + ">");
		return getOpenTag() + paramsInXMLString.toString()  + getCloseTag();
	}

	@Override
	public String getRequestTagName()
	{
		// Uses the interface's simple name, not this class's, so the open tag is
		// <OrderJeopardyEventRequest ... xsi:type='OrderJeopardyEventRequestType'>.
		return OrderJeopardyEventRequest.class.getSimpleName();
	}


}

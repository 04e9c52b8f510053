/*
 * Builds the XML wrapper tags for internal event requests from the subclass's getRequestTagName,
 * and reads the order id parameter. Subclasses put their own parameter elements between getOpenTag
 * and getCloseTag in toXMLString.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

public abstract class AbstractInternalEventRequestImpl extends BaseRequest implements InternalEventRequest
{
	private static final long serialVersionUID = 1L;
	private static final String INTERNAL_EVENT_REQUEST_OPENNING_STRING = " xmlns='http://xmlns.oracle.com/communications/ordermanagement/InternalEventMessage' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://xmlns.oracle.com/communications/ordermanagement/InternalEventMessage InternalEventMessage.xsd'";


	public AbstractInternalEventRequestImpl(String name, String userID, int clientType)
	{
		super(name, userID, clientType);
	}
	
	protected String getOpenTag()
	{
		String className = getRequestTagName();
		// With tag name X, the result is "<X", then the namespace and schema attributes, then
		// xsi:type='XType' and ">".
		return "<" + className + INTERNAL_EVENT_REQUEST_OPENNING_STRING +
		" xsi:type='"+ className + "Type'" +
		">";
	}
	
	protected String getCloseTag()
	{
		String className = getRequestTagName();
		return "</"+ className + ">";
	}
	
	@Override
	public long getOrderID()
	{
		long ret;
		try
		{
		    ret = getParameterAsLong(InternalEventRequest.ORDER_ID);
		}
		catch(BadParameterException bpx)
		{
		    // If getParameterAsLong throws BadParameterException, the result is
		    // ORDER_ID_FOR_BROADCAST (-1) rather than an exception.
		    ret = ORDER_ID_FOR_BROADCAST;
		}
		return ret;
	}
}

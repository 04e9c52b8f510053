package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;

/**
 * Super interface for requests raised by the internal event loop, as distinct from those
 * received through the external API.
 */
public interface InternalEventRequest extends Request
{
	/**
	 * Sentinel order ID returned when a request carries no usable order ID.
	 */
	int ORDER_ID_FOR_BROADCAST = -1;
    String ORDER_ID = "ORDER_ID";

	String toXMLString() throws BadParameterException;
	public long getOrderID();
	/**
	 * Used as the XML element name and as the prefix of its xsi:type.
	 */
	public String getRequestTagName();
}

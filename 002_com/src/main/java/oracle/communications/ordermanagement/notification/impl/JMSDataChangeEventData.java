package oracle.communications.ordermanagement.notification.impl;

import com.brivanex.oms.handler.transition.JMSEventSQLData;

/**
 * Event data of an order data change notification (event type 'N'): the event columns of
 * JMSEventSQLData plus the XML of the changed nodes, which is not part of the SQL type.
 */
public class JMSDataChangeEventData extends JMSEventSQLData {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setXmlData is called.
	 */
	private String xmlData;

	public String getXmlData() {
		return xmlData;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}
}

/*
 * Shared constant names for the order-management web service cluster. They cover a JMS connection
 * factory name, JNDI names for the correlation, request and response queues and for the web
 * service queue, and the web service and SOAP envelope XML namespaces. They also give the request
 * URI, the XML content type with its UTF-8 charset, and the keys for the order id and the
 * correlation id type.
 */
package oracle.communications.ordermanagement.cluster.ws;

public interface OsmWebServicesConstant {
	public static final String CORRELATE_JMS_FACTORY = "weblogic.jms.ConnectionFactory";
	public static final String CORRELATE_QUEUE ="oracle/communications/ordermanagement/WebServiceClusterCorrelateQueue";
	public static final String WS_REQUEST_QUEUE = "oracle/communications/ordermanagement/WebServiceClusterRequestQueue";
	public static final String WS_RESPONSE_QUEUE = "oracle/communications/ordermanagement/WebServiceClusterResponseQueue";
	public static final String WEBSERVICE_NAMESPACE = "http://xmlns.oracle.com/communications/ordermanagement";
	public static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String OSM_WS_ORDERID_KEY = "OrderId";
	public static final String OSM_WS_REQUEST_QUEUE_JNDI_NAME = "oracle/communications/ordermanagement/WebServiceQueue";
	public static final String WEBSERVICE_URI    = "/OrderManagement/wsapi";
	public static final String MIME_CONTENT_TYPE  = "text/xml; charset=\"utf-8\"";  
	public static final String CORRELATE_ID_TYPE = "CorrelateIDType";
	
}

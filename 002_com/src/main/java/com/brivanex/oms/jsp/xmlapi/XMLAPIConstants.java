/*
 * Shared string constants for the XML API: namespace URNs, the response root tags for GetOrder and
 * UpdateOrder, and date pattern strings. Extending Keys brings that interface's constants into the
 * same scope for implementers.
 */
package com.brivanex.oms.jsp.xmlapi;

import com.brivanex.oms.jsp.util.Keys;

public interface XMLAPIConstants extends Keys
{
    static public final String ROOT = "_root";
    static public final String NAMESPACE_ATTR = "xmlns";
    static public final String ARCHITEL_NAMESPACE =
            "urn:architel-com:oms:xmlapi_1";
    static public final String NORTEL_NAMESPACE =
            "urn:com:nortelnetworks:oms:xmlapi:1";
    static public final String METASOLV_NAMESPACE =
            "urn:com:metasolv:oms:xmlapi:1";
    static public final String XMLAPI_NAMESPACE =
            "urn:com:metasolv:oms:xmlapi:1";
    static public final String NO_NAMESPACE = "";

    /**
     * Holds the whole attribute text, xmlns= followed by the quoted XMLAPI_NAMESPACE URN, not the
     * bare URN.
     */
    static public final String DEFAULT_NS = NAMESPACE_ATTR + "=\"" + XMLAPI_NAMESPACE + "\"";

    static public final String GET_ORDER_RESPONSE_TAG = "GetOrder.Response";
    static public final String UPDATE_ORDER_RESPONSE_TAG = "UpdateOrder.Response";
    
    static public final String OMS_DATE_FORMAT = "yyyy-MM-dd";
    static public final String OMS_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss z";

}

package com.brivanex.oms.jsp.util;

/**
 * JNDI names used by the JSP layer are gathered here.
 */
public class JNDINames
{
    /**
     * Context-relative JNDI name; it resolves only inside a component's java:comp/env environment.
     */
    public static final String XML_REQUEST_MAPPING = "java:comp/env/XMLRequestMapping";
}

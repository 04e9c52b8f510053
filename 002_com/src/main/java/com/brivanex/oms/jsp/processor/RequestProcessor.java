/*
 * Contract for handlers that work on one HTTP request and may throw any exception.
 */
package com.brivanex.oms.jsp.processor;

import javax.servlet.http.HttpServletRequest;

public interface RequestProcessor {

    public void processRequest(HttpServletRequest req) throws Exception;

}

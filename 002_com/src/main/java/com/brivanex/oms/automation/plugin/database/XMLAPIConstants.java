/*
 * Re-exposes the shared XML API constants under this package's name.
 */
package com.brivanex.oms.automation.plugin.database;

public interface XMLAPIConstants extends com.brivanex.oms.jsp.xmlapi.XMLAPIConstants {
}

/*
 * Contract for one executable statement; runTransaction calls execute once per definition.
 */
package com.brivanex.oms.automation.plugin.database;

public interface JDBCStatement {
    
    public void execute() throws DatabasePluginException;
    
}

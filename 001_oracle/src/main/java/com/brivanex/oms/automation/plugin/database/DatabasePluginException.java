/*
 * Plugin-specific AutomationException whose four constructors pass their message and cause to the
 * superclass unchanged, so callers may catch either type.
 */
package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.AutomationException;

public class DatabasePluginException extends AutomationException {
    
    /** generated. */
    private static final long serialVersionUID = 1L;
    
    public DatabasePluginException() {}
    
    public DatabasePluginException(String msg) { super(msg); }
    
    public DatabasePluginException(Exception x) { super(x); }
    
    public DatabasePluginException(String msg, Exception x) { super(msg, x); }
    
}

package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.AutomationContext;

import org.w3c.dom.Document;

/**
 * Used to hold the request context (input XML and context).
 * Also keeps references to the AutomationContext and
 * OrderDataUpdater if applicable.
 * 
 * Contains all the data for an automation request.
 * 
 * The request context is passed to all subsequent methods for a single 
 * automation request.
 */
public interface DatabasePluginRequestContext {
    
    public DatabasePluginContext getDatabasePluginContext();
            
    public AutomationContext getAutomationCtx();
    
    public String getStringInput();
    
    public Document getInput();
    
    /**
     * Null when no statement needs to write back to order data.
     */
    public OrderDataUpdater getOrderDataUpdater();
    
}

/*
 * Holds the data of one automation request: the plugin context, the automation context, the raw
 * input XML, its parsed Document and an optional OrderDataUpdater. The input is parsed once, in
 * the constructor, and every statement then shares the same Document returned by getInput. The
 * three-argument constructor delegates with a null updater, which is what run uses when no order
 * update is needed.
 */
package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.util.xml.XMLHelper;

import oracle.communications.ordermanagement.util.Validate;

import org.w3c.dom.Document;

class DatabasePluginRequestContextImpl 
implements DatabasePluginRequestContext {
    
    private final DatabasePluginContext pluginCtx;
    private final AutomationContext autoCtx;
    private final OrderDataUpdater updater;
    private final String xml;
    private final Document doc;
    
    public DatabasePluginRequestContextImpl(
        DatabasePluginContext pluginCtx, 
        AutomationContext autoCtx, 
        String xml
    ) {
        this(pluginCtx, autoCtx, xml, null);
    }
    
    public DatabasePluginRequestContextImpl(
        DatabasePluginContext pluginCtx, 
        AutomationContext autoCtx, 
        String xml, 
        OrderDataUpdater updater
    ) {
        Validate.notNull(pluginCtx, "Database Plugin context is null.");
        Validate.notNull(autoCtx, "Automation context is null");
        Validate.notEmpty(xml, "Empty/null input XML [{0}] is illegal.", xml);
        this.pluginCtx = pluginCtx;
        this.autoCtx = autoCtx;
        this.xml = xml;
        this.updater = updater;
        try {
            // Parsing here means malformed input fails when the context is built, before any
            // transaction runs; the resulting IllegalArgumentException message embeds the whole
            // input text.
            this.doc = XMLHelper.parseText(xml, true);
        } catch(Exception err) {
            throw new IllegalArgumentException(
                "Input XML not well-formed: [" + xml + "]"
            );
        }
    }
    
    public DatabasePluginContext getDatabasePluginContext() {
        return pluginCtx;
    }
    
    public AutomationContext getAutomationCtx() {
    	return autoCtx;
    }    
   
    public String getStringInput() {
        return xml;
    }
   
    public Document getInput() {
        return doc;
    }
    
    public OrderDataUpdater getOrderDataUpdater() {
        return updater;
    }

}

package com.brivanex.oms.model.order;

import com.brivanex.oms.model.datadictionary.DataValue;

import java.util.EventListener;

/**
 * Instance listener interface.
 * @see com.brivanex.oms.model.order.DataInstanceEvent
 */
public interface DataInstanceListener extends EventListener
{
    
    /**
     * Invoked when a data value change event occurs.
     * @param evt 
     * @param oldValue 
     * @param newValue 
     */    
    void dataValueChanged(DataInstanceEvent evt, DataValue oldValue, DataValue newValue);
    
    /**
     * Invoked when a node is added to the data instance tree.
     * @param evt 
     * @param newChild
     */    
    void childNodeAdded(DataInstanceEvent evt, DataInstance newChild);
    
    /**
     * Invoked when a node is removed from the data instance tree.
     * @param evt 
     * @param oldChild
     */    
    void childNodeRemoved(DataInstanceEvent evt, DataInstance oldChild);

    
}

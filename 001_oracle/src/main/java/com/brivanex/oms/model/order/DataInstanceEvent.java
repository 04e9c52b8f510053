/*
 * Event object whose source is the DataInstance that it concerns.
 */
package com.brivanex.oms.model.order;

import java.util.EventObject;

public class DataInstanceEvent extends EventObject {

    public DataInstanceEvent(DataInstance source) {
	super(source);
    }
}

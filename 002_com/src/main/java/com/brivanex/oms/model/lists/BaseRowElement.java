/*
 * Mutable holder for a single untyped cell value, which stays null until it is set.
 */
package com.brivanex.oms.model.lists;

import java.io.Serializable;

public class BaseRowElement implements Serializable {
	private static final long serialVersionUID = -7237643316748956498L;
	protected Object value = null;

	public BaseRowElement(){
		value = null;
	}
	
	public BaseRowElement(Object val){
		value = val;
	}	

	public void setValue(Object val) {
		value = val;
	}

	public Object getValue() {
		return value;
	}
	
}

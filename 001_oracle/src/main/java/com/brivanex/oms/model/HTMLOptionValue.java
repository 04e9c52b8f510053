package com.brivanex.oms.model;

import java.util.Locale;

/***
 * Implemented by HTML option retrievers
 * Used to get for a key in an option list
 * N.B. as this interface is in the model package, can not return JSF classes
 */
public interface HTMLOptionValue {
	
	String getValue();
	
	/**
	 * The description depends on the locale while the value does not, so the value is the key in
	 * the option list.
	 */
	String getDescription(Locale locale);

}

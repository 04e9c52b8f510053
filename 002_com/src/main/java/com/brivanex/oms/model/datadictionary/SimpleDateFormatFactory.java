/*
 * Lets callers obtain a SimpleDateFormat through an interface.
 */
package com.brivanex.oms.model.datadictionary;

import java.text.SimpleDateFormat;

public interface SimpleDateFormatFactory 
{
	public abstract SimpleDateFormat getSimpleDateFormat();
}

/*
 * Outcome of a constraint check: a severity level, messages, the data instance it concerns, and
 * per-location message links keyed by the Location enum. Results can be cloned and can be marked
 * as null fields.
 */
package com.brivanex.oms.view.rule;

import com.brivanex.oms.model.order.DataInstance;

import java.util.Collection;

public interface ConstraintResult extends Cloneable
{
	static enum Location 
	{
	    CURRENT ("current"),
	    NEXT ("next"),
	    PREVIOUS ("previous"),
	    TOP ("top"),
	    LAST ("last"); 
	    
		final String value;
		Location(String val)
		{
			this.value = val;
		}
		
		public String getValue()
		{
			return this.value;
		}
		
		/**
		 * Maps a lowercase string such as "next" to its constant by exact, case-sensitive match;
		 * "Next", any other text or null gives null.
		 */
		public static Location getLocation(String locationStr)
		{
			if (CURRENT.getValue().equals(locationStr))
			{
				return CURRENT;
			}
			else if (NEXT.getValue().equals(locationStr))
			{
				return NEXT;
			}
			else if (PREVIOUS.getValue().equals(locationStr))
			{
				return PREVIOUS;
			}
			else if (TOP.getValue().equals(locationStr))
			{
				return TOP;
			}	
			else if (LAST.getValue().equals(locationStr))
			{
				return LAST;
			}				
			return null;
		}
	}
	
	/**
	 * Severity levels rise with seriousness, from FALL_OUT at -1 through VALID at 0 and WARNING at
	 * 500 up to CRITICAL at 1500, so they can be compared numerically.
	 */
	int FALL_OUT = -1;
	int VALID = 0;
	int WARNING = 500;
	int ERROR = 1000;
	int CRITICAL = 1500;
	
	Collection<String> getMessages();
	
	boolean isError();
	boolean isWarning();
	boolean isValid();
	int getSeverity();
	String getSeverityAsString();
	
	void addMessage(String msg);
	void setMessages(Collection<String> messages);
	void addMessages(Collection<String> msgs);
	
	void addMessage(Throwable t);
	void setDataInstance(DataInstance dataInstance);
	void setSeverity(int severity);
    String getErrorMsgLink(Location loc);
	void setErrorMsgLink(Location loc, String path);
	
	Object clone() throws CloneNotSupportedException;
	
	void setIsNullField(boolean isNullField);
	boolean isNullField();
}

package com.brivanex.oms.automation;

import org.w3c.dom.Document;

/**
 * Notification about a change to order data. The change is available both as text and as a DOM.
 */
public interface OrderDataChangeNotificationContext extends OrderNotificationContext {

	/**
	 * Gets the Order Data Change
	 * @return a String that contains the Order Data Change
	 * @throws AutomationException
	 */
	public String getOrderDataChange() throws AutomationException;
	
	/**
	 * Gets the Order Data Change
	 * @return a Document that contains the Order Data Change
	 * @throws AutomationException
	 */
	public Document getOrderDataChangeDom() throws AutomationException;
	
}

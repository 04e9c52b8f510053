package com.brivanex.oms.view.rule.def;

import oracle.communications.ordermanagement.rule.def.ViewRuleDef;

/**
 * Definition of a rule that binds an event name to an action for a client component.
 */
public interface EventRuleDef extends ViewRuleDef {

	/** Defines an event to react on.
	 * 
	 * @return An event name.
	 */
	String getEvent();
	
	/** Action to be performed when the event occurs.
	 * To be interpreted by the corresponding client component. 
	 * 
	 * @return An action name.
	 */
	String getAction();

	/**
	 * Passed to the client with the action as the "allow-mouse-scroll" value.
	 */
	boolean isAllowMouseScroll();
	
}

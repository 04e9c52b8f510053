/*
 * Plain holder for an event rule's event name, action name and allow-mouse-scroll flag, filled
 * through setters and read through the EventRuleDef getters.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.EventRuleDef;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;

public class BaseEventRuleDef extends AbstractViewRuleDef implements EventRuleDef {
	
	private String event = null;
	private String action= null;
	/**
	 * False unless setAllowMouseScroll(true) is called; event and action stay null until set.
	 */
	private boolean allowMouseScroll = false;

	@Override
	public String getEvent() {
		return event;
	}
	
	@Override
	public String getAction() {
		return action;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	public void setAllowMouseScroll(boolean allowMouseScroll) {
		this.allowMouseScroll = allowMouseScroll;
	}
	
	@Override
	public boolean isAllowMouseScroll() {
		return this.allowMouseScroll;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + " action[" + action + "], event[" + event + "], expressions[" + getExpressions() + "]";
	}

}

/*
 * Describes an event rule through three settable values: an event name, an action and a flag
 * allowing mouse scroll. These sit beside the inherited rule expressions, and start as null, null
 * and false. toString reports the action, event and expressions.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.EventRuleDef;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;

/**
 * This class specifies rule that should be executed on an event occured by an event.
 */
public class BaseEventRuleDef extends AbstractViewRuleDef implements EventRuleDef {

    private String event = null;
    private String action = null;
    private boolean allowMouseScroll = false;

    public String getEvent() {
        return event;
    }

    public String getAction() {
        return action;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAllowMouseScroll(boolean allowMouseScroll){
        this.allowMouseScroll = allowMouseScroll;
    }

    public boolean isAllowMouseScroll(){
        return allowMouseScroll;
    }

    /**
     * The allowMouseScroll flag is not part of this text.
     */
    public String toString() {
        return getClass().getName() + " action[" + action + "], event[" + event + "], " +
                "expressions[" + getExpressions()+ "]";
    }
}

/*
 * Event rule marker holding shared keys and values: the action key, the value-changed event name,
 * the refresh and save actions, and a mouse-scroll key.
 */
package com.brivanex.oms.view.rule;

import oracle.communications.ordermanagement.rule.XMLRule;

public interface EventRule extends XMLRule {
    
    public static final String ACTION_KEY = "action";
    public static final String VALUE_CHANGED_EVENT = "value-changed";
    public static final String REFRESH_ACTION = "refresh";
    public static final String ALLOW_MOUSE_SCROLL_KEY = "allow-mouse-scroll";
    public static final String SAVE_ACTION = "save";
    
}

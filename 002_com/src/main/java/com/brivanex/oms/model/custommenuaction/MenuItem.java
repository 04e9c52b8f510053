/*
 * Describes one menu entry: a fixed name and localized descriptions, plus hints, an enabled flag,
 * a visibility flag, a display style and the Action it triggers, all changeable after
 * construction. A new item is enabled, visible and shown as TEXT, with an empty hint array and no
 * action.
 */
package com.brivanex.oms.model.custommenuaction;

import com.metasolv.oms.orderModel.x2002.x06.x25.I18NDescriptionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.I18NHintType;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Contains the menu item name, description, hint and enabled attribute. 
 * Further contains an action to be executed related to the menu item.
 *
 */
public class MenuItem implements Serializable {

    private static final long serialVersionUID = 5325314302838150794L;
    private final String name;
    private final I18NDescriptionType[] descriptions;
    /**
     * Starts empty, not null, so addHint and getHintsArray work without a prior set; setHintsArray
     * can still replace it with null.
     */
    private I18NHintType[] hints = new I18NHintType[0];
    private boolean enabled = true;
    private DisplayStyle displayStyle = DisplayStyle.TEXT;
    /**
     * Null until setAction is called, so getAction returns null for an item with no action.
     */
    private Action action;
    private boolean visible = true;
    
    public enum DisplayStyle {
        ICON, TEXT, ICONTEXT
    }
    
    public MenuItem(String name, I18NDescriptionType[] descriptions) {
        this.name = name;
        this.descriptions = descriptions;
    }
    
    public String getName() {
        return name;
    }

    public I18NDescriptionType[] getDescriptionsArray() {
        return descriptions;
    }
    
    public void addHint(I18NHintType hint) {
        // ArrayUtils.add returns a new array one element longer, so each call copies the existing
        // hints.
        hints = ArrayUtils.add(hints, hint);
    }
    
    public void setHintsArray(I18NHintType[] hints) {
        this.hints = hints;
    }

    public I18NHintType[] getHintsArray() {
        return hints;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setDisplayStyle(DisplayStyle displayStyle) {
        this.displayStyle = displayStyle;
    }
    
    public DisplayStyle getDisplayStyle() {
        return this.displayStyle;
    }
    
    public void setAction(Action action) {
        this.action = action;
    }
    
    public Action getAction() {
        return this.action;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public boolean isVisible() {
        return this.visible;
    }
}

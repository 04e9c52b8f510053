/*
 * Holds one custom menu action: a name, an action type and an implementation, all fixed at
 * construction. It also holds localized descriptions and hints, an icon and a URI, which callers
 * set afterwards. Descriptions and hints grow one element at a time, each add building a new
 * array, or are replaced whole through the array setters. Both arrays start null, so their getters
 * return null until something is added or set.
 */
package com.brivanex.oms.model.custommenuaction;

import com.metasolv.oms.orderModel.x2002.x06.x25.I18NDescriptionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.I18NHintType;

import java.io.Serializable;
import java.net.URI;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Contains the custom menu action. 
 *
 */
public class Action implements Serializable {

    private static final long serialVersionUID = 1555132791260456746L;
    private final String name;
    private final CustomMenuActionModel.ActionType type;
    private final Implementation impl;
    private I18NDescriptionType[] descriptions;
    private I18NHintType[] hints; 
    private String icon;
    private URI actionUri;
    
    public Action(String name, CustomMenuActionModel.ActionType type, Implementation implementation) {
        this.name = name;
        this.type = type;
        this.impl = implementation;
    }
    
    public String getName() {
        return name;
    }
    
    public CustomMenuActionModel.ActionType getType() {
        return type;
    }
    
    public void addDescription(I18NDescriptionType desc) {
        // ArrayUtils.add accepts a null array and returns a one-element array, so the first call
        // works even though descriptions starts unset.
        descriptions = ArrayUtils.add(descriptions, desc);
    }
    
    public void setDescriptionArray(I18NDescriptionType[] descriptions) {
        this.descriptions = descriptions;
    }
    
    public I18NDescriptionType[] getDescriptionArray() {
        return descriptions;
    }

    public void addHint(I18NHintType hint) {
        hints = ArrayUtils.add(hints, hint);
    }
    
    public void setHintArray(I18NHintType[] hints) {
        this.hints = hints;
    }
    
    public I18NHintType[] getHintArray() {
        return hints;
    }

    public void setIcon(String icon) {
        this.icon  = icon;
    }
    
    public String getIcon() {
        return icon;
    }
    
    public Implementation getImplementation() {
        return impl;
    }
    
    public void setActionUri(URI actionUri) {
        this.actionUri = actionUri;
    }
    
    public URI getActionUri() {
        return this.actionUri;
    }

}

/*
 * Holds a named menu with fixed localized descriptions and a growing array of MenuItem entries,
 * which callers add one by one and look up by name.
 */
package com.brivanex.oms.model.custommenuaction;

import com.metasolv.oms.orderModel.x2002.x06.x25.I18NDescriptionType;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Contains the menu name and the description. 
 * Also contains an array of MenuItems.
 *
 */
public class Menu implements Serializable {

    private static final long serialVersionUID = -2093504982695907667L;
    private final String name;
    private final I18NDescriptionType[] descriptions;
    /**
     * Starts as an empty array rather than null, so getMenuItemsArray and getMenuItem work before
     * any item is added.
     */
    private MenuItem[] menuItems = new MenuItem[0];

    public Menu(String name, I18NDescriptionType[] descriptions) {
        this.name = name;
        this.descriptions = descriptions;
    }

    public void addMenuItem(MenuItem menuItem) {
        menuItems = ArrayUtils.add(menuItems, menuItem);
    }
    
    public String getName() {
        return name;
    }

    public I18NDescriptionType[] getDescriptionsArray() {
        return descriptions;
    }
    
    public MenuItem[] getMenuItemsArray() {
        return menuItems;
    }

    /**
     * Returns the first item whose name matches, or null when none does; with duplicate names the
     * earlier added item wins.
     */
    public MenuItem getMenuItem(String name) {
        for (MenuItem menuItem : menuItems) {
            if (name.equals(menuItem.getName())) {
                return menuItem;
            }
        }
        return null;
    }
    
}

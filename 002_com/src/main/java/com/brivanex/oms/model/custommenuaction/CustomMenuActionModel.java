package com.brivanex.oms.model.custommenuaction;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The custom menu actions and the menus that offer them, as read from the menu action models of
 * the cartridges.
 *
 */
public class CustomMenuActionModel implements Serializable {

    private static final long serialVersionUID = 5318390467711823544L;

    /**
     * How an action is carried out: a script run in the order's context, a plain script, or a URI
     * to open.
     */
    public enum ActionType {
        ORDERCONTEXT,
        JAVASCRIPT,
        URI
    }

    /**
     * Starts empty, never null, so getAction can loop before anything is added.
     */
    private Action[] actions = new Action[0];
    private Menu[] menus = new Menu[0];

    public void addAction(Action action) {
        // Each add copies the array into a new one of length n+1; duplicates are not checked and
        // both are kept.
        actions = ArrayUtils.add(actions, action);
    }

    /**
     * Returns the first action whose name matches, or null if none does.
     */
    public Action getAction(String name) {
        for (Action action : actions) {
            // Called on the action's name, so a null argument matches nothing, and among duplicate
            // names the first added wins.
            if (action.getName().equals(name)) {
                return action;
            }
        }
        return null;
    }

    public void addMenu(Menu menu) {
        menus = ArrayUtils.add(menus, menu);
    }
}

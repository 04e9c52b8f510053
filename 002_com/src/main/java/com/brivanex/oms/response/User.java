/*
 * Holds a user name and a map of preferences. The no-argument constructor starts with an empty
 * HashMap, while the other constructor and setPreferences store the given map as-is.
 */
package com.brivanex.oms.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class User implements Serializable {

    private String userName = null;
    private Map preferences = null;

    public User() {
        // Gives getPreferenceEntries a map to read; the other paths can leave it null.
        preferences = new HashMap();

    }

    public User(String userName, HashMap preferences) {
        this.userName = userName;
        this.preferences = preferences;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPreferences(HashMap preferences) {
        this.preferences = preferences;
    }

    public Map getPreferencesMap() {
        return preferences;
    }

    /**
     * Returns the map's entry set, a view backed by the map, so changes to either show in the
     * other; a null map makes this throw NullPointerException.
     */
    public Set getPreferenceEntries() {
        return preferences.entrySet();
    }

}

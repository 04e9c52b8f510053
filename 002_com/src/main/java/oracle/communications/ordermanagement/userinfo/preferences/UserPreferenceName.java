package oracle.communications.ordermanagement.userinfo.preferences;

import java.io.Serializable;
import java.util.Locale;

/**
 * UserPreferenceName used for pref_table_id in UserPreferences
 * 
 * @see PreferenceName
  **/

public class UserPreferenceName implements Serializable {

    private static final long serialVersionUID = - 2303293451942085549L;

    /** Preference name **/
    private final String name;
    
    /** pref_id **/
    private long id = -1;
    
    /** type id **/
    private long table_id = -1;
    
    /** Preference user name **/
    private final String username;
    
    /** Default preference **/
    private boolean isDefault = false;
    
    /** key (concatenation of username, name and table id) **/
    private final String key;

    /**
     * Constructor
     * 
     * @param name preference name
     * @param id pref id
     * @param table_id table id
     * @param username user name
     * @param isDefault is default preference ?
     */
    public UserPreferenceName(final String name, 
                              final long id, 
                              final long table_id, 
                              final String username, 
                              final boolean isDefault) {
        // The id must be zero or more and the name non-null; the user name may be null and is
        // stored as an empty string.
        if(id < 0) {
            throw new IllegalArgumentException("ID cannot be < 0");
        } else {
            if(name == null) {
                throw new IllegalArgumentException("preference name cannot be null");
            } else {
                this.name = name != null ? name : "";
                this.id = id;
                this.table_id = table_id;
                this.username = username != null ? username : "";
                this.isDefault = isDefault;
                // Example: user "jsmith", name "mine", table 2 gives key "jsmith.mine.2". The id
                // and the default flag are not part of the key, so two preferences differing only
                // in id compare equal.
                this.key = this.username + "." + this.name + "." + this.table_id;
            }
        }
    }
    
    /**
     * get preference name
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * get preference id
     * @return id
     */
    public long getID() {
        return id;
    }
    
    /**
     * get preference table id
     * @return table id
     */
    public long getTableID() {
        return table_id;
    }
    
    /**
     * get user name
     * @return user name
     */
    public String getUserName() {
        return username;
    }

    /**
     * set if preference is default
     * @param isDefault
     */
    public void setIsDefault(final boolean isDefault) {
        // The default flag can change after construction without affecting equality or hashing.
        this.isDefault = isDefault;
    }
    
    /**
     * is preference default?
     * @return true if default, false otherwise
     */
    public boolean isDefault() {
        return isDefault;
    }

    /**
     * get value
     * @return preference name
     */
    public String getValue() {
        return name;
    }

    /**
     * get description
     * @return preference name
     */
    public String getDescription(final Locale locale) {
        // The locale is ignored; the description is always the raw name.
        return getName();
    }
    
    /**
     * get hash of preference
     * @return hash code
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }
    
    /**
     * is this the same preference?
     * keys must match
     * @return true, if others key equals this objects key, false otherwise
     */
    public boolean equals(final Object other) {
        
        boolean isEquals = false;
        
        if (other instanceof UserPreferenceName) {
            isEquals = key.equals(((UserPreferenceName) other).key);
        }
        
        return isEquals;
        
    }

}

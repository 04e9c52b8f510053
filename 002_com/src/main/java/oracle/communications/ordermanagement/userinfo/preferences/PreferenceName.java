/*
 * Wraps a UserPreferenceName so it can be offered as an HTMLOptionValue, and passes every getter
 * straight through to it. Equality and hashing also go to the wrapped object. Two wrappers are
 * therefore equal exactly when their wrapped names share the same user name, preference name and
 * table id.
 */
package oracle.communications.ordermanagement.userinfo.preferences;

import java.io.Serializable;
import java.util.Locale;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

public class PreferenceName implements HTMLOptionValue, Serializable {

    private static final long serialVersionUID = 3872641218770907718L;
    
    private final UserPreferenceName userPreferenceName;

    /**
     * A null argument is stored as is, and then every other method except equals throws
     * NullPointerException.
     */
    public PreferenceName(final UserPreferenceName userPreferenceName) {
        this.userPreferenceName = userPreferenceName;
    }

    public String getName() {
        return userPreferenceName.getName();
    }
    
    public long getID() {
        return userPreferenceName.getID();
    }
    
    public long getTableID() {
        return userPreferenceName.getTableID();
    }
    
    public String getUserName() {
        return userPreferenceName.getUserName();
    }
    
    public boolean isDefault() {
        return userPreferenceName.isDefault();
    }

    public String getValue() {
        return userPreferenceName.getValue();
    }

    public String getDescription(final Locale locale) {
        return userPreferenceName.getDescription(locale);
    }
    
    @Override
    public int hashCode() {
        // Uses the wrapped key hash, so it stays consistent with equals.
        return userPreferenceName.hashCode();
    }
    
    @Override
    public boolean equals(final Object other) {
        
        boolean isEquals = false;
        
        // A null or foreign object fails instanceof, so the result stays false.
        if (other instanceof PreferenceName) {
            
            isEquals =
                userPreferenceName.equals(
                    ((PreferenceName) other).userPreferenceName);
            
        }
        
        return isEquals;
        
    }

}

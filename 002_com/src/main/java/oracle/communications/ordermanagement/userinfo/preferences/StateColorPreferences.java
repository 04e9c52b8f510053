/*
 * Holds a foreground and background colour for each of six order-task states, and turns an integer
 * state code into the colour to draw. The twelve colour fields are public and mutable, and each
 * starts at the black-on-white defaults. The two getters share one rule: a code outside 1 to 6, or
 * a field left null or empty, gives the default colour. This means callers always get a non-null
 * colour string.
 */
package oracle.communications.ordermanagement.userinfo.preferences;

import java.io.Serializable;

public class StateColorPreferences implements Serializable {
    private static final long serialVersionUID = 2679384165768965216L;

    /**
     * These are the fallbacks returned for unknown codes and for blank fields.
     */
    public static final String DEFAULT_BG = "white";
    public static final String DEFAULT_FG = "black";

    /**
     * Public fields can be set directly to anything, including null. Because of this, the getters
     * check the value rather than trust it.
     */
    public String acceptColor_fg = DEFAULT_FG;
    public String acceptColor_bg = DEFAULT_BG;

    public String assigned_fg = DEFAULT_FG;
    public String assigned_bg = DEFAULT_BG;

    public String received_fg = DEFAULT_FG;
    public String received_bg = DEFAULT_BG;

    public String suspend_fg = DEFAULT_FG;
    public String suspend_bg = DEFAULT_BG;

    public String others_fg = DEFAULT_FG;
    public String others_bg = DEFAULT_BG;

    public String completed_fg = DEFAULT_FG;
    public String completed_bg = DEFAULT_BG;

    /**
     * Codes 1 to 6 pick a field. For example, getBackground(4) returns suspend_bg, and
     * getBackground(0) or getBackground(7) return "white".
     */
    public String getBackground(int state) {
        String colour = "";
        switch (state) {
        case 1: // accepted
            colour = acceptColor_bg;
            break;
        case 2: // assigned
            colour = assigned_bg;
            break;
        case 3: // received
            colour = received_bg;
            break;
        case 4: // suspended
            colour = suspend_bg;
            break;
        case 5: // others
            colour = others_bg;
            break;
        case 6: // completed
            colour = completed_bg;
            break;
        default:
            colour = DEFAULT_BG;
            break;
        }

        // Comparing "" first cannot throw on a null colour, and the null check then catches it.
        // For example, if others_bg is "", getBackground(5) returns "white".
        if ("".equals(colour) || colour == null)
            colour = DEFAULT_BG;

        return colour;
    }

    /**
     * Uses the same code-to-state mapping as getBackground, but reads the _fg fields and falls
     * back to "black".
     */
    public String getForeground(int state) {
        String colour = "";
        switch (state) {
        case 1: // accepted
            colour = acceptColor_fg;
            break;
        case 2: // assigned
            colour = assigned_fg;
            break;
        case 3: // received
            colour = received_fg;
            break;
        case 4: // suspended
            colour = suspend_fg;
            break;
        case 5: // others
            colour = others_fg;
            break;
        case 6: // completed
            colour = completed_fg;
            break;
        default:
            colour = DEFAULT_FG;
            break;
        }

        if ("".equals(colour) || colour == null)
            colour = DEFAULT_FG;

        return colour;
    }
    
    /**
     * Lists the states in a different order from their codes, so read each entry by its label.
     */
    public String toString() {
        return "StateColorPreferences: " +
               "accepted(f/b) " + acceptColor_fg + " " + acceptColor_bg + ", " +
               "asssigned (f/b) " + assigned_fg + " " + assigned_bg + ", " +
               "completed (f/b) " + completed_fg + " " + completed_bg + ", " +
               "others (f/b) " + others_fg + " " + others_bg + ", " +
               "received (f/b) " + received_fg + " " + received_bg + ", " +
               "suspended (f/b) " + suspend_fg + " " + suspend_bg;
    }

}

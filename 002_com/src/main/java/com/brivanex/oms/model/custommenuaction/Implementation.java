package com.brivanex.oms.model.custommenuaction;

import java.io.Serializable;

/**
 * The JavaScript implementation of a custom menu action: a script file reference and inline
 * script text, either of which may be null.
 */
public class Implementation implements Serializable {

    private static final long serialVersionUID = -4016433712946377861L;
    private final String href;
    private final String script;

    /**
     * Neither value is checked; both are final, so they stay as given for the life of the object.
     */
    public Implementation(String href, String script) {
        this.href = href;
        this.script = script;
    }
}

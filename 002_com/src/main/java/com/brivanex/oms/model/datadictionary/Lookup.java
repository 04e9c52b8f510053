/*
 * Immutable pair of a code and a description, used as an option value: the code is the value, and
 * the description is returned whatever the locale.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.Serializable;
import java.util.Locale;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

public class Lookup implements HTMLOptionValue, Serializable {

    private static final long serialVersionUID = -2400544894746331191L;
    private final String code;
    private final String description;

    /**
     * Neither argument is checked, so a null code or description is kept as given.
     */
    public Lookup(String code, String desc) {
        this.code = code;
        this.description = desc;
    }

    public String getCode() {
        return code;
    }

    public String description() {
        return description;
    }

    // from HTMLOptionValue interface.
    public String getValue() {
        // The option value is the code, not the description.
        return getCode();
    }

    // from HTMLOptionValue interface.
    public String getDescription(Locale locale) {
        // for now locale is ignored.
        return description;
    }
}

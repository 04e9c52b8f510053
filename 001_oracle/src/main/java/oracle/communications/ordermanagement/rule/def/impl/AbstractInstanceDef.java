package oracle.communications.ordermanagement.rule.def.impl;

import oracle.communications.ordermanagement.rule.def.InstanceDef;

/**
 * <pre>
 *    Base of the instance definitions of an XML rule. Each definition is kept for one
 *    language, set when the container creates it.
 * </pre>
 */
public abstract class AbstractInstanceDef implements InstanceDef {

    /**
     * Null until setLanguage is called.
     */
    private String language = null;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

}

package oracle.communications.ordermanagement.rule.def.impl;

import oracle.communications.ordermanagement.rule.def.XMLRuleDef;

/**
 * <pre>
 *    XML rule definition with its instance definitions and the flags every rule has:
 *    enabled (true until disabled), final and override (both false until set).
 * </pre>
 */
public class AbstractXMLRuleDef extends BaseXMLRuleDefInstanceContainer implements XMLRuleDef {

    /**
     * A new rule is enabled; only setEnabled(false) turns it off.
     */
    private boolean enabled = true;

    private boolean isFinal = false;

    private boolean override = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isFinal() {
        return isFinal;
    }

    /**
     * The field is named isFinal because final is a keyword.
     */
    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    /**
     * @return true when this rule replaces the rules of the same kind inherited from elsewhere
     */
    public boolean override() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

}

/*
 * Holds the settings of one complex-type element: whether it is significant, whether it is
 * editable, its default value and its view rules. Instances come only from the static factory,
 * starting as significant, editable, with no default value and no view rules. View rules are keyed
 * by the rule object's class name, so each rule class has at most one entry.
 */
package oracle.communications.ordermanagement.datadictionary;

import com.metasolv.oms.orderModel.x2002.x06.x25.ViewRuleType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.util.ObjectHolder;

public final class ComplexTypeElementAttribute {
	
    private boolean significant;
    private boolean editable;
    private String defaultValue;
    /**
     * Key is the rule's class name from getViewRuleTypeName, or whatever keys a caller passes to
     * addViewRules.
     */
    private final transient Map<String, ViewRuleType> viewRules;

    private ComplexTypeElementAttribute() {
    	
        this.significant = true;
        this.editable = true;
        this.defaultValue = null;
        this.viewRules = new HashMap<String, ViewRuleType>();
    }

    public boolean isSignificant() {
    	
        return this.significant;
    }

    /**
     * @param significant the significant to set
     */
    public void setSignificant(final boolean significant) {
    	
        this.significant = significant;
    }

    /**
     * @return the editable
     */
    public boolean isEditable() {
    	
        return this.editable;
    }

    /**
     * @param editable the editable to set
     */
    public void setEditable(final boolean editable) {
    	
        this.editable = editable;
    }

    /**
     * @return the defaultValue
     */
    public String getDefaultValue() {
    	
        return this.defaultValue;
    }

    /**
     * @param defaultValue the defaultValue to set
     */
    public void setDefaultValue(final String defaultValue) {
    	
        this.defaultValue = defaultValue;
    }

    /**
     * Returns a read-only view; with no rules it is an empty list, otherwise it wraps the live
     * values, so rules added later show through.
     */
    public Collection<ViewRuleType> getViewRules() {
    	
        final Collection<ViewRuleType> emptyCol = Collections.emptyList();
        ObjectHolder<Collection<ViewRuleType>> viewRules = new ObjectHolder<Collection<ViewRuleType>>(emptyCol);
        
        if (!this.viewRules.isEmpty()) {
        	
            viewRules.setObject(this.viewRules.values());
        }
        
        return Collections.unmodifiableCollection(viewRules.getObject());
    }

    public void addOrReplaceViewRule(final ViewRuleType viewRuleType) {
    	
        // A second rule of the same class replaces the first; a null rule is stored under the key
        // "".
        this.viewRules.put(getViewRuleTypeName(viewRuleType), viewRuleType);
    }

    /**
     * Add a collection of view rules to this type. If there already exist view rules, the new rules will <b>add</b> or <b>replace</b> the current rules.
     */
    public void addViewRules(final Map<String, ViewRuleType> viewRules){
    	
        if (viewRules != null){
        	
            // Keys are taken as given and not recomputed from class names, so they can differ from
            // those used by addOrReplaceViewRule; a null map is ignored.
            this.viewRules.putAll(viewRules);
        }
    }

    public static String getViewRuleTypeName(final ViewRuleType viewRule){
    	
        // Gives the runtime class name, so subclasses of a rule type get their own keys.
        return viewRule == null ? "" : viewRule.getClass().getName();
    }
    
    public static ComplexTypeElementAttribute createComplexTypeElementAttribute(){
    	
    	return new ComplexTypeElementAttribute();    	
    }    
}

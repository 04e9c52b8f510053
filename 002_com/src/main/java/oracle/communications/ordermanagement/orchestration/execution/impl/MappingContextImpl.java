/*
 * Holds one mapping between a source and a target order item. It keeps the relationship name, the
 * mapping rule's qualified name, the rule's descriptions by language, and a growing set of
 * attribute-level mapping contexts. The constructor validates its arguments and copies names and
 * descriptions from the rule. Attribute contexts are added later, one by one. Equality and hashing
 * use the items, both names and the attribute contexts but not the descriptions, and accept any
 * MappingContext implementation.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.metasolv.oms.orderModel.x2002.x06.x25.I18NDescriptionType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.execution.AttributeMappingContext;
import oracle.communications.ordermanagement.orchestration.execution.MappingContext;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Provides a detailed holder of bidirectional mapping information between two
 * order items.
 * 
 */
public class MappingContextImpl
    implements MappingContext {

    private static final long serialVersionUID = 8839959440583663799L;

    private final OrderItem source;
    private final TransformedOrderItem target;
    private final QName relationshipName;
    private final QName mappingRuleName;
    /**
     * Keyed by language. A description whose language is null is stored under the null key and
     * serves as the fallback.
     */
    private final Map<String,String> mappingRuleDescriptions;
    /**
     * Stays null until the first non-null context is added; readers see an empty set until then.
     */
    private Set<AttributeMappingContext> attributeMappingContexts;
    
    /**
     * Initializes a new holder of bidirectional mapping information.
     * 
     * @param source the source order item
     * @param target the target order item
     * @param relationshipName the name of the mapping relationship
     * @param mappingRule the mapping rule defining the transformation
     *            relationship
     * @throws NullPointerException if any parameter is <code>null</code>
     */
    public MappingContextImpl(OrderItem source, TransformedOrderItem target, QName relationshipName, MappingRuleType mappingRule) {
        // Validate.notNull throws a NullPointerException with the given message, so a null
        // argument fails before any field is set.
        Validate.notNull(source, "Source order item is null.");
        Validate.notNull(target, "Target order item is null.");
        Validate.notNull(relationshipName, "Mapping relationship name is null.");
        Validate.notNull(mappingRule, "Mapping rule name is null.");
        this.source = source;
        this.target = target;
        this.relationshipName = relationshipName;
        // Only the rule's namespace and name are kept, as a QName, not the rule object itself.
        this.mappingRuleName = new QName(mappingRule.getNamespace(), mappingRule.getName());
        I18NDescriptionType[] descriptions = mappingRule.getDescriptionArray();
        this.mappingRuleDescriptions = new HashMap<String, String>(descriptions.length);
        // If two descriptions share a language, the later one in the array wins.
        for (I18NDescriptionType description : descriptions){
            this.mappingRuleDescriptions.put(description.getLang(), description.getStringValue());
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public OrderItem getSource() {
        return this.source;
    }
    
    /** {@inheritDoc} */
    @Override
    public TransformedOrderItem getTarget() {
        return this.target;
    }
    
    /** {@inheritDoc} */
    @Override
    public QName getRelationshipName(){
        return this.relationshipName;
    }
    
    /** {@inheritDoc} */
    @Override
    public QName getMappingRuleName(){
        return this.mappingRuleName;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getMappingRuleDescription(String lang){
        // Example: with entries for "en" and null, asking for "fr" returns the null-language entry
        // and "en" returns its own. With no null entry either, the result is null.
        String description = this.mappingRuleDescriptions.get(lang);
        if (description == null){
            description = this.mappingRuleDescriptions.get(null);
        }
        return description;
    }

    /**
     * Null contexts are ignored, and a context equal to one already held is not added twice.
     */
    public void addAttributeMappingContext(AttributeMappingContext attrContext){
        if (attrContext != null){
            if (this.attributeMappingContexts == null){
                this.attributeMappingContexts = new HashSet<AttributeMappingContext>();
            }
            this.attributeMappingContexts.add(attrContext);
        }
    }
    
    @Override
    public Set<AttributeMappingContext> getAttributeMappingContexts(){
        if (this.attributeMappingContexts != null){
            // The view is read-only but live, so contexts added later show through it.
            return Collections.unmodifiableSet(this.attributeMappingContexts);
        }else{
            return Collections.emptySet();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (o == this){
            return true;
        }
        if (! (o instanceof MappingContext)){
            return false;
        }
        MappingContext other = (MappingContext) o;
        // Attribute contexts are compared through the getter, so an object with none added equals
        // one whose set is empty.
        return new EqualsBuilder()
            .append(this.source, other.getSource())
            .append(this.target, other.getTarget())
            .append(this.mappingRuleName, other.getMappingRuleName())
            .append(this.relationshipName, other.getRelationshipName())
            .append(this.getAttributeMappingContexts(),other.getAttributeMappingContexts())
            .isEquals();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so the hash changes as attribute contexts are added.
        return new HashCodeBuilder()
            .append(this.source)
            .append(this.target)
            .append(this.mappingRuleName)
            .append(this.relationshipName)
            .append(this.getAttributeMappingContexts())
            .toHashCode();
    }
}

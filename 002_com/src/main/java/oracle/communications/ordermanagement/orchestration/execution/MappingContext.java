package oracle.communications.ordermanagement.orchestration.execution;

import java.io.Serializable;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Ties one source order item to one transformed target under a named relationship and mapping
 * rule; Serializable so it can be stored or sent with the plan.
 */
public interface MappingContext extends Serializable {
    /**
     * Returns the Order Item used as the source of the Mapping.
     * @return the Order Item used as the source of the Mapping.  
     */
   public OrderItem getSource();
   
   /**
    * Returns the Order Item used as the target of the Mapping.
    * @return the Order Item used as the target of the Mapping. 
    */
   public TransformedOrderItem getTarget();
   
   /**
    * Returns the relationship between the source and target order items
    * @return the relationship between the source and target order items
    */
   public QName getRelationshipName();
   
   /**
    * Returns the mapping rule QName current to the context
    * @return the QName of the mapping rule
    */
   public QName getMappingRuleName();
   
   /**
    * Returns the mapping rule description for the current locale
    * @param locale the locale used for the localized description 
    * @return the mapping rule description for the current locale
    */
   public String getMappingRuleDescription(String locale);

   /**
    * Returns the set of attribute mapping contexts
    * @return the set of attribute mapping contexts
    */
   public Set<AttributeMappingContext> getAttributeMappingContexts();
}

package oracle.communications.ordermanagement.orchestration.transformation.rule;

import oracle.communications.ordermanagement.orchestration.transformation.RelationshipTypeRef;

/**
 * A reference to a {@link MappingRule}. This interface provides limited access
 * to data on the mapping rule for use by the code mapping relationships.
 * Use the {@link TransformationContext#getMappingRule(String,String)} method
 * to get a reference to a mapping rule.
 */
public interface MappingRuleRef {

    /**
     * Get the name of this mapping rule, as returned by {@link #getName()} of
     * the wrapped mapping rule.
     *
     * @return The name of this mapping rule.
     */
    String getName();
    
    /**
     * Get the relationship type of this mapping rule, as a limited RelationshipTypeRef rather than
     * the full relationship type.
     */
    RelationshipTypeRef getRelationshipType();

}

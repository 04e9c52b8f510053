package oracle.communications.ordermanagement.orchestration.transformation;

/**
 * A reference to a {@link RelationshipType}. This interface provides limited
 * access to data on the relationship type for use by the code accessing an
 * {@link RelationshipTypeRef}. Use a {@link TransformationContext} to access
 * {@link RelationshipTypeRef} reference for an order item relationship
 * definition.
 */
public interface RelationshipTypeRef {

    /**
     * Get the name of this relationship type, as returned by {@link #getName()}
     * of the wrapped relationship type.
     *
     * @return The name of this relationship type.
     */
    String getName();

}

package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.oracle.xmlns.communications.ordermanagement.model.SimpleElementType;

/**
 * Encapsulates metadata used by the model to represent an attribute.
 *
 * <p>An attribute is either a simple element or a group of a complex data type, optionally associated
 * with an order item parameter definition.</p>
 *
 * <p>This interface provides methods that are used by the transformation subsystem to check attribute
 * values, including the number of occurrences of an attribute value.</p>
 *
 */
public interface AttributeMetadata {

    /**
     * Checks if the attribute associated with this metadata is required.
     *
     * @return true if the attribute associated with this metadata is required and false otherwise
     */
    public boolean isRequired();

    /**
     * If the attribute associated with this metadata is multivalue this method should return true.
     *
     * <p>This method derives intention from maxOccurs attribute associated with the attribute definition</p>
     *
     * @return True if the attribute supports multiple values, false otherwise
     */
    public boolean supportsMultivalue();

    /**
     * Return <code>true</code> if this attribute is defined within a multivalue context.
     *
     * <p>An attribute defined in a group that supports multiple occurrences, or nested in such a group,
     * is said to have a "multivalue parent".</p>
     *
     * @return True if an ancestor group of the attribute supports multiple occurrences
     */
    public boolean supportsMultivalueParent();

    /**
     * Returns <code>true</code> if an attribute has a default value defined in its metadata.
     *
     * @return true if an attribute has a default value, false otherwise
     */
    public boolean hasDefaultValue();

    /**
     * Returns <code>true</code> if an attribute has a unit of measure defined in its metadata.
     *
     * @return true if an attribute has an associated unit of measure.
     */
    public boolean hasUnitOfMeasure();

    /**
     * Returns <code>true</code> if an attribute is marked for forward propagation in its metadata.
     *
     * @return true if an attribute is marked for forward propagation.
     */
    public boolean supportsForwardPropagation();

    /**
     * Returns <code>true</code> if an attribute is marked for reverse propagation in its metadata.
     *
     * @return true if an attribute is marked for reverse propagation.
     */
    public boolean supportsReversePropagation();

    /**
     * Returns the default value associated with an attribute or null if non defined.
     *
     * @return The default value associated with an attribute or null if non defined
     */
    public String getDefaultValue();

    /**
     * Returns the unit of measure associated with an attribute or null if non defined.
     *
     * @return The unit of measure associated with an attribute or null if non defined
     */
    public String getUnitOfMeasure();

    /**
     * Returns the minimum number of occurrences associated with an attribute.
     *
     * @return The minimum number of occurrences associated with an attribute.
     */
    public long getMinOccurs();

    /**
     * Returns the maximum number of occurrences associated with an attribute.
     *
     * @return The maximum number of occurrences associated with an attribute.
     */
    public long getMaxOccurs();

    /**
     * Returns if the attribute is a group.
     *
     * @return true if the attribute is a group, false otherwise.
     */
    public boolean isGroup();

    /**
     * Returns the simple data type of the attribute.
     *
     * @return The simple data type of the attribute or null if it is not a simple element.
     */
    public SimpleElementType getDataType();
}

package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.oracle.xmlns.communications.ordermanagement.model.GroupType;
import com.oracle.xmlns.communications.ordermanagement.model.SimpleElementType;

/**
 * Implementation of {@link AttributeMetadata} to represent groups of a complex data type.
 *
 */
public class GroupMetadataImpl implements AttributeMetadata {
    private final long minOccurs;
    private final long maxOccurs;
    private final boolean multivalueParent;
    private final GroupType groupType;
    private OrderTransformationModel.MultiInstanceDefinition multiInstanceDefinition;

    /**
     * Creates a metadata whose object type is based on a group definition.
     *
     * @param dataType The group the representation is based on
     * @param parent If the group is defined inside another group this will hold the metadata of
     * the enclosing group
     */
    public GroupMetadataImpl(GroupType dataType, AttributeMetadata parent) {
        // Set when the enclosing group is multivalue or has a multivalue ancestor, so the flag
        // carries down every nesting level.
        multivalueParent = parent != null && (parent.supportsMultivalueParent() || parent.supportsMultivalue());

        // Occurrence bounds are copied once at construction; later changes to the group type are
        // not seen.
        this.minOccurs = dataType.getMinOccurs();
        this.maxOccurs = dataType.getMaxOccurs();
        this.groupType = dataType;
    }

    @Override
    public boolean isRequired() {
        // Unlike simple attributes, a group is required only through its schema minOccurs being
        // above 0.
        return this.getMinOccurs() > 0;
    }

    @Override
    public boolean supportsMultivalue() {
        // Multivalue means maxOccurs above 1; for example, maxOccurs 1 gives false.
        return this.getMaxOccurs() > 1;
    }

    @Override
    public boolean supportsMultivalueParent() {
        return this.multivalueParent;
    }

    @Override
    public boolean hasDefaultValue() {
        return false;
    }

    @Override
    public boolean hasUnitOfMeasure() {
        return false;
    }

    @Override
    public boolean supportsForwardPropagation() {
        return false;
    }

    @Override
    public boolean supportsReversePropagation() {
        return false;
    }

    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public String getUnitOfMeasure() {
        return null;
    }

    @Override
    public long getMinOccurs() {
        return this.minOccurs;
    }

    @Override
    public long getMaxOccurs() {
        return this.maxOccurs;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public SimpleElementType getDataType() {
        return null;
    }

    /**
     * Returns the group type associated to this metadata.
     *
     * @return The group type associated to this metadata
     */
    public GroupType getGroupType() {
        return this.groupType;
    }

    /**
     * Returns the multi instance definition associated with this
     * metadata or null if none has been set.
     *
     * @return The multi instance definition associated with this metadata
     */
    public OrderTransformationModel.MultiInstanceDefinition getMultiInstanceDefinition() {
        return this.multiInstanceDefinition;
    }

    /**
     * Sets the multi instance definition associated with this metadata.
     * @param multiInstanceDefinition The multi instance definition associated with this metadata
     */
    public void setMultiInstanceDefinition(OrderTransformationModel.MultiInstanceDefinition multiInstanceDefinition) {
        this.multiInstanceDefinition = multiInstanceDefinition;
    }
}

package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.oracle.xmlns.communications.ordermanagement.model.ParameterType;
import com.oracle.xmlns.communications.ordermanagement.model.SimpleElementType;

/**
 * Implementation of {@link oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata} that represents the metadata of a simple attribute,
 * optionally defined in an order item parameter specification.
 *
 */
public class AttributeMetadataImpl implements AttributeMetadata {
    private final ParameterType param;

    private final SimpleElementType el;

    private final boolean canHaveMultiValueParent;

    /**
     * Creates a metadata whose object type is based on an order item parameter definition.
     *
     * @param parameterSpec The order item parameter specification the logical entity is based on
     * @param dataType The data type the representation is based on
     * @param parentGroup If parameterSpec is defined inside a group, will hold the group metadata associated
     * with parameterSpec element
     */
    public AttributeMetadataImpl(ParameterType parameterSpec, SimpleElementType dataType, AttributeMetadata parentGroup) {
        this.param = parameterSpec;
        this.el = dataType;
        // The parent flag is computed once at construction: true if the enclosing group is
        // multivalue or itself has a multivalue ancestor.
        this.canHaveMultiValueParent = parentGroup != null && (parentGroup.supportsMultivalue() || parentGroup.supportsMultivalueParent());
    }

    /**
     * Creates a metadata whose object type is based on a simple element of a complex data type.
     *
     * @param dataType The data type the representation is based on
     * @param parentGroup If dataType is defined inside a group this will hold the group metadata associated
     * with dataType element
     */
    public AttributeMetadataImpl(SimpleElementType dataType, AttributeMetadata parentGroup) {
        // Without a parameter spec, isRequired, propagation and unit-of-measure checks are all
        // false and the default value is null.
        this.param = null;
        this.el = dataType;
        this.canHaveMultiValueParent = parentGroup != null && (parentGroup.supportsMultivalue() || parentGroup.supportsMultivalueParent());
    }

    @Override
    public boolean isRequired() {
        // Required only when the parameter explicitly sets required to true; an unset flag means
        // not required.
        return param != null && param.isSetRequired() && param.getRequired();
    }

    @Override
    public boolean supportsMultivalue() {
        // A missing element reports maxOccurs 1, so it is never multivalue.
        return getMaxOccurs() > 1;
    }

    @Override
    public boolean supportsMultivalueParent() {
        return this.canHaveMultiValueParent;
    }

    @Override
    public boolean hasDefaultValue() {
        return getDefaultValue() != null;
    }

    @Override
    public boolean hasUnitOfMeasure() {
        return param != null && param.isSetUnitOfMeasure();
    }

    @Override
    public boolean supportsForwardPropagation() {
        return param != null && param.isSetSupportsForwardPropagation() && param.getSupportsForwardPropagation();
    }

    @Override
    public boolean supportsReversePropagation() {
        return param != null && param.isSetSupportsReversePropagation() && param.getSupportsReversePropagation();
    }

    @Override
    public String getDefaultValue() {
        return param != null && param.getDefaultValue() != null ? param.getDefaultValue().getStringValue() : null;
    }

    @Override
    public String getUnitOfMeasure() {
        return param == null ? null : param.getUnitOfMeasure();
    }

    @Override
    public long getMinOccurs() {
        long result = 0;

        if (el != null) {
            // A parameter marked required raises a schema minOccurs of 0 to 1; a schema minOccurs
            // above 0 is kept as is.
            result = el.getMinOccurs();
        }

        if (result == 0 && isRequired()) {
            result = 1;
        }

        return result;
    }

    @Override
    public long getMaxOccurs() {
        return el == null ? 1 : el.getMaxOccurs();
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public SimpleElementType getDataType() {
        return this.el;
    }
}

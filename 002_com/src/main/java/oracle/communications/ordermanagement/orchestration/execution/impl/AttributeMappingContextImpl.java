/*
 * Holds one attribute mapping. The source path, target path and mapping rule item name are
 * required and fixed at construction, while an instance key path and value may be set afterwards.
 * The context counts as multi-instance only when both keys are non-null, and that flag decides
 * whether the keys take part in equals and hashCode.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import oracle.communications.ordermanagement.orchestration.execution.AttributeMappingContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Implementation of the AttributeMappingContext interface. Used to hold information about attribute mappings
 */
public class AttributeMappingContextImpl implements AttributeMappingContext {

    private static final long serialVersionUID = -1189694433624755986L;

    private final String sourceAttributePath;
    private final String targetAttributePath;
    private final String mappingRuleItemName;
    /**
     * Set both instance keys before the object is used as a key in a hash-based collection. Once
     * both are non-null, hashCode includes them, so setting them later changes the hash.
     */
    private String instanceKeyPath;
    private String instanceKeyValue;

    /**
     * @param sourceAttributePath- source attribute path
     * @param targetAttributePath- target attribute path
     * @param mappingRuleItemName- Name of mapping rule item
     */
    public AttributeMappingContextImpl(final String sourceAttributePath, final String targetAttributePath, final String mappingRuleItemName) {
        // isBlank rejects null, empty and whitespace-only values. For example, "  " throws with a
        // message quoting the rejected value. The same check applies to each of the three required
        // arguments, in order.
        if (StringUtils.isBlank(sourceAttributePath)) {
            throw new IllegalArgumentException("Source attribute path '" + sourceAttributePath + "' is not valid.");
        }

        this.sourceAttributePath = sourceAttributePath;

        if (StringUtils.isBlank(targetAttributePath)) {
            throw new IllegalArgumentException("Target attribute path '" + targetAttributePath + "' is not valid.");
        }

        this.targetAttributePath = targetAttributePath;

        if (StringUtils.isBlank(mappingRuleItemName)) {
            throw new IllegalArgumentException("Mapping rule item name '" + mappingRuleItemName + "' is not valid.");
        }
        this.mappingRuleItemName = mappingRuleItemName;
    }

    @Override
    public String getSourceAttributePath() {
        return sourceAttributePath;
    }

    @Override
    public String getTargetAttributePath() {
        return targetAttributePath;
    }

    @Override
    public String getMappingRuleItemName() {
        return mappingRuleItemName;
    }

    /**
     * Set Instance Key Path
     *
     * @param instanceKeyPath- instance key path
     */
    public void setInstanceKeyPath(final String instanceKeyPath) {
        this.instanceKeyPath = instanceKeyPath;
    }

    @Override
    public String getInstanceKeyPath() {
        return instanceKeyPath;
    }

    /**
     * Set Instance Key Value
     *
     * @param instanceKeyValue- instance key value
     */
    public void setInstanceKeyValue(final String instanceKeyValue) {
        this.instanceKeyValue = instanceKeyValue;
    }

    @Override
    public String getInstanceKeyValue() {
        return instanceKeyValue;
    }

    @Override
    public boolean isMultiInstance() {
        // Both keys are required. For example, a path with a null value leaves the context
        // single-instance, so its keys are ignored by equals and hashCode.
        return instanceKeyPath != null && instanceKeyValue != null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Any AttributeMappingContext implementation can compare equal, since the other side is
        // read only through interface getters.
        if (!(o instanceof AttributeMappingContext)) {
            return false;
        }

        final AttributeMappingContext other = (AttributeMappingContext) o;
        // The mapping rule item name and both attribute paths must always match, whatever the
        // instance keys hold.
        final EqualsBuilder equalsBuilder = new EqualsBuilder().append(mappingRuleItemName, other.getMappingRuleItemName()).append(sourceAttributePath, other.getSourceAttributePath())
                .append(targetAttributePath, other.getTargetAttributePath());
        // Instance keys join the comparison when either side is multi-instance, so a plain context
        // never equals a keyed one.
        if (isMultiInstance() || other.isMultiInstance()) {
            equalsBuilder.append(instanceKeyPath, other.getInstanceKeyPath()).append(instanceKeyValue, other.getInstanceKeyValue());
        }
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(mappingRuleItemName).append(sourceAttributePath).append(targetAttributePath);
        // The keys enter the hash only when this object is multi-instance. This stays consistent
        // with equals: two equal objects with non-null keys are both multi-instance and hash the
        // same keys, and a plain context never equals a keyed one.
        if (isMultiInstance()) {
            hashCodeBuilder.append(instanceKeyPath).append(instanceKeyValue);
        }
        return hashCodeBuilder.toHashCode();
    }

}

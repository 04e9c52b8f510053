/*
 * Immutable record of one attribute-level mapping: source and target attribute paths, the rule
 * item, an optional instance key path and value for multi-instance mapping, and flags for forward
 * and reverse data propagation. The five-argument constructor builds a single-instance breadcrumb
 * by passing null for both key fields.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

/**
 * This class represents a breadcrumb about a mapping operation.
 */
public class AttributeBreadcrumbImpl implements AttributeBreadcrumb {

  private final String sourceAttribute;

  private final String targetAttribute;

  private final String mappingRuleItem;

  /**
   * Path of the instance key attribute, exposed through getInstanceKeyPath.
   */
  private final String instanceKeyAttribute;

  /**
   * Null for single-instance mappings; this field alone decides isMultiInstance.
   */
  private final String instanceKeyValue;

  private final boolean supportsForwardPropagation;

  private final boolean supportsReversePropagation;

  public AttributeBreadcrumbImpl(final String sourceAttribute, final String targetAttribute,
      final String mappingRuleItem, final String instanceKeyAttribute,
      final String instanceKeyValue, final boolean supportsForwardPropagation,
      final boolean supportsReversePropagation) {
    this.sourceAttribute = sourceAttribute;
    this.targetAttribute = targetAttribute;
    this.mappingRuleItem = mappingRuleItem;
    this.instanceKeyAttribute = instanceKeyAttribute;
    this.instanceKeyValue = instanceKeyValue;
    this.supportsForwardPropagation = supportsForwardPropagation;
    this.supportsReversePropagation = supportsReversePropagation;
  }

  /**
   * Delegates with null key path and value, so the result always reports isMultiInstance false.
   */
  public AttributeBreadcrumbImpl(final String sourceAttribute, final String targetAttribute,
      final String mappingRuleItem, final boolean supportsForwardPropagation,
      final boolean supportsReversePropagation) {
    this(sourceAttribute, targetAttribute, mappingRuleItem, null, null, supportsForwardPropagation,
        supportsReversePropagation);
  }

  @Override
  public String getSourceAttribute() {
    return sourceAttribute;
  }

  @Override
  public String getTargetAttribute() {
    return targetAttribute;
  }

  @Override
  public String getMappingRuleItem() {
    return mappingRuleItem;
  }

  @Override
  public String getInstanceKeyValue() {
    return instanceKeyValue;
  }

  @Override
  public String getInstanceKeyPath() {
    return instanceKeyAttribute;
  }

  @Override
  public boolean isMultiInstance() {
    // Only the key value is checked, so a breadcrumb with a key path but a null key value still
    // counts as single-instance.
    return getInstanceKeyValue() != null;
  }

  @Override
  public boolean isUsedForForwardPropagation() {
    return supportsForwardPropagation;
  }

  @Override
  public boolean isUsedForReversePropagation() {
    return supportsReversePropagation;
  }

  /**
   * Flags are appended only when true and the key pair only for multi-instance breadcrumbs, e.g.
   * "[source=a, target=b, item=r, forward=true]".
   */
  @Override
  public String toString() {
    StringBuilder builder =
        new StringBuilder("[source=").append(sourceAttribute).append(", target=")
            .append(targetAttribute).append(", item=").append(mappingRuleItem);

    if (supportsForwardPropagation) {
      builder.append(", forward=").append(supportsForwardPropagation);
    }

    if (supportsReversePropagation) {
      builder.append(", reverse=").append(supportsReversePropagation);
    }

    if (isMultiInstance()) {
      builder.append(", keyAttribute=").append(instanceKeyAttribute).append(", keyValue=")
          .append(instanceKeyValue);
    }
    return builder.append("]").toString();
  }

}

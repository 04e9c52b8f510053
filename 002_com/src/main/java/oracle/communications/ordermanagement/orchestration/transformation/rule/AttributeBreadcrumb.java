package oracle.communications.ordermanagement.orchestration.transformation.rule;

/**
 * This interface defines the access to one breadcrumb representing one attribute mapping.
 *
 */
public interface AttributeBreadcrumb {

  /**
   * Path of the attribute on the source order item that the value came from.
   */
  String getSourceAttribute();

  String getTargetAttribute();

  String getMappingRuleItem();

  /**
   * This method returns the instance key value if this breadcrumb represents mappings from one
   * instance in a multi instance mapping.
   */
  String getInstanceKeyValue();

  /**
   * This method returns the path of the instance key attribute.
   * 
   * @return The path of the attribute that serves as the instance key if this mapping is a multi
   *         instance mapping, <code>null</code> otherwise.
   */
  String getInstanceKeyPath();

  /**
   * True only when an instance key value is present; a key path alone is not enough.
   */
  boolean isMultiInstance();

  /**
   * This method returns whether this breadcrumb is used for forward data propagation in a child
   * order.
   */
  boolean isUsedForForwardPropagation();

  /**
   * This method returns whether this breadcrumb is used for reverse data propagation in a child
   * order.
   */
  boolean isUsedForReversePropagation();
}

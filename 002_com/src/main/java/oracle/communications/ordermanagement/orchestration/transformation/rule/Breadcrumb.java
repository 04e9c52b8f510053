package oracle.communications.ordermanagement.orchestration.transformation.rule;

import java.util.List;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;

/**
 * This interface represents one breadcrumb for a mapping change to an order item that is a result
 * of a specific mapping rule application on the source order item.
 */
public interface Breadcrumb {

  /**
   * The source order item whose mapping rule produced this change.
   */
  OrderItem getSource();

  /**
   * This method returns the universal name of the mapping rule that caused the mapping change
   *
   * @return a non null value
   */
  String getMappingRule();

  /**
   * The list can be empty but is never null in the shown implementation.
   */
  List<AttributeBreadcrumb> getAttributeMapping();
}

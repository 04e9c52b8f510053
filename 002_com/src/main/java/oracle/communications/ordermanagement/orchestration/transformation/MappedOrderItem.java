package oracle.communications.ordermanagement.orchestration.transformation;

import java.util.List;

import oracle.communications.ordermanagement.orchestration.transformation.rule.Breadcrumb;

/**
 * An order item on which an entity hierarchy has been mapped. Applications need not deal directly with these except in the implementation
 * of special mapping rule item types (i.e. of "Custom" kind).
 *
 */
public interface MappedOrderItem extends OrderItem {

  /**
   * Obtain the ordered list of breadcrumbs: name and order item type pairs that uniquely identify each Order Item used to map to a
   * particular entity (i.e. to provide values for the entity's properties).
   * <p>
   * An entity instance may be mapped by any number of Order Items. A mapping rule may use scope specifications (i.e. relative references)
   * to select Order Items in any entity hierarchies that are in scope for the current query. However it may not use an XQuery
   * selector to match multiple Order Items to a single entity instance.
   * <p>
   * The list is in the order of the array of relative references in the mapping rule that resulted in this Order Item being matched
   * to the entity instance. In turn that array follows the order of the hierarchy definitions of the model.
   *
   * @return the list as described above, never null
   */
  public List<Breadcrumb> getBreadCrumbs();
}

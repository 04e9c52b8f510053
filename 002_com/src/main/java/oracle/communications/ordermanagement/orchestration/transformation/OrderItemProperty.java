package oracle.communications.ordermanagement.orchestration.transformation;

import org.w3c.dom.Element;

/**
 * A property set on an order item. That is, the order item specification, possibly scoped, that specifies a property and either
 * has a value configured for it or implicitly a dynamic property definition, for which a value is defined on the order item or
 * one of its parents.
 *
 */
public interface OrderItemProperty {

  /**
   * Obtain the name of the property in the Order Item Specification.
   *
   * @return the name as described above
   */
  public String getName();


  /**
   * Obtain property value for the order item.
   * <p>
   * First the order item's own properties are checked. Comparisons are case-insenstive. If not found there, up the scope of the Order
   * Item Specification is considered. Null property name, property dynamic name or property value are ignored.
   *
   * @return property value, null if no property is defined or the property has a null value
   */
  public String getValue();


  /**
   * Obtain property value for the order item or one of its parents specifying a dynamic property name.
   * <p>
   * First the order item's own properties are checked. Comparisons are case-insenstive. If not found there, up the scope of the Order
   * Item Specification is considered. In either case, both name and dynamic name are checked for a match. Null property
   * name, property dynamic name or property value are ignored.
   *
   * @param propertyDynamicName
   *          the property dynamic name that will provide the value
   *
   * @return property value, null if no property is defined or the property has a null value
   */
  public String getValue(String propertyDynamicName);


  /**
   * Obtain the XML element.
   *
   * @return element, never null
   */
  public Element getElement();
}

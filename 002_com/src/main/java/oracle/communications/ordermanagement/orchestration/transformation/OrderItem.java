package oracle.communications.ordermanagement.orchestration.transformation;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A single instance of an Order Item, which may be selected as the anchor for a transformation and is acted on in the model by
 * an action.
 * <p>
 * Methods are provided to obtain exactly which properties are defined, to obtain a property value, or to obtain an XML view of the
 * Order Item specification and its set properties.
 *
 */
public interface OrderItem {

  /**
   * Obtain the id of this order item instance.
   *
   * @return the id as described above
   */
  public long getId();


  /**
   * Obtain name as configured for this order item.
   *
   * @return the name as described above
   */
  public String getName();


  /**
   * Obtain the configured specification reference. This is the value configured in the model for the associated order
   * item specification's name attribute, unqualified by its namespace.
   *
   * @return the spec ref as described above
   */
  public String getOrderItemSpecRef();


  /**
   * List all the properties defined on the order item.
   * <p>
   * A property of the same name and namespace may be defined more than once.
   *
   * @return all the properties, never null, may be empty to indicate that none have defined
   */
  public List<? extends OrderItemProperty> getProperties();


  /**
   * Lookup a property value for the order item.
   * <p>
   * Comparisons are case-insenstive. Null property name, property dynamic name or property value are ignored.
   *
   * @param unqualifiedName
   *          property name, no namespace qualification
   *
   * @return property value, null if no property is defined or the property has a null value
   */
  public OrderItemProperty getProperty(String unqualifiedName);


  /**
   * Obtain the parent order item.
   * <p>
   * This is defined by the anchor and <code>parentRef</code> of the static hierarchy of the order item specification.
   *
   * @param hierarchyName
   *          the name of the order item hierarchy to navigate
   *
   * @return the parent order item, null if this order item has no parent in the hierarchy as configured in the order item relationships
   */
  public OrderItem getParentOrderItem(String hierarchyName);


  /**
   * Obtain the list of (direct) child order items.
   * <p>
   * Children are defined by the static hierarchy of the order item specification, scoped as indicated by the scope attribute value.
   *
   * @param hierarchyName
   *          the name of the order item hierarchy to navigate
   *
   * @return the child order items, never null, may be empty to indicate no (direct) children
   *
   */
  public List<? extends OrderItem> getChildOrderItems(String hierarchyName)
    throws TransformationException;


  /**
   * Obtain the order item element, includes specification elements and its properties.
   *
   * @return element as described above, never null
   */
  public Element getElement();
}

package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.base.BaseViewTemplate;
import com.brivanex.oms.model.workgroup.Task;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;
import oracle.communications.ordermanagement.util.OrderPriority;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.xmlbeans.XmlOptions;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Combination of OrderType and OrderSource.
 * Also contains meta-data used to create an order
 *
 */
public class OrderTypeNSource implements Serializable
{

  private static final long serialVersionUID = 1L;

  /** Namespace prefix for an entity */
  public static final String NS_PREFIX = "urn:oracle:communications:ordermanagement";

  /** The lowest priority that applies to orders */
  @Deprecated
public static final short LOWEST_ORDER_PRIORITY =  OrderPriority.LOWEST.value();
  /** The highest priority that applies to orders */
  @Deprecated
public static final short HIGHEST_ORDER_PRIORITY = OrderPriority.HIGHEST.value();
  /** The default priority that applies to orders */
  @Deprecated
public static final short DEFAULT_ORDER_PRIORITY = OrderPriority.DEFAULT.value();

  /**
   * Type and source are never reassigned after construction, which keeps the cached hash code
   * valid.
   */
  private OrderType orderType = null;
  private OrderSource orderSource = null;
  private Task creationTask = null;
  private final long cartridgeId;
  /**
   * These defaults are replaced by the constructor's values.
   */
  private short minPriority = 0;
  private short maxPriority = 9;
  private String priorityCalculation = null;
  private final long orderStatePolicyId;
  private Collection<XPath> orderKeys;
  private Collection<Integer> orderEvents;
  private boolean amendable = false;
  private XPath version = null;
  private com.brivanex.oms.model.order.Process defaultProcess = null;
  /**
   * Minus one means not yet computed. If the real hash happens to be minus one, it is simply
   * recomputed on each call.
   */
  private int hashCode = -1;

  ViewTemplate viewTemplate;

  /**
   * Creates a new <code>OrderTypeNSource</code> object.
   *
   * @param type the order type. It's assumed not to be null.
   * @param source the order source. It's assumed not to be null.
   * @param task the task for order creation. It can be null.
   * @param cartridgeId the cartridge Id - the Id of the cartridge associated
   *                    with the order type.
   * @param cartridgeMetaDataAccessor the cartridge meta data accessor
   * @param minPriority the minimum allowed order priority
   * @param maxPriority the maximum allowed order priority
   * @param priorityCalculation the XPath expression that calculates the order priority
   * @param orderStatePolicyId the Id of the order state policy associated with
   *                           the order type
   * @param amendable true if order type can be changed via create/amend action, false otherwise.
   * @param _version the version (XPath expression)
   *
   * @throws JaxenException if unable to parse the version
   */
  public OrderTypeNSource(OrderType type, OrderSource source, Task task, long cartridgeId, IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor, short minPriority,
      short maxPriority, String priorityCalculation, long orderStatePolicyId, boolean amendable, String _version) throws JaxenException {
    this.orderType = type;
    this.orderSource = source;
    this.creationTask = task;
    this.cartridgeId = cartridgeId;
    this.minPriority = minPriority;
    this.maxPriority = maxPriority;
    this.priorityCalculation = priorityCalculation;
    this.orderStatePolicyId = orderStatePolicyId;
    this.amendable = amendable;
    // A null version leaves the version XPath null, so getVersion can return null.
    if (_version != null) {
      this.version = new NoNamespaceDOMXPath(_version);
    }
    // Every instance builds its own whole-order view template. The source must not be null,
    // because its cartridge is read on the next line.
    viewTemplate = new BaseViewTemplate(0L, "View for the whole order template", null, null, null, cartridgeMetaDataAccessor, "whole_order_template_view");
    viewTemplate.setCartridge(source.getCartridge());
  }

  /**
   * Gets the order type.
   *
   * @return the order type
   */
  public OrderType getOrderType()
  {
    return this.orderType;
  }

  /**
   * Gets the order source.
   *
   * @return the order source
   */
  public OrderSource getOrderSource()
  {
    return this.orderSource;
  }

  /**
   * Gets the creation task.
   *
   * @return the creation task
   */
  public Task getCreationTask()
  {
    return this.creationTask;
  }

  @Override
  public int hashCode()
  {
      // The hash is computed lazily from the type ID and source ID. This agrees with equals only
      // if equal types and sources have equal IDs.
      if (hashCode == -1) {
          hashCode = new HashCodeBuilder().append(this.getOrderType().getID())
                                          .append(this.getOrderSource().getID())
                                          .toHashCode();
      }
      return hashCode;
  }

  @Override
  public boolean equals(Object o)
  {
    if ( o instanceof OrderTypeNSource )
    {
      OrderTypeNSource oTNS = (OrderTypeNSource) o;
      // Throws if either side has a null type or source. Objects of a subclass can compare equal
      // to this class.
      if ( oTNS.getOrderType().equals(this.getOrderType()) && oTNS.getOrderSource().equals(this.getOrderSource()) )
        return true;
    }
    return false;
  }

  @Override
  public String toString()
  {
    OrderType type = this.getOrderType();
    OrderSource source = this.getOrderSource();
    return "order type="+type.getDescription()+" ["+type.getMnemonic()+" (id="+type.getID()+")]/"+
      "order source="+source.getDescription()+" ["+source.getMnemonic()+" (id="+source.getID()+")]";
  }

  /**
   * Gets the ID of an associated cartridge.
   *
   * @return the cartridge ID
   */
  public long getCartridgeId() {
    return cartridgeId;
  }

  /**
   * Sets the minimum allowed order priority
   *
   * @param minPriority the minimum allowed order priority
   */
  public void setMinPriority(short minPriority) {
    this.minPriority = minPriority;
  }

  /**
   * Gets the minimum allowed order priority
   *
   * @return the minimum allowed order priority
   */
  public short getMinPriority() {
    return minPriority;
  }

  /**
   * Sets the maximum allowed order priority
   *
   * @param maxPriority the maximum allowed order priority
   */
  public void setMaxPriority(short maxPriority) {
    this.maxPriority = maxPriority;
  }

  /**
   * Gets the maximum allowed order priority
   *
   * @return the maximum allowed order priority
   */
  public short getMaxPriority() {
    return maxPriority;
  }

  /**
   * Sets the XPath expression that calculates the order priority
   *
   * @param priorityCalculation the XPath expression that calculates the order priority
   */
  public void setPriorityCalculation(String priorityCalculation) {
    this.priorityCalculation = priorityCalculation;
  }

  /**
   * Gets the XPath expression that calculates the order priority
   *
   * @return the XPath expression that calculates the order priority
   */
  public String getPriorityCalculation() {
    return priorityCalculation;
  }

  /**
   * Checks if the order priority is in the range
   * allowed by the order type.
   *
   * @param priority the priority to check
   *
   * @return the priority that is in the allowed range, can be
   *         the same as the initially passed in value.
   */
  public short checkPriorityInRange(short priority) {
    short constrained = priority;
    constrained = (short) Math.min(constrained, getMaxPriority());
    constrained = (short) Math.max(constrained, getMinPriority());
    return constrained;
  }

  /**
   * Gets the ID of an associated order state policy.
   *
   * @return the ID of an associated order state policy
   */
  public long getOrderStatePolicyId() {
    return orderStatePolicyId;
  }


  /**
   * Adds an order key to the list.
   *
   * @param key the order key (XPath expression)
   *
   * @throws JaxenException if unable to parse the key
   */
  public void addOrderKey(String key) throws JaxenException {
    // The list is created on first use. Keys keep their insertion order, and duplicates are
    // allowed.
    if (orderKeys == null ) orderKeys = new ArrayList<>();
    // An invalid key throws JaxenException before anything is added, so the list is left
    // unchanged.
    XPath xpath = new NoNamespaceDOMXPath( key );
    orderKeys.add(xpath);
  }

  /**
   * Gets the order keys list.
   *
   * @return the (unmodifiable) list of the order keys
   */
  public Collection<XPath> getOrderKeys() {
    Collection<XPath> col;
    if (orderKeys != null) {
      col = Collections.unmodifiableCollection(orderKeys);
    } else {
      col = Collections.emptySet();
    }
    return col;
  }

  /**
   * Checks if the order has keys.
   *
   * @return if the order has keys
   */
  public boolean hasOrderKeys() {
    return getOrderKeys().size() > 0;
  }

  /**
   * Adds an order event trigger to the list.
   *
   * @param eventType the event trigger type
   */
  public void addOrderEvent(Integer eventType) {
    // A set is used, so adding the same event type twice keeps only one entry.
    if (orderEvents == null) orderEvents = new HashSet<>();
    orderEvents.add(eventType);
  }

  /**
   * Gets the list of the associated order event triggers.
   *
   * @return the (unmodifiable) list of the order event triggers
   */
  public Collection<Integer> getOrderEvents() {
    Collection<Integer> col;
    if (orderEvents != null) {
      col = Collections.unmodifiableCollection(orderEvents);
    } else {
      col = Collections.emptySet();
    }
    return col;
  }

  /**
   * Checks if an order can be changed from the order type via create/amend.
   *
   * @return true if can be changed, false otherwise.
   */
  public boolean isAmendable() {
    return amendable;
  }

  public ViewTemplate getViewTemplate() {
    return viewTemplate;
  }

  /**
   * Gets the version XPath expression for the order type and source.
   *
   * @return version XPath expression
   */
  public XPath getVersion() {
    return this.version;
  }

  /**
   * Gets the process that can be used for processing
   * orders having this order type/order source.
   *
   * @return the default process
   */
  public com.brivanex.oms.model.order.Process getDefaultProcess() {
    return defaultProcess;
  }

  /**
   * Sets the process that can be used for processing
   * orders having this order type/order source.
   *
   * @param defaultProcess the default process
   */
  public void setDefaultProcess(com.brivanex.oms.model.order.Process defaultProcess) {
    this.defaultProcess = defaultProcess;
  }

  /**
   * Gets the entity order type (<orderType> element) for this order type/data source
   * to use to create an order with this order type/data source
   *
   * @return the entity order type
   */
  public static EntityReferenceType getEntityOrderType(
    OrderTypeNSource orderTypeNSource )
  {
    OrderType orderType = orderTypeNSource.getOrderType();
    String cartridgeNamespace = orderType.getCartridge().getMnemonic();
    String cartridgeVersion = orderType.getCartridge().getVersion();
    EntityReferenceType entityOrderType =
      EntityReferenceType.Factory.newInstance(XMLBEAN_PARSE_OPTIONS);

    entityOrderType.setName( orderType.getMnemonic() );
    entityOrderType.setNamespace( NS_PREFIX+":"+cartridgeNamespace+":"+cartridgeVersion );
    return entityOrderType;
  }

  /**
   * The parse options strip comments and whitespace, trim text, and are unsynchronized.
   */
  public final static XmlOptions XMLBEAN_PARSE_OPTIONS =
    new XmlOptions().setLoadStripComments().setLoadTrimTextBuffer().setLoadStripWhitespace().setUnsynchronized();

}

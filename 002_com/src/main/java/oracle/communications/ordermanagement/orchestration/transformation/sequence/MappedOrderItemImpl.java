package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oracle.communications.ordermanagement.orchestration.transformation.NoSuchEntityException;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationFactory;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;
import oracle.communications.ordermanagement.orchestration.transformation.rule.Breadcrumb;
import oracle.communications.ordermanagement.orchestration.transformation.rule.BreadcrumbManager;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Orchestration transformation implementation of a {@link  MappedOrderItem}.
 *
 */
public class MappedOrderItemImpl implements MappedOrderItem
  {
  /**
   * Namespace prefix used for order item properties.
   */
  public static final String PROPERTIES_NS_PREFIX = "prop";
  
  /**
   * Namespace prefix used for order item parameter properties; names starting with it resolve to
   * the parameters namespace in getNS.
   */
  public static final String PARAMETERS_NS_PREFIX = "parm";

  /**
   * Unqualified attribute holding the universal name of the cdt type; validateExistingContent
   * checks an unqualified "type" attribute against the expected parameters type.
   */
  private static final String CDT_TYPE_ATTRIBUTE = "type";  

  /**
   * Sequence generator for order item IDs.
   */
  private static final AtomicLong ID_SEQUENCE = new AtomicLong();
  
  /**
   * Unique ID used for linking parent and child order items.
   */
  private final long id;

  /**
   * Reference to the order item spec.
   */
  private final OrderItemSpecRef spec;

  /**
   * Property name to property map.
   */
  private final Map<String, MappedOrderItemPropertyImpl> propertiesByName = new HashMap<String, MappedOrderItemPropertyImpl>(); 

  /**
   * Breadcrumbs for tracking source entities and xpaths.
   */
  private final BreadcrumbManager breadcrumbs = new BreadcrumbManager();
  
  /**
   * The order item element.
   */
  private final Element element;
  
  /**
   * The properties element.
   */
  private final Element properties;
  
  /**
   * The owning document.
   */
  private final Document doc;
  
  /**
   * The namespace for order item properties. If this is a cdt order item spec, it should be the
   * cdt namespace, otherwise it should be the order item spec namespace.
   */
  private final String propertyNS;
  
  /**
   * The namespace for order item parameter properties. If this order item supports parameters, this
   * value should be the xml namespace of the {@code parametersType} else null.
   */
  private final String parametersNS;
  
  /**
   * The type for order item parameter properties. If this order item supports parameters, this
   * value should be the xsd type of the Order Item Parameter, else null.
   */
  private final String parametersType;
  
  /**
   * The name of the special property mapped to this order item's parameters.  Null if there is no
   * special property mapped to a order item's parameters.
   */
  private final String parametersProperty;
  
  /**
   * The name of the special action property.  Null if there is no such special property supported
   * by this order item.
   */
  private final String actionProperty;
  
  /**
   * The model.
   */
  private final OrderTransformationModel model;
  
  /**
   * Incremented as changes are made to this order item or its properties.
   */
  private int changeCount;
  
  /**
   * Constructs a new MappedOrderItem.
   * 
   * @param spec a reference to the order item specification for the order item or null if there is
   *          no corresponding order item spec.
   * @param parameterSpec a reference to the order item parameter specification or null if there is
   *          no corresponding order item parameter spec.
   * @throws TransformationException
   */
  public MappedOrderItemImpl(OrderItemSpecRef spec, OrderItemParameterSpecRefType parameterSpec) 
      throws TransformationException
    {
    // Each item built this way gets its own fresh container element rather than joining an
    // existing one.
    this(spec, parameterSpec, OrderItems.makeOrderItemsContainer());
    }

  /**
   * Constructs a new MappedOrderItem.
   * 
   * @param spec a reference to the order item specification for the order item or null if there is
   *          no corresponding order item spec.
   * @param parameterSpec a reference to the order item parameter specification or null if there is
   *          no corresponding order item parameter spec.
   * @param orderItemsContainer the containing element for the mapped order items.
   * @throws TransformationException
   */
  public MappedOrderItemImpl(OrderItemSpecRef spec, OrderItemParameterSpecRefType parameterSpec, Element orderItemsContainer)
      throws TransformationException
    {
    // The shared atomic counter gives every item made through this path a distinct id within the
    // JVM, starting at 1, even under concurrent construction.
    this(ID_SEQUENCE.incrementAndGet(), spec, parameterSpec, orderItemsContainer); 
    }
  
  /**
   * Constructs a new MappedOrderItem.
   * 
   * @param id an id for the order item.
   * @param specRef a reference to the order item specification for the order item or null if there is
   *          no corresponding order item spec.
   * @param parameterSpec a reference to the order item parameter specification or null if there is
   *          no corresponding order item parameter spec.
   * @param orderItemsContainer the containing element for the mapped order items.
   * @throws TransformationException
   */
  public MappedOrderItemImpl(long id, OrderItemSpecRef specRef, OrderItemParameterSpecRefType parameterSpec, Element orderItemsContainer)
      throws TransformationException
    {
    this.id = id;
    this.spec = specRef;
    // The document must be captured before any addChildElement call, since addChildElementNS
    // creates every child through it.
    doc = orderItemsContainer.getOwnerDocument();
    // The prefixes "osm" resolve through getNS; "prop" and "parm" names are not resolved yet
    // because propertyNS and parametersNS are still unset here.
    element = addChildElement(orderItemsContainer, "osm:orderItem");
    element.setAttribute("id", Long.toString(id));
    
    addChildElement(element, "osm:name");
    
    Element orderItemSpecElement = addChildElement(element, "osm:orderItemSpec");
    // Passing a null value keeps the properties element a non-leaf, with no text content.
    properties = addChildElement(element, "osm:properties", null);
    model = OrderTransformationFactory.instance().getModel();
    
    // The item element is appended a second time; appending a node already in place moves it to
    // the end of the container.
    orderItemsContainer.appendChild(element);
    
    // props
    if (specRef == null)
      {
      // Without a spec there is no property namespace, so "prop:" names get no namespace and
      // neither special property applies.
      propertyNS = null;
      parametersProperty = null;
      actionProperty = null;
      }
    else
      {
      // The model is expected to resolve every non-null spec reference; a missing spec would fail
      // at the next use of orderItemSpec.
      OrderItemSpec orderItemSpec = model.getOrderItemSpec(specRef);
      actionProperty = model.getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.ACTION, specRef);

      // Add the order item spec
      addChildElement(orderItemSpecElement, "osm:name", specRef.getName());
      addChildElement(orderItemSpecElement, "osm:namespace", specRef.getNamespace());
      
      final String propertyType;
      // A spec with a complex data type takes its property namespace and type from that type;
      // otherwise the spec's own name and namespace are used.
      if (orderItemSpec.isSetComplexDataType())
        {
        propertyNS = orderItemSpec.getComplexDataType().getNamespace();
        propertyType = orderItemSpec.getComplexDataType().getName();
        }
      else
        {
        propertyType = specRef.getName();
        propertyNS = specRef.getNamespace();
        }
      
      // For example a spec "{ns}Item" with no cdt gives a type attribute naming "Item" in "ns" and
      // binds "prop" to "ns".
      setCdtType(properties, propertyNS, propertyType);
      // Declaring the prefix on the item element lets every "prop:" child below it reuse the
      // binding.
      element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + PROPERTIES_NS_PREFIX, propertyNS);
      parametersProperty = model.getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.DYNAMIC, specRef);
      }
    
    // parms
    if (parameterSpec == null)
      {
      // Both parameters fields stay null together, so isParametersProperty-driven code sees no
      // parameters type or namespace.
      parametersNS = parametersType = null;
      }
    else
      {
      OrderItemParameterSpecificationType ps = model.getOrderItemParameterSpecification(parameterSpec);
      parametersNS = ps.getComplexDataType().getNamespace();
      parametersType = ps.getComplexDataType().getName();
      // specRef may be null here even when a parameter spec is supplied; the lookup is passed
      // whatever it holds.
      String recognition = model.getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.RECOGNITION, specRef);
      if (recognition != null)
        {
        // addProperty runs while the item is still being built and bumps changeCount, which the
        // reset below discards.
        MappedOrderItemProperty recognitionProperty = addProperty(recognition);
        recognitionProperty.setAttributeValue(recognitionProperty.getElement(), OrderItems.getUniversalName(parameterSpec), MappedOrderItemProperty.NO_MODIFIERS);
        }      
      }
    
    // Construction work, including the recognition property, does not count as a change; the count
    // starts from zero.
    changeCount = 0;
    }

  /**
   * Adds a child element to the provided parent element.
   * 
   * @param parent the parent to add a child to.
   * @param name the name of the element to add.
   * @param value the xml simple type content for this element or null if it is not a leaf element.
   * @return the newly created and appended element.
   * @throws TransformationException
   */
  public final Element addChildElement(Element parent, String name, String value) throws TransformationException
    {
    // The namespace is picked from the name's prefix; see getNS.
    return addChildElementNS(parent, name, getNS(name), value);
    }

  /**
   * Adds a child element to the provided parent element.
   * 
   * @param parent the parent to add a child to.
   * @param name the name of the element to add.
   * @param namespace the namespace of the element.
   * @param value the xml simple type content for this element or null if it is not a leaf element.
   * @return the newly created and appended element.
   * @throws TransformationException
   */
  public final Element addChildElementNS(Element parent, String name, String namespace, String value) throws TransformationException
    {
    Element child;
    // Names with an unrecognised prefix, or whose namespace field is still null, are created as
    // plain non-namespaced elements.
    if (namespace == null)
      child = doc.createElement(name);
    else
      {
      try
        {
        child = doc.createElementNS(namespace, name);
        }
      catch (DOMException e)
        {
        // A DOMException, such as for a malformed qualified name, is wrapped with the universal
        // name and the owning item id.
        throw new TransformationException("Failed to add element " + OrderItems.getUniversalName(name, namespace) + " to order item " + getId(), e);
        }
      }
    
    if (value != null)
      child.setTextContent(value);
    
    // The child is appended only after its content is set, so a failure above leaves the parent
    // unchanged.
    parent.appendChild(child);
    
    return child;
    }
  
  /**
   * Adds a child non-leaf element to the provided parent element.
   * 
   * @param parent the parent to add a child to.
   * @param name the name of the element to add.
   * @return the newly created and appended element.
   * @throws TransformationException
   */
  public final Element addChildElement(Element parent, String name) throws TransformationException
    {
    return addChildElement(parent, name, null);
    }

  public Breadcrumb getPrimaryBreadCrumb()
    {
    return breadcrumbs.getPrimaryBreadcrumb();
    }

  @Override
  public List<Breadcrumb> getBreadCrumbs()
    {
    return breadcrumbs.getBreadcrumbs();
    }

  @Override
  public final long getId()
    {
    return id;
    }

  @Override
  public String getName()
    {
    String result;
    try
      {
      // A missing name entity is reported as a null name instead of an exception.
      result = model.getSpecialOrderItemPropertyValue(OrderTransformationModel.SpecialOrderItemProperty.NAME, this);
      }
    catch (NoSuchEntityException e)
      {
      result = null;
      }
    
    return result;
    }

  @Override
  public String getOrderItemSpecRef()
    {
    // Gives the universal form "{namespace}name". A null spec makes this throw a
    // NullPointerException.
    return '{' + spec.getNamespace() + '}' + spec.getName();
    }
  
  @Override
  public List<? extends MappedOrderItemProperty> getProperties()
    {
    // Returns a snapshot copy, so the caller can change it without changing this item's
    // properties. The order is that of the hash map.
    return new ArrayList<MappedOrderItemProperty>(propertiesByName.values());
    }
  
  @Override
  public final MappedOrderItemProperty getProperty(String propertyName)
    {
    return propertiesByName.get(propertyName);
    }
  
  @Override
  public Element getElement()
    {
    return element;
    }

  /**
   * Adds a new property.
   * 
   * @param attributeName the attribute name.
   * @return the created property, or the existing property if one exists.
   * @throws TransformationException
   */
  @Override
  public final MappedOrderItemPropertyImpl addProperty(String attributeName) throws TransformationException
    {
    // Attribute names are first reduced to a property name, so different attribute paths on one
    // property share one entry.
    String propertyName = OrderItems.getPropertyName(attributeName);
    MappedOrderItemPropertyImpl property = propertiesByName.get(propertyName);
    if (property == null)
      {
      // The new property creates its own element under the properties element.
      property = new MappedOrderItemPropertyImpl(propertyName, this);
      propertiesByName.put(propertyName, property);
      // Only a newly created property counts as a change; returning an existing one does not.
      changed();
      }
    
    return property;
    }
  
  @Override
  public final OrderItem getParentOrderItem(String hierarchyName)
    {
    // Mapped items keep no hierarchy; a parent is never found.
    return null;
    }
  
  @Override
  public List<? extends OrderItem> getChildOrderItems(String hierarchyName)
    {
    return Collections.emptyList();
    }

  @Override
  public BreadcrumbManager getBreadcrumbsManager()
    {
    return breadcrumbs;
    }

  public Element getPropertiesElement()
    {
    return properties;
    }

  private String getNS(String name)
    {
    String result;
    // These are plain startsWith checks, so any name beginning with "osm", "prop" or "parm"
    // matches, even without a colon.
    if (name.startsWith("osm"))
      result = "http://xmlns.oracle.com/communications/ordermanagement/model";
    else if (name.startsWith(MappedOrderItemImpl.PROPERTIES_NS_PREFIX))
      result = propertyNS;
    else if (name.startsWith(MappedOrderItemImpl.PARAMETERS_NS_PREFIX))
      result = parametersNS;
    else
      result = null;
    
    return result;
    }

  /**
   * Sets the cdt type of the provided element.
   * 
   * @param element the element to make a cdt element.
   * @param namespace the namespace of the cdt element type or null if the type is not part of a
   *          namespace.
   * @param type the type of the cdt element.
   */
  public static void setCdtType(Element element, String namespace, String type)
    {
    // A null namespace gives the type without a namespace, as getUniversalName builds it.
    element.setAttribute(CDT_TYPE_ATTRIBUTE, OrderItems.getUniversalName(type, namespace));
    }

  public String getPropertyNS()
    {
    return propertyNS;
    }
  
  public String getParametersType()
    {
    return parametersType;
    }

  public String getParametersNS()
    {
    return parametersNS;
    }

  public boolean isParametersProperty(String propertyName)
    {
    // Null-safe; false when no parameters property is defined.
    return parametersProperty != null && parametersProperty.equals(propertyName);
    }

  public boolean isActionProperty(String propertyName)
    {
    return actionProperty != null && actionProperty.equals(propertyName);
    }
  
  @Override
  public int getChangeCount()
    {
    return changeCount;
    }
  
  @Override
  public final void changed()
    {
    // This is a plain counter with no synchronisation; it only grows until construction resets it.
    changeCount++;
    }

  @Override
  public MappedOrderItemProperty mapProperty(Element element, Breadcrumb source) throws TransformationException
    {
    // The local name of the incoming element becomes the property name; its namespace is checked
    // later by the property constructor.
    String propertyName = element.getLocalName();
    
    MappedOrderItemProperty existing = getProperty(propertyName);
    if (existing != null)
      {
      TransformationContextImpl context = OrderTransformationFactory.instance().getTransformationContext();
      // With no transformation context, overrides are allowed.
      boolean allowOverrides =  context == null ? true : context.getAllowOverrides();
      if (!allowOverrides)
        return null;
      
      // The old property must leave both the map and the DOM, or its element would stay beside the
      // copy.
      propertiesByName.remove(propertyName);
      getPropertiesElement().removeChild(existing.getElement());
      }
    
    // The constructor copies the element under the properties element and may throw
    // ValidationException; by then the old property is already removed.
    MappedOrderItemPropertyImpl property = new MappedOrderItemPropertyImpl(propertyName, this, element);
    propertiesByName.put(propertyName, property);
    changed();

    // The source breadcrumb is recorded only after a successful mapping.
    getBreadcrumbsManager().addEntityMapping(source);
    
    return property;
    }
  }

package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import java.util.EnumSet;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationFactory;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.ValidationException;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of an MappedOrderItemProperty.
 *
 */
public class MappedOrderItemPropertyImpl implements MappedOrderItemProperty
  {
  /**
   * User-data key under which each element keeps the modifiers of its current value.
   */
  private static final String ATTRIBUTE_MODIFIERS = "AttributeModifiers";
  
  /**
   * The property name.
   */
  private final String name;
  
  /**
   * The assigned value.
   */
  private String simpleValue;

  /**
   * The owning order item.
   */
  private final MappedOrderItemImpl owner;
  
  /**
   * The content element.
   */
  private final Element element;
  
  /**
   * The namespace prefix.
   */
  private final String prefix;
  
  /**
   * The parameters type name.
   */
  private String parametersType; 
  
  /**
   * Flag indicating that this property should always have overrides allowed.
   */
  private final boolean alwaysAllowOverrides;
  
  /**
   * A null content creates an empty element; non-null content is copied and validated against this
   * property's name and namespaces.
   */
  public MappedOrderItemPropertyImpl(String name, MappedOrderItemImpl owner, Element content) throws TransformationException
    {
    this.name = name;
    this.owner = owner;
    
    boolean isParameters = owner.isParametersProperty(name);
    // The action property ignores a context that forbids overrides.
    alwaysAllowOverrides = owner.isActionProperty(name);
    prefix = (isParameters ? MappedOrderItemImpl.PARAMETERS_NS_PREFIX : MappedOrderItemImpl.PROPERTIES_NS_PREFIX) + ':';  
    
    if (content == null)
      {
      // The element always uses "prop:"; the parameters namespace is declared separately further
      // down.
      element = owner.addChildElement(owner.getPropertiesElement(), MappedOrderItemImpl.PROPERTIES_NS_PREFIX + ':' + name);
      }
    else
      {
      element = (Element)XMLHelper.copy(content, owner.getPropertiesElement());
      // Validation runs on the copy, which is already attached, so a failed validation removes it
      // from the properties element.
      try
        {
        validateExistingContent(element, isParameters);
        }
      catch (ValidationException e)
        {
        owner.getPropertiesElement().removeChild(element);
        throw e;
        }
      }

    if (isParameters)
      {
      parametersType = owner.getParametersType();
      String parametersNS = owner.getParametersNS();

      if (parametersType != null)
        MappedOrderItemImpl.setCdtType(element, parametersNS, parametersType);      
      
      // Declared even when parametersNS is null.
      element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + MappedOrderItemImpl.PARAMETERS_NS_PREFIX, parametersNS);
      }
    }
  
  public MappedOrderItemPropertyImpl(String name, MappedOrderItemImpl owner) throws TransformationException
    {
    this(name, owner, null);
    }
  
  private void validateExistingContent(Element content, boolean isParameters) throws ValidationException
    {
    if (!content.getLocalName().equals(name))
      throw new ValidationException("Property content is malformed. Expected name " + name + " but found " + content.getLocalName());
    
    String expectedNamespace = owner.getPropertyNS();
    String namespace = content.getNamespaceURI();
    
    // Namespaces must match exactly, with null only matching null.
    if (expectedNamespace == null && namespace != null || expectedNamespace != null && !expectedNamespace.equals(namespace))
      throw new ValidationException("Property content is malformed. Expected namespace " + expectedNamespace + " but found " + namespace);
  
    NamedNodeMap attributes = content.getAttributes();
    
    for (int i = 0; i < attributes.getLength(); i++)
      {
      Node attribute = attributes.item(i);
      if ("http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI()))
        {
        String nodeName = attribute.getNodeName();
        String[] parts = nodeName.split(":");
        // Only prefixed declarations such as "xmlns:prop" are checked; a default "xmlns"
        // declaration splits into one part and is skipped.
        if (parts.length == 2)
          {
          String nsPrefix = parts[1];
          if (MappedOrderItemImpl.PROPERTIES_NS_PREFIX.equals(nsPrefix))
            validateReservedPrefix(nsPrefix, owner.getPropertyNS(), attribute.getNodeValue());
          else if (isParameters && MappedOrderItemImpl.PARAMETERS_NS_PREFIX.equals(nsPrefix))
            validateReservedPrefix(nsPrefix, owner.getParametersNS(), attribute.getNodeValue());
          }
        }
      else if (attribute.getNamespaceURI() == null && "type".equals(attribute.getNodeName()))
        {
        String type = attribute.getNodeValue();
        // A non-parameters property expects null here, so any unqualified type attribute on it
        // fails.
        String expectedType = isParameters ? OrderItems.getUniversalName(owner.getParametersType(), owner.getParametersNS()) : null;
        if (!type.equals(expectedType))
          throw new ValidationException("Property content is malformed. Expected CDT type " + expectedType + " but found " + type);
        }
      }
    }

  private void validateReservedPrefix(String prefix, String expectedNamespace, String namespace) throws ValidationException
    {
    if (expectedNamespace == null && namespace != null || expectedNamespace != null && !expectedNamespace.equals(namespace))
      throw new ValidationException("Property content is malformed. Reserved prefix " + prefix + ": has been redefined. Expected Expected namespace " + expectedNamespace + " but found " + namespace);
    }
  
  @Override
  public String getName()
    {
    return name;
    }

  /**
   * Sets the value of the property element itself.
   * 
   * @param value the value to set on a simple attribute.
   * @param modifiers modifiers to further qualify the attribute.
   * @return Element the element if it was updated or null otherwise.
   */
  private Element setSimpleAttributeValue(String value, EnumSet<MappedOrderItemProperty.AttributeModifiers> modifiers)
    {            
    if (value == null)
      return null;
    
    boolean updated = setAttributeValue(element, value, modifiers);
    return updated ? element : null;
    }

  /**
   * Sets the value of the provided path.  An empty path or "/" refers to the property element
   * itself.  This method will create any missing elements along the path.
   * 
   * @param value the value to be set at the target path.
   * @param path the xpath of the target attribute.
   * @param modifiers attribute modifiers.
   * @return the element if it was updated or null otherwise.
   * @throws TransformationException
   */
  private Element setAttributeValue(String value, String path, 
      EnumSet<AttributeModifiers> modifiers) throws TransformationException
    {
    if (value == null)
      return null;
    
    // Both "" and "/" mean the property element itself.
    if (path.isEmpty() || "/".equals(path))
      {
      // The path is the element
      return setSimpleAttributeValue(value, modifiers);
      }
    else      
      {
      Element attribute = getOrCreateStructurePath(path, modifiers);
      boolean updated = setAttributeValue(attribute, value, modifiers); 
      return updated ? attribute : null;
      }
    }
  
  @Override
  public boolean setAttributeValue(Element element, String value, EnumSet<AttributeModifiers> modifiers)
    {
    if (value == null || element == null)
      return false;
    
    String existingValue = element.getTextContent();
    // The modifiers stored on the element when its current value was set, or null if none were
    // stored.
    EnumSet<AttributeModifiers> existingModifiers =  (EnumSet<AttributeModifiers>)element.getUserData(ATTRIBUTE_MODIFIERS);
    
    TransformationContextImpl context = OrderTransformationFactory.instance().getTransformationContext();
    boolean allowOverrides = alwaysAllowOverrides || (context == null ? true : context.getAllowOverrides());
    
    boolean canUpdate;
    // An empty element can always be filled, whatever the modifiers.
    if (existingValue.isEmpty()) // No current value, so it can always be set
      canUpdate = true;
    else if (allowOverrides) // If override are allowed,
      {
      // - non-default values can always replace the existing value
      // - a default value only replaces the existing value when it is a source default and the existing value is a target default
      canUpdate = modifiers == null 
          || !MappedOrderItemProperty.AttributeModifiers.isDefault(modifiers) 
          || (modifiers.contains(MappedOrderItemProperty.AttributeModifiers.SOURCE_DEFAULT) && existingModifiers != null && existingModifiers.contains(MappedOrderItemProperty.AttributeModifiers.TARGET_DEFAULT));
      } 
    else if (MappedOrderItemProperty.AttributeModifiers.isDefault(existingModifiers)) // allow override == false, and previous value is a default, then this value can only replace the default if it is not a default, or it is a source default and the existing modifiers are a target default.
      canUpdate = !MappedOrderItemProperty.AttributeModifiers.isDefault(modifiers) 
          || (modifiers.contains(MappedOrderItemProperty.AttributeModifiers.SOURCE_DEFAULT) && existingModifiers != null && existingModifiers.contains(MappedOrderItemProperty.AttributeModifiers.TARGET_DEFAULT));
    else // allow override == false and the existing value is not a default, then it can't be replaced
      canUpdate = false;
    
    if (canUpdate)
      {
      element.setTextContent(value);
      // Stores the new modifiers, clearing stale ones with null, but skips setUserData when
      // neither side has any.
      if (modifiers != null || existingModifiers != null)
        element.setUserData(ATTRIBUTE_MODIFIERS, modifiers, null);
      owner.changed();
      }
    
    // Cache the value only when the property element itself was set; an update to a child element
    // invalidates the cached value.
    if (canUpdate)
      simpleValue = element == getElement() ? value : null;
    
    return canUpdate;
    }
  
  @Override
  public String getValue()
    {
    // The cache is filled lazily, and only when the property element has no child elements.
    if (simpleValue == null && XMLHelper.isLeaf(getElement()))
      simpleValue = getElement().getTextContent();

    return simpleValue;
    }

  @Override
  public String getValue(String path)
    {
    String result = null;
    
    List<Element> values = OrderItems.getElementsByPath(getElement(), path);
    // Zero matches or several matches both give null.
    if (values.size() == 1)
      {
      Element value = values.get(0);
      if (XMLHelper.isLeaf(value))
        result = value.getTextContent();
      }
    
    return result;
    }

  @Override
  public Element getElement()
    {
    return element;
    }

  @Override
  public Element mapAttributeValue(String value, String targetAttribute, EnumSet<AttributeModifiers> modifiers) throws TransformationException
    {
    Element result;
    if (OrderItems.isStructured(targetAttribute))
      result = setAttributeValue(value, OrderItems.getAttributePath(targetAttribute), modifiers);
    else
      result = setSimpleAttributeValue(value, modifiers);
    
    return result;
    }

  @Override
  public Element mapAttributeValue(String value, String targetAttribute, EnumSet<AttributeModifiers> modifiers, Element parent) throws TransformationException
    {
    // With a parent given, only the last path step is resolved below that parent.
    String path = targetAttribute.substring(targetAttribute.lastIndexOf('/') + 1);
    Element target = getOrCreateRelativeStructurePath(parent, path, modifiers);

    return setAttributeValue(target, value, modifiers) ? target : null;
    }
  
  @Override
  public Element getGroup(String path, Element parent, EnumSet<AttributeModifiers> modifiers) throws TransformationException
    {
    EnumSet<MappedOrderItemProperty.AttributeModifiers> modifiersWithGroup;
    if (modifiers.contains(MappedOrderItemProperty.AttributeModifiers.GROUP))
      modifiersWithGroup = modifiers;
    else
      {
      // Copied so that shared sets such as NO_MODIFIERS are never changed.
      modifiersWithGroup = EnumSet.copyOf(modifiers);
      modifiersWithGroup.add(MappedOrderItemProperty.AttributeModifiers.GROUP);
      }
  
    final Element group;
    if (parent == null)
      group = getOrCreateRelativeStructurePath(getElement(), path, modifiers);
    else
      {
      path = path.substring(path.lastIndexOf('/') + 1);
      group = getOrCreateRelativeStructurePath(parent, path, modifiers);
      }

    return group;
    }

  /**
   * Gets the element matching the path below this property's element, or creates the required
   * elements.  If the child elements must be cleared, this method will clear them.
   * 
   * @param path the xpath path to the target child element.
   * @param modifiers attribute modifiers.
   * @return the element
   * @throws TransformationException
   */
  private Element getOrCreateStructurePath(String path, EnumSet<AttributeModifiers> modifiers) throws TransformationException
    {
    return getOrCreateRelativeStructurePath(getElement(), path, modifiers);
    }

  /**
   * Gets the element matching the current path, or creates the required parent elements.  If all
   * the elements below the current element must be cleared, this method will clear the child
   * elements, or return null when overrides are not allowed.
   * 
   * @param root the root element.
   * @param path the xpath path to the target child element from the parent.
   * @param modifiers attribute modifiers.
   * @return the element
   * @throws TransformationException
   */
  private Element getOrCreateRelativeStructurePath(Element root, String path, EnumSet<AttributeModifiers> modifiers) throws TransformationException
    {
    String[] components = OrderItems.getPathComponents(path);
    
    // Avoid allocating an extra array.
    String[] immediateChildPath = new String[1];
    
    Element parent = root;
    boolean multiValue = modifiers.contains(AttributeModifiers.MULTI_VALUE);    
    for (int i = 0; i < components.length; i++)
      {
      String component = components[i];
      immediateChildPath[0] = component;

      List<Element> existing = OrderItems.getElementsByPath(parent, immediateChildPath, 0);
      // With MULTI_VALUE the last step always adds a new sibling; earlier steps reuse a single
      // match.
      if (existing.isEmpty() || (multiValue && i == components.length - 1))
        {
        parent = owner.addChildElement(parent, prefix + component);
        owner.changed();
        }
      else if (existing.size() != 1)
        {
        // Any step that is not the last must match at most one element.
        throw new IllegalArgumentException("Multi-value element " + component + " found in property " + getName() + " of order item " + owner.getId());
        }
      else
        {
        parent = existing.get(0);
        }
      }
    
    if (modifiers.contains(AttributeModifiers.CLEAR_CHILD_ELEMENTS))
      {
      List<Element> children = XMLHelper.getChildElements(parent);
      for (Element child : children)
        {
        TransformationContextImpl context = OrderTransformationFactory.instance().getTransformationContext();
        if (context == null || context.getAllowOverrides())
          {
          parent.removeChild(child);
          owner.changed();
          }
        else
          {
          // Under no-overrides, any existing child makes the result null, though the loop keeps
          // going.
          parent = null; // Don't let any values be set, since we are retaining the entire content of the target attribute
          }
        }
      }
    
    return parent;
    }
  }

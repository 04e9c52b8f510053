package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import java.util.EnumSet;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItemProperty;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;

import org.w3c.dom.Element;

/**
 * Represents a property of a MappedOrderItem.
 * 
 *
 */
public interface MappedOrderItemProperty extends OrderItemProperty
  {
  /**
   * Attribute modifiers used to qualify attributes being set on an order item property.
   */
  public enum AttributeModifiers
    {
    /**
     * Indicates that this attribute is a source default value.
     */
    SOURCE_DEFAULT,
    
    /**
     * Indicates that this attribute is a target default value.  It may be replaced by a source
     * default value.
     */
    TARGET_DEFAULT,

    /**
     * Indicates that the attribute is multi-valued.
     */
    MULTI_VALUE,
    
    /**
     * Indicates that this attribute is a grouping element.
     */
    GROUP,
    
    /**
     * Indicates that all child elements of the target element should be cleared.  If the
     * transformation context does not allow overrides, the existing content is retained and no
     * target element is returned.
     */
    CLEAR_CHILD_ELEMENTS;
    
    /**
     * Determine if the modifiers include a default modifier.
     * 
     * @param modifiers the modifiers to test for containing default modifiers.
     * @return true if either the
     *         {@link MappedOrderItemProperty.AttributeModifiers#TARGET_DEFAULT} or
     *         {@link MappedOrderItemProperty.AttributeModifiers#SOURCE_DEFAULT} modifier is
     *         present.
     */
    public static boolean isDefault(EnumSet<AttributeModifiers> modifiers)
      {
      // A null set holds no default modifier.
      return modifiers != null && (modifiers.contains(TARGET_DEFAULT) || modifiers.contains(SOURCE_DEFAULT));
      }
    }
  
  /**
   * Empty set of modifiers.
   */
  public static EnumSet<AttributeModifiers> NO_MODIFIERS = EnumSet.noneOf(AttributeModifiers.class);
  
  /**
   * If the attribute being set is a multi-value attribute.
   */
  public static EnumSet<AttributeModifiers> MULTI_VALUE = EnumSet.of(AttributeModifiers.MULTI_VALUE);

  /**
   * The single modifier set for a source default attribute.
   */
  public static EnumSet<AttributeModifiers> SOURCE_DEFAULT_MODIFIER = EnumSet.of(AttributeModifiers.SOURCE_DEFAULT);

  /**
   * The single modifier set for a target default attribute.
   */
  public static EnumSet<AttributeModifiers> TARGET_DEFAULT_MODIFIER = EnumSet.of(AttributeModifiers.TARGET_DEFAULT);

  /**
   * Maps the target attribute to the target property and sets the element content to the provided
   * value.
   * 
   * @param value the supplied attribute value.
   * @param targetAttribute the target attribute name.
   * @param modifiers modifiers to further qualify the attribute.
   * @return the element that was set with the provided value, or null if the attribute was not
   *         set.
   * @throws TransformationException 
   */
  public abstract Element mapAttributeValue(String value, String targetAttribute, 
      EnumSet<AttributeModifiers> modifiers)
          throws TransformationException;

  /**
   * Maps the target attribute to the target property and sets the element content to the provided
   * value.
   * 
   * @param value the supplied attribute value.
   * @param targetAttribute the target attribute name.
   * @param modifiers modifiers to further qualify the attribute.
   * @param parent offset parent for mapping an xpath.  This is to support multiple instances of the
   *          same structured attributes.
   * @return the element that was set with the provided value, or null if the attribute was not
   *         set.
   * @throws TransformationException 
   */
  public abstract Element mapAttributeValue(String value, String targetAttribute, EnumSet<AttributeModifiers> modifiers, Element parent)
          throws TransformationException;

  /**
   * <p>Gets the target element matching the path, creating all missing element structures for
   * this property.  This method will only create the elements, it will not set any values.</p>
   * 
   * @param path path to the attribute supplied.
   * @param parent offset parent for mapping an xpath.  This is to support multiple instances of the
   *          same structured attributes.
   * @param modifiers modifiers to further qualify the attribute.
   * @throws TransformationException 
   */
  public abstract Element getGroup(String path, Element parent,
      EnumSet<AttributeModifiers> modifiers)
      throws TransformationException;
    
  /**
   * Sets the value of the provided target element.
   * 
   * @param element the target element.
   * @param value the value of the target attribute.
   * @param modifiers modifiers to further qualify the attribute.  Null may be provided if there are
   *          no modifiers.
   * @return true if the value was set.
   */
  public abstract boolean setAttributeValue(Element element, String value, EnumSet<AttributeModifiers> modifiers);
  }

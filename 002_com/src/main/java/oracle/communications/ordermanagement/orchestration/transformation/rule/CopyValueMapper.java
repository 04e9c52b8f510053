/*
 * Copies attribute values from a source order item to a target, handling plain values, repeated
 * values and nested groups. map chooses between one pass through the inherited rule-item mapping
 * and a recursive walk that recreates each group under the target and maps every leaf child
 * separately. mappingState holds the current source element, attribute paths and target parent for
 * that walk; the overridden hooks below read it, so it must be set before each super.map call.
 * forwardMap and reverseMap return their input, so values pass unchanged in both propagation
 * directions.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.CopyValueMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingPropertyRefType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;

import java.util.Collection;
import java.util.EnumSet;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItemProperty;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Mapper implementation for <code>CopyValueMappingRuleItemType</code> instances. The mapper
 * implementation is also a reverse mapper, meaning that it supports the data propagation from child
 * order items to parent order items.
 * 
 */
public class CopyValueMapper extends AbstractRuleItemMapper implements
    DataPropagationMapper {

  private final CopyValueMappingRuleItemType ruleItem;

  /**
   * While null, getSourceAttribute and getTargetAttribute fall back to the rule item's configured
   * paths.
   */
  private MappingState mappingState;

  public CopyValueMapper(final MappingRuleType rule,
      final CopyValueMappingRuleItemType ruleItem) {
    super(rule);
    this.ruleItem = ruleItem;
  }

  @Override
  public boolean map(OrderItem source, final MappedOrderItem target)
      throws TransformationException {

    // Cleared first so state left by an earlier call cannot redirect attribute lookups during
    // initMap.
    mappingState = null;
    initMap(source, target);

    Collection<Element> sourceElements = getSourceValues();
    final String sourceAttribute = getSourceAttribute();
    final String targetAttribute = getTargetAttribute();
    AttributeMetadata targetMetadata =
        getAttributeMetadata(getTarget(), targetAttribute);

    boolean result;

    // The recursive walk is used when the target has no metadata, is multivalue or is a group, and
    // the source has either several elements or a first element with child elements. Example: two
    // source elements for a multivalue target are mapped one by one; a single text-only element
    // takes the single pass.
    if ((targetMetadata == null
        || targetMetadata.supportsMultivalue()
        || targetMetadata.isGroup())
        && !sourceElements.isEmpty()
        && (sourceElements.size() > 1
        || !XMLHelper.getChildElements(sourceElements.iterator().next()).isEmpty())) {
      if (sourceElements.isEmpty()) {
        return false;
      }
      result = false;
      for (Element sourceElement : sourceElements) {
        // The bitwise OR accumulates without short-circuiting, so every element is mapped and the
        // result is true if any of them changed.
        result |= map(sourceElement, sourceAttribute, targetAttribute, null);
      }
    } else {
      // Single pass: the first source element, or null when there is none, with no target parent.
      mappingState =
          new MappingState(sourceAttribute, targetAttribute, sourceElements.isEmpty() ? null
              : sourceElements.iterator().next(), null);
      result = super.map(source, target);
    }

    return result;
  }

  /**
   * Groups go to mapGroup; a top-level group in a multi-instance mapping is placed under the
   * multi-instance parent. Leaves set fresh state and run the inherited mapping against the
   * current source and target.
   */
  private boolean map(final Element sourceElement, final String sourceAttribute,
      final String targetAttribute, final Element targetParent) throws TransformationException {
    if (isGroup(sourceElement, targetAttribute)) {
      Element parent =
          targetParent == null && isMultiInstance() ? getMultiInstanceParent(targetAttribute)
              : targetParent;
      return mapGroup(sourceElement, sourceAttribute, targetAttribute, parent);
    } else {
      mappingState = new MappingState(sourceAttribute, targetAttribute, sourceElement, targetParent);
      return super.map(getSource(), getTarget());
    }
  }

  /**
   * A group is either declared so by the target metadata or detected by the source element having
   * at least one element child; text and other nodes do not count.
   */
  private boolean isGroup(final Element sourceElement, final String targetAttribute)
      throws TransformationException {
    AttributeMetadata targetAttributeMetadata =
        getAttributeMetadata(getTarget(), targetAttribute);
    if (targetAttributeMetadata != null && targetAttributeMetadata.isGroup()) {
      return true;
    } else {
      NodeList childNodes = sourceElement.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        Node child = childNodes.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Rejects a multivalue-parent target outside multi-instance mapping, gets or creates the target
   * group and recurses into each child with both paths extended by the child's local name, e.g.
   * "a/b" plus child "c" gives "a/b/c". Returns false only when no group element is obtained, true
   * otherwise even if no child changed anything.
   */
  private boolean mapGroup(final Element sourceElement, final String sourceAttribute,
      final String targetAttribute, final Element targetParent) throws TransformationException {

    AttributeMetadata targetAttributeMetadata =
        getAttributeMetadata(getTarget(), targetAttribute);

    if (!isMultiInstance() && targetAttributeMetadata != null
        && targetAttributeMetadata.supportsMultivalueParent()) {
      throw new TransformationException("Cannot have multi instance parent for mapping "
          + this);
    }

    EnumSet<MappedOrderItemProperty.AttributeModifiers> modifiers;

    // copies, so that adding a modifier below does not change the shared constants
    if (targetAttributeMetadata != null && !targetAttributeMetadata.supportsMultivalue()) {
      modifiers = EnumSet.copyOf(MappedOrderItemProperty.NO_MODIFIERS);
    } else {
      modifiers = EnumSet.copyOf(MappedOrderItemProperty.MULTI_VALUE);
    }

    // CLEAR_CHILD_ELEMENTS is added only when the group has no target parent.
    if (targetParent == null) {
      modifiers.add(MappedOrderItemProperty.AttributeModifiers.CLEAR_CHILD_ELEMENTS);
    }

    final Element targetGroup =
        getTarget()
            .addProperty(targetAttribute)
            .getGroup(OrderItems.getAttributePath(targetAttribute), targetParent, modifiers);

    if (targetGroup == null) {
      return false;
    } else {
      for (Element child : XMLHelper.getChildElements(sourceElement)) {
        map(child, sourceAttribute + '/' + child
            .getLocalName(), targetAttribute + '/' + child
            .getLocalName(), targetGroup);
      }

      return true;
    }
  }

  /**
   * Precedence reads as: no target parent, or (multi-instance and the attribute is the instance
   * key); those cases use the inherited behaviour. Otherwise the value is written under the
   * current target parent, adding MULTI_VALUE to a copy of the modifiers when no metadata is
   * known, so the caller's set is left as it was.
   */
  @Override
  protected Element mapStringValue(final String targetAttribute, final String value,
      final AttributeMetadata metadata,
      final EnumSet<MappedOrderItemProperty.AttributeModifiers> modifiers)
      throws TransformationException {
    if (mappingState.getTargetParentElement() == null || isMultiInstance()
        && getMultiInstanceKeyPath().equals(OrderItems.getAttributePath(targetAttribute))) {
      return super.mapStringValue(targetAttribute, value, metadata, modifiers);
    } else {
      EnumSet<MappedOrderItemProperty.AttributeModifiers> tweakedModifiers;
      if (metadata == null) {
        tweakedModifiers = EnumSet.copyOf(modifiers);
        tweakedModifiers.add(MappedOrderItemProperty.AttributeModifiers.MULTI_VALUE);
      } else {
        tweakedModifiers = modifiers;
      }

      return getTargetProperty().mapAttributeValue(value, targetAttribute,
          tweakedModifiers, mappingState.getTargetParentElement());
    }
  }

  /**
   * Uses the source element's full text content, or null when there is none, passed through
   * applySourceDefault.
   */
  @Override
  protected Object calculateTargetValue() throws TransformationException {

    return applySourceDefault(mappingState.getSourceElement() == null ? null
        : mappingState.getSourceElement().getTextContent());
  }

  /**
   * A value counts as default when either the inherited check or the source-default check says so.
   */
  @Override
  protected boolean isDefaultValue() {
    return super.isDefaultValue() || isSourceDefaultValue();
  }

  /**
   * During the recursive walk the state's extended paths replace the rule item's paths.
   */
  @Override
  protected String getSourceAttribute() throws TransformationException {
    return mappingState == null ? super.getSourceAttribute() : mappingState.getSourceAttribute();
  }

  @Override
  protected String getTargetAttribute() throws TransformationException {
    return mappingState == null ? super.getTargetAttribute() : mappingState.getTargetAttribute();
  }

  @Override
  protected MappingPropertyRefType getSourcePropertyRef() {
    return getRuleItem().getSourcePropertyRef();
  }

  @Override
  protected MappingPropertyRefType getTargetPropertyRef() {
    return getRuleItem().getTargetPropertyRef();
  }

  @Override
  public CopyValueMappingRuleItemType getRuleItem() {
    return ruleItem;
  }

  @Override
  public String forwardMap(final String attributeValue) {
    return attributeValue;
  }

  @Override
  public String reverseMap(final String attributeValue) {
    return attributeValue;
  }

  /**
   * Immutable snapshot of the element currently being mapped; a new one is built for each leaf
   * rather than mutating the old one.
   */
  private static class MappingState {

    private final String sourceAttribute;

    private final String targetAttribute;

    private final Element sourceElement;

    private final Element targetParentElement;

    public MappingState(final String sourceAttribute, final String targetAttribute,
        final Element sourceElement, final Element targetParentElement) {
      this.sourceAttribute = sourceAttribute;
      this.targetAttribute = targetAttribute;
      this.sourceElement = sourceElement;
      this.targetParentElement = targetParentElement;
    }

    public String getSourceAttribute() {
      return sourceAttribute;
    }

    public String getTargetAttribute() {
      return targetAttribute;
    }

    public Element getSourceElement() {
      return sourceElement;
    }

    public Element getTargetParentElement() {
      return targetParentElement;
    }
  }
}

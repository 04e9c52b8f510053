package oracle.communications.ordermanagement.model.datadictionary.complextype.template;

import com.metasolv.oms.orderModel.x2002.x06.x25.ViewRuleType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.base.AbstractViewNode;
import com.brivanex.oms.model.order.base.BaseOrderViewTemplate;
import com.brivanex.oms.model.order.base.GroupViewNode;
import com.brivanex.oms.model.order.base.ReferenceViewNode;
import com.brivanex.oms.model.order.base.RootViewNode;
import com.brivanex.oms.model.order.base.ValueViewNode;
import com.oracle.xmlns.communications.ordermanagement.model.NamedElementType;
import com.oracle.xmlns.communications.ordermanagement.model.SimpleElementType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeElementAttribute;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.ComplexRootViewNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.ComplexViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class intended to give all mechanism on creating a View nodes as well as
 * propagating attribute values from the ComplexTypeElementAttribute.
 */
public final class ViewNodeFactory {

  /** Local LOGGER. */
  private static final Log LOG = LogFactory.getLog(ViewNodeFactory.class);

  /**
   * Stands in for an unbounded maximum; getMax maps any negative maxOccurs to this value.
   */
  protected static final int DEFAULT_UNBOUNDED = 999999999;
  /**
   * Maximum used when the schema element sets no maxOccurs.
   */
  protected static final int DEFAULT_MAX = 1;
  /**
   * Minimum used when minOccurs is unset or negative.
   */
  protected static final int DEFAULT_MIN = 0;
  /**
   * Editability used when neither an override attribute nor the element sets it.
   */
  protected static final boolean DEFAULT_EDITABLE = true;

  /**
   * Protected rather than private, so the class cannot be instantiated outside its package or
   * subclasses; being final, it has no subclasses.
   */
  protected ViewNodeFactory() {
    // protect utility class
  }

  /**
   * Create a RootViewNode with the given parameter.
   * 
   * @param otNode
   * @param viewTemplate
   * @param orderTypeId
   * @param orderSourceId
   * @return
   */
  public static RootViewNode createRootViewNode(final OrderTemplateNode otNode,
      final ViewTemplate viewTemplate, final long orderTypeId, final long orderSourceId) {
    return new RootViewNode(otNode, viewTemplate, orderTypeId, orderSourceId);
  }

  /**
   * Create a ReferenceViewNode with the given parameter.
   * 
   * @param otNode
   * @param viewTemplate
   * @param orderTypeId
   * @param orderSourceId
   * @return
   */
  public static ReferenceViewNode createReferenceViewNode(final OrderTemplateNode otNode,
      final ViewTemplate viewTemplate, final long orderTypeId, final long orderSourceId) {
    return new ReferenceViewNode(otNode, viewTemplate, orderTypeId, orderSourceId);
  }

  /**
   * Create a GroupViewNode with the given parameter.
   * 
   * @param otNode
   * @param viewTemplate
   * @param orderTypeId
   * @param orderSourceId
   * @return
   */
  public static GroupViewNode createGroupViewNode(final OrderTemplateNode otNode,
      final ViewTemplate viewTemplate, final long orderTypeId, final long orderSourceId) {
    return new GroupViewNode(otNode, viewTemplate, orderTypeId, orderSourceId);
  }

  /**
   * Create a ValueViewNode with the given parameter.
   * 
   * @param otNode
   * @param viewTemplate
   * @param orderTypeId
   * @param orderSourceId
   * @return
   */
  public static ValueViewNode createValueViewNode(final OrderTemplateNode otNode,
      final ViewTemplate viewTemplate, final long orderTypeId, final long orderSourceId) {
    return new ValueViewNode(otNode, viewTemplate, orderTypeId, orderSourceId);
  }

  /**
   * Create a ComplexViewNode with the given parameter.
   * 
   * @param otNode
   * @param viewTemplate
   * @param orderTypeId
   * @param orderSourceId
   * @return
   */
  public static ComplexViewNode createComplexViewNode(final OrderTemplateNode otNode,
      final ViewTemplate viewTemplate, final long orderTypeId, final long orderSourceId) {
    return new ComplexViewNode(otNode, viewTemplate, orderTypeId, orderSourceId);
  }

  /**
   * create a ComplexRootViewNode with the given parameter.
   * 
   * @param otNode
   * @param viewTemplate
   * @param orderTypeId
   * @param orderSourceId
   * @return
   */
  public static ComplexRootViewNode createComplexRootViewNode(final OrderTemplateNode otNode,
      final ViewTemplate viewTemplate, final long orderTypeId, final long orderSourceId) {
    return new ComplexRootViewNode(otNode, viewTemplate, orderTypeId, orderSourceId);
  }

  /**
   * Build path for given parameter.
   * 
   * @param parentPath the parent path
   * @param type The named element type
   * @return
   */
  public static String buildPath(final String parentPath, final NamedElementType type) {
    // Appends "/" plus the element name, so a parent path "/order" and name "line" give
    // "/order/line"; this is the key form looked up in the override map.
    final StringBuilder nodePath = new StringBuilder(parentPath);
    nodePath.append("/").append(type.getName());
    return nodePath.toString();
  }

  /**
   * Get a maximum instance number.
   * 
   * @param type
   * @return
   */
  private static int getMax(final NamedElementType type) {
    int maxInst;
    if (type.isSetMaxOccurs()) {
      // The cast truncates to int; a negative result, including one from overflow, is then treated
      // as unbounded below.
      maxInst = (int) type.getMaxOccurs();
    } else {
      maxInst = DEFAULT_MAX;
    }
    // A negative maxOccurs means unbounded, e.g. -1 becomes 999999999.
    if (maxInst < 0) {
      maxInst = DEFAULT_UNBOUNDED;
    }
    return maxInst;
  }

  /**
   * Get a minimum instance number.
   * 
   * @param type
   * @return
   */
  private static int getMin(final NamedElementType type) {
    int minInst;
    if (type.isSetMinOccurs()) {
      // The cast truncates to int; a negative result falls back to the default below.
      minInst = (int) type.getMinOccurs();
    } else {
      minInst = DEFAULT_MIN;
    }
    // Negative minimums are clamped to 0 rather than rejected.
    if (minInst < 0) {
      minInst = DEFAULT_MIN;
    }
    return minInst;
  }

  /**
   * Creates a view node matching the order template node's type and applies
   * instance bounds, default value, editability and rules, with overrides
   * looked up by node path.
   */
  public static AbstractViewNode createNode(final BaseOrderViewTemplate viewTemplate,
      final String nodePath, final OrderTemplateNode otNode, final NamedElementType type,
      final long orderTypeId, final long orderSourceId,
      final Map<String, ComplexTypeElementAttribute> attrOverrideMap, final XMLRule viewRule) {

    // Stays empty for an unknown node type, so the method returns null in that case instead of
    // throwing.
    final ObjectHolder<AbstractViewNode> viewNode = new ObjectHolder<>(null);

    final int maxInst = getMax(type);
    final int minInst = getMin(type);

    // An absent path simply yields no override; a null map would throw here.
    final ComplexTypeElementAttribute overrideAttr = attrOverrideMap.get(nodePath);

    switch (MasterOrderTemplateNode.Type.valueOfTypeCode(otNode.getNodeTypeCode())) {

    case VALUE: {
      final ValueViewNode valueNode = createValueViewNode(otNode, viewTemplate, orderTypeId, orderSourceId);
      viewNode.setObject(valueNode);
      valueNode.setMaxInstances(maxInst);
      valueNode.setMinInstances(minInst);

      final ObjectHolder<String> defaultValue = new ObjectHolder<>(null);
      if (type instanceof SimpleElementType) {
        final SimpleElementType simpleElement = (SimpleElementType) type;
        // An empty default on the schema element counts as no default.
        if (StringUtils.isNotEmpty(simpleElement.getDefaultValue())) {
          defaultValue.setObject(simpleElement.getDefaultValue());
        }
      }
      // override from complexTypeElementAttribute
      if (overrideAttr != null && overrideAttr.getDefaultValue() != null) {
        defaultValue.setObject(overrideAttr.getDefaultValue());
      }
      // setDefaultValue is called only when some default exists, leaving the node's own default
      // untouched otherwise.
      if (defaultValue.getObject() != null) {
        valueNode.setDefaultValue(defaultValue.getObject());
      }
      break;
    }
    case GROUP: {
      final GroupViewNode groupNode = createGroupViewNode(otNode, viewTemplate, orderTypeId, orderSourceId);
      viewNode.setObject(groupNode);
      groupNode.setMaxInstances(maxInst);
      groupNode.setMinInstances(minInst);
      break;
    }
    case COMPLEX_TYPE: {
      final ComplexViewNode complexViewNode = createComplexViewNode(otNode, viewTemplate, orderTypeId, orderSourceId);
      viewNode.setObject(complexViewNode);
      complexViewNode.setMaxInstances(maxInst);
      complexViewNode.setMinInstances(minInst);
      break;
    }
    // The exception is logged, not thrown; no node is built and null is returned.
    default: {
      final ViewNodeCreationException exception = new ViewNodeCreationException(
          "Unknown node type[" + otNode.getNodeTypeCode() + "] encountered on view[" + viewTemplate + "]");
      LOG.error(exception);
      break;
    }
    }

    if (viewNode.getObject() != null) {
      // propagate attribute for common values
      // editable override
      final ObjectHolder<Boolean> editable = new ObjectHolder<>(DEFAULT_EDITABLE);
      // Any override attribute decides editability, even if the schema element also sets it.
      if (overrideAttr != null) {
        editable.setObject(overrideAttr.isEditable());
      } else if (type.isSetEditable()) {
        // not override from otTemplate
        editable.setObject(type.getEditable());
      }
      viewNode.getObject().setEditable(editable.getObject());

      // The view rule is added before the rule definitions from the element and its override.
      if (viewRule != null) {
        viewNode.getObject().addRule(viewRule);
      }
      final Collection<XMLRuleDef> xmlRuleDefs = getXMLRulesDefs(type, overrideAttr);

      // add to the rules from ViewRule
      viewNode.getObject().addRuleDefs(xmlRuleDefs);
    }

    return viewNode.getObject();
  }

  /**
   * Collects rule definitions from the element's own view rules and the override's, keyed by rule
   * type name. An override rule with the same name replaces the local one, so each name appears at
   * most once. The order of the result follows the HashMap, not the declaration order. Rules the
   * factory cannot turn into a definition, returned as null, are dropped.
   */
  public static Collection<XMLRuleDef> getXMLRulesDefs(final NamedElementType type,
      final ComplexTypeElementAttribute overrideAttr) {
    final Collection<XMLRuleDef> xmlRuleDefs = new ArrayList<>();

    // get local value rules
    // Use map to replace override rules
    final Map<String, ViewRuleType> tempViewRuleMap = new HashMap<>();
    final ViewRuleType[] localViewRules = type.getViewRuleArray();
    if (localViewRules != null) {
      for (ViewRuleType viewRule : localViewRules) {
        tempViewRuleMap.put(ComplexTypeElementAttribute.getViewRuleTypeName(viewRule), viewRule);
      }
    }

    // get override value rules
    if (overrideAttr != null) {
      // Put after the local rules so that, for a shared name, the override wins.
      final Collection<ViewRuleType> overrideViewRules = overrideAttr.getViewRules();
      for (ViewRuleType viewRule : overrideViewRules) {
        tempViewRuleMap.put(ComplexTypeElementAttribute.getViewRuleTypeName(viewRule), viewRule);
      }
    }

    // create xmlRuleDefs
    final Collection<ViewRuleType> viewRules = tempViewRuleMap.values();
    for (ViewRuleType viewRule : viewRules) {
      final XMLRuleDef xmlRuleDef = XMLRuleDefFactory.createXMLRuleDef(viewRule);
      if (xmlRuleDef != null) {
        xmlRuleDefs.add(xmlRuleDef);
      }
    }

    return xmlRuleDefs;
  }
}

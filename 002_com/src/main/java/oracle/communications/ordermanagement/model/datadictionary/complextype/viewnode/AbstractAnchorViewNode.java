/*
 * Implements ViewNode by forwarding nearly every query to one wrapped node given at construction,
 * so type, storage, lookups, schema, rules, position and instance bounds all describe that wrapped
 * node. Children, anchors and complex-type flags are left abstract; subclasses such as
 * AnchorViewNode supply them and may override forwarded getters, as it does for getMnemonicPath
 * and getOrderTemplateNode. getDescendantIds is the only logic here: it combines the forwarded
 * node ID with the subclass's children or anchor nodes and recurses through them.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode;

import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.view.rule.CalculateRule;
import com.brivanex.oms.view.rule.ConstraintRule;
import com.brivanex.oms.view.rule.EventRule;
import com.brivanex.oms.view.rule.InformationRule;
import com.brivanex.oms.view.rule.InstanceDeclarationRule;
import com.brivanex.oms.view.rule.LookupRule;
import com.brivanex.oms.view.rule.ReadOnlyRule;
import com.brivanex.oms.view.rule.RelevantRule;
import com.brivanex.oms.view.rule.StyleRule;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

/**
 * Abstract ComplexType Anchor ViewNode wraps a ViewNode for the schema element with COMPLEX TYPE
 * (a.k.a. anchor ViewNode or model ViewNode) and delegates to it.
 * This is a base class for all ViewNode implementations that wraps certain types of ViewNode.
 */
public abstract class AbstractAnchorViewNode implements ViewNode {

  /**
   * Fixed value so that serialized instances stay readable by this class.
   */
  private static final long serialVersionUID = 823533698443536610L;

  /** wrapped ViewNode. */
  private final ViewNode viewNode;

  /**
   * The wrapped node must not be null, because every forwarding method dereferences it on each
   * call.
   */
  public AbstractAnchorViewNode(final ViewNode viewNode) {
    this.viewNode = viewNode;
  }

  /**
   * Gets the wrapped ViewNode.
   * 
   * @return the base anchor node
   */
  @Override
  public ViewNode getBaseAnchorNode() {
    // Returns the wrapped node itself rather than this wrapper, giving callers the underlying node
    // whose answers every forwarding method repeats.
    return viewNode;
  }

  /**
   * From here on, each getter forwards unchanged; a subclass that needs a different answer must
   * override the method, since nothing here consults the subclass state.
   */
  @Override
  public String getMnemonic() {
    return viewNode.getMnemonic();
  }

  @Override
  public int getType() {
    return viewNode.getType();
  }

  @Override
  public boolean isType(final int type) {
    return viewNode.isType(type);
  }

  @Override
  public String getTypeCode() {
    return viewNode.getTypeCode();
  }

  @Override
  public String getBusinessName() {
    return viewNode.getBusinessName();
  }

  @Override
  public int getLength() {
    return viewNode.getLength();
  }

  @Override
  public String getMask() {
    return viewNode.getMask();
  }

  @Override
  public Set<Lookup> getLookups() {
    return viewNode.getLookups();
  }

  @Override
  public Lookup findLookupByCode(final String code) {
    return viewNode.findLookupByCode(code);
  }

  @Override
  public boolean isNumericStorage() {
    return viewNode.isNumericStorage();
  }

  @Override
  public boolean isTextStorage() {
    return viewNode.isTextStorage();
  }

  @Override
  public boolean isClobStorage() {
    return viewNode.isClobStorage();
  }

  @Override
  public long getCartridgeID() {
    return viewNode.getCartridgeID();
  }

  @Override
  public boolean isSignificant() {
    return viewNode.isSignificant();
  }

  @Override
  public List<String> getSchema() {
    return viewNode.getSchema();
  }

  @Override
  public List<URI> getSchemaURI() {
    return viewNode.getSchemaURI();
  }

  @Override
  public List<XQueryExpression> getInsignificantSelectors() {
    return viewNode.getInsignificantSelectors();
  }

  @Override
  public long getDataDictionaryID() {
    return viewNode.getDataDictionaryID();
  }

  /**
   * The rule collections are exactly what the wrapped node returns; nothing from a subclass's
   * extension node is merged in here.
   */
  @Override
  public Collection<ConstraintRule> getConstraintRules() {
    return viewNode.getConstraintRules();
  }

  @Override
  public Collection<ReadOnlyRule> getReadOnlyRules() {
    return viewNode.getReadOnlyRules();
  }

  @Override
  public Collection<RelevantRule> getRelevantRules() {
    return viewNode.getRelevantRules();
  }

  @Override
  public Collection<CalculateRule> getCalculateRules() {
    return viewNode.getCalculateRules();
  }

  @Override
  public Collection<LookupRule> getLookupRules() {
    return viewNode.getLookupRules();
  }

  @Override
  public Collection<StyleRule> getStyleRules() {
    return viewNode.getStyleRules();
  }

  @Override
  public Collection<EventRule> getEventRules() {
    return viewNode.getEventRules();
  }

  @Override
  public Collection<InformationRule> getInformationRules() {
    return viewNode.getInformationRules();
  }

  @Override
  public Collection<InstanceDeclarationRule> getInstanceDeclarationRules() {
    return viewNode.getInstanceDeclarationRules();
  }

  @Override
  public Collection<XMLRule> getAllRules() {
    return viewNode.getAllRules();
  }

  @Override
  public ViewTemplate getViewTemplate() {
    return viewNode.getViewTemplate();
  }

  /**
   * The parent is the wrapped node's parent, so AnchorViewNode's mnemonic path, which prepends its
   * parent's path, is built on the wrapped node's parent.
   */
  @Override
  public ViewNode getParent() {
    return viewNode.getParent();
  }

  @Override
  public MnemonicPath getMnemonicPath() {
    return viewNode.getMnemonicPath();
  }

  @Override
  public String getXPathFromRoot() {
    return viewNode.getXPathFromRoot();
  }

  @Override
  public Long[] getIndexesFromRoot() {
    return viewNode.getIndexesFromRoot();
  }

  @Override
  public ViewNode getRoot() {
    return viewNode.getRoot();
  }

  @Override
  public boolean isEditable() {
    return viewNode.isEditable();
  }

  @Override
  public int getPosition() {
    return viewNode.getPosition();
  }

  @Override
  public int getMaxInstances() {
    return viewNode.getMaxInstances();
  }

  @Override
  public int getMinInstances() {
    return viewNode.getMinInstances();
  }

  @Override
  public String getDefaultValue() {
    return viewNode.getDefaultValue();
  }

  /**
   * getDescendantIds uses this as the wrapper's own ID, so the set it returns contains the wrapped
   * node's ID.
   */
  @Override
  public long getNodeID() {
    return viewNode.getNodeID();
  }

  /**
   * The deprecated int-code variants still forward, so old callers get the same answer as the
   * wrapped node.
   */
  @Override
  @Deprecated
  public int getNodeType() {
    return viewNode.getNodeType();
  }

  @Override
  public boolean isNodeType(final MasterOrderTemplateNode.Type type) {
    return viewNode.isNodeType(type);
  }

  @Override
  @Deprecated
  public boolean isNodeType(final int type) {
    return viewNode.isNodeType(type);
  }

  @Override
  public String getNodeTypeCode() {
    return viewNode.getNodeTypeCode();
  }

  @Override
  public int getTotalRuleCount() {
    return viewNode.getTotalRuleCount();
  }

  @Override
  public long getOrderTypeId() {
    return viewNode.getOrderTypeId();
  }

  @Override
  public long getOrderSourceId() {
    return viewNode.getOrderSourceId();
  }

  /**
   * AnchorViewNode overrides this to return its own stored order template node instead of the
   * wrapped node's.
   */
  @Override
  public OrderTemplateNode getOrderTemplateNode() {
    return viewNode.getOrderTemplateNode();
  }

  @Override
  public boolean isComplexTypeChildElement() {
    return viewNode.isComplexTypeChildElement();
  }

  @Override
  public String getElementContext() {
    return viewNode.getElementContext();
  }

  /**
   * Collects this node's ID plus the IDs of every descendant, recursing through children. Example:
   * ID 5 with children 7 and 3, where 3 has child 9, yields {3, 5, 7, 9}; a duplicate ID is kept
   * once.
   */
  @Override
  public Set<Long> getDescendantIds() {
    // use TreeSet to make sure that the returned child nodeIds
    // has uniform order of the node IDs in each call.
    final Set<Long> nodeIdList = new TreeSet<>();
    // The node's own ID goes in first, so even a node with no children returns a one-element set.
    nodeIdList.add(getNodeID());

    final List<ViewNode> children = new ArrayList<>();

    // A container does not take its own children; it takes the children of each anchor node, so
    // the anchor nodes' own IDs enter the set only if those children report them. AnchorViewNode
    // reports false here and an empty anchor list.
    if (isComplexTypeContainer()) {
      final List<ViewNode> anchorViewNodes = getAnchorNodes();
      for (final ViewNode anchorViewNode : anchorViewNodes) {
        children.addAll(anchorViewNode.getChildren());
      }
    } else {
      // For AnchorViewNode these are the extension root's children.
      children.addAll(getChildren());
    }

    for (final ViewNode child : children) {
      // Each child computes its own subtree, so the node graph must be a tree; there is no visited
      // check to stop a loop.
      final Set<Long> childNodeIdList = child.getDescendantIds();
      nodeIdList.addAll(childNodeIdList);
    }

    // A new set is built on every call and handed out read-only, so callers cannot change it.
    return Collections.unmodifiableSet(nodeIdList);
  }
}

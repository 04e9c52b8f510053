package oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode;

import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.base.AbstractViewNode;

import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.model.order.ViewNode;

/**
 * AnchorViewNode wraps a ViewNode for the schema element with COMPLEX TYPE.
 * It is a ComplexType Anchor ViewNode for root complextType schema element.
 * It wraps a ViewNode and an extension ComplexRootViewNode (built up from OTNodes).
 */
public class AnchorViewNode extends AbstractAnchorViewNode {

  private static final long serialVersionUID = 551740955602255345L;

  /** A ViewNode built up from OTNodes. */
  private final ComplexRootViewNode cxRootView;

  private String xPathMnemonic = null;

  private MnemonicPath mnemonicPath = null;

  /** Marks this anchor as a root complex type. */
  private final boolean rootComplexType = true;

  /** Marks this anchor as not being a complex type container. */
  private final boolean complexTypeContainer = false;

  /** OTNode to store alongside with the anchor ViewNode's OT order template node */
  private final OrderTemplateNode anchorOtNode;

  /**
   * Constructor.
   * 
   * @param viewNode     A ViewNode to wrap.
   * @param anchorOtNode OTNode to store alongside with the anchor ViewNode's OT order template
   *                     node
   * @param cxRootView   An extension ComplexRootViewNode (built up from OTNodes) to use
   */
  public AnchorViewNode(final ViewNode viewNode, final OrderTemplateNode anchorOtNode,
      final ComplexRootViewNode cxRootView) {

    // The wrapped node supplies mnemonic, type and other base data; children and type names come
    // from cxRootView instead.
    super(viewNode);

    // store extension root node
    this.cxRootView = cxRootView;

    // make extension root node aware of the parent
    this.cxRootView.setParent(this);

    // This overrides the wrapped node's template node, as returned by getOrderTemplateNode.
    this.anchorOtNode = anchorOtNode;

    // make extension children aware of the parent
    for (final ViewNode motChild : this.cxRootView.getChildrenDef()) {
      ((AbstractViewNode) motChild).setParent(this);
    }
  }

  /** {@inheritDoc} */
  @Override
  public ViewNode getExtendAnchorNode() {
    return cxRootView;
  }

  /** {@inheritDoc} */
  @Override
  public String getComplexTypeName() {
    return cxRootView.getComplexTypeName();
  }

  /** {@inheritDoc} */
  @Override
  public String getComplexTypeNamespace() {
    return cxRootView.getComplexTypeNamespace();
  }

  /** {@inheritDoc} */
  @Override
  public List<ViewNode> getChildren() {
    return cxRootView.getChildren();
  }

  /** {@inheritDoc} */
  @Override
  public ViewNode findChild(final String mnemonic) {
    return cxRootView.findChild(mnemonic);
  }

  /** {@inheritDoc} */
  @Override
  public ViewNode findChild(final String mnemonic, final String typeName, final String typeNs) {
    return cxRootView.findChild(mnemonic, typeName, typeNs);
  }

  /** {@inheritDoc} */
  @Override
  public ViewNode findDescendant(final MnemonicPath path) {
    return cxRootView.findDescendant(path);
  }

  /** {@inheritDoc} */
  @Override
  public List<ViewNode> getChildrenDef() {
    return cxRootView.getChildrenDef();
  }

  /** {@inheritDoc} */
  @Override
  public MnemonicPath getMnemonicPath() {
    // Cached on first call; later changes to the parent's path are not reflected.
    if (mnemonicPath == null) {

      // For generating XPath we need own mnemonic and typeName+Namespace
      final String mnemonic = getXPathMnemonic();
      mnemonicPath = new MnemonicPath(mnemonic);

      // parent path
      final ViewNode parent = getParent();
      if (parent != null) {
        // Prepends the parent's path, so the result runs from the root down to this node.
        mnemonicPath = mnemonicPath.prepend(parent.getMnemonicPath());
      }
    }

    return mnemonicPath;
  }

  /**
   * Generate XPath's mnemonic part.
   * 
   * @return An XPath's mnemonic part
   */
  private String getXPathMnemonic() {
    if (xPathMnemonic == null) {
      // Yields mnemonic[@type='{namespace}name'], e.g. item[@type='{urn:x}Addr']; this qualifies
      // the step by complex type so anchors sharing a mnemonic stay distinct.
      final StringBuilder mnemonicBuilder = new StringBuilder(getMnemonic());
      mnemonicBuilder.append("[@").append("type");
      mnemonicBuilder.append("='{").append(getComplexTypeNamespace()).append("}")
          .append(getComplexTypeName()).append("']");
      this.xPathMnemonic = mnemonicBuilder.toString();
    }
    return this.xPathMnemonic;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isRootNode() {
    // an anchor node is never reported as a root node
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isRootComplexType() {
    // Always true for this class.
    return rootComplexType;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isComplexTypeContainer() {
    // Always false, so getDescendantIds walks getChildren rather than anchor nodes.
    return complexTypeContainer;
  }

  /** {@inheritDoc} */
  @Override
  public ViewNode findAnchorNode(final String typeName, final String typeNs) {
    // findAnchorNode() returns anchor node corresponding to
    // the type and namespace, which does not exist
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public List<ViewNode> getAnchorNodes() {
    // getDescendantIds() simply checks whether the ViewNode isComplexTypeContainer and call
    // getAnchorNodes() to get the list of anchor nodes. Now we just need to make sure
    // it returns empty List and does not throw exception
    return Collections.<ViewNode>emptyList();
  }

  /**
   * Returns the separately stored anchor template node, not the wrapped node's.
   */
  @Override
  public OrderTemplateNode getOrderTemplateNode() {
    return anchorOtNode;
  }
}

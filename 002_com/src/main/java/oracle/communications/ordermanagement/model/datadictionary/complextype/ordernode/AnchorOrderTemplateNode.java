/*
 * Makes an order template node act as an anchor whose structure comes from one complex root node
 * given at construction. Child and descendant lookup, complex type name and namespace, master
 * children, keys, data change notifications and jeopardy definitions are all passed straight to
 * that root. The constructor reparents the root and its complex element children onto this anchor.
 * Only the relative path and the mnemonic path are built here. Both are built on first use and
 * then cached, so the type name, namespace and parent must be final before either is first read.
 * Both multi-anchor queries return no nodes.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;

import org.jaxen.XPath;

/**
 * Data model object that represents anchor order templates
 *
 */
public class AnchorOrderTemplateNode extends AbstractAnchorOrderTemplateNode {

	private static final long serialVersionUID = 8131639140706175482L;

	// The "pseudo" COT root that this order template delegates to
	private final ComplexRootOrderTemplateNode complexRootNode;

	// Memoised items
	private String 								xPathMnemonic			= null;
	/**
	 * Both caches are private and are written only by their getters, so once filled they keep
	 * their first value even if the parent or type changes later.
	 */
	private MnemonicPath 						mnemonicPath 			= null;	

	/**
	 * Constructor
	 * 
	 * @param otNode
	 * @param complexRootNode
	 */
	public AnchorOrderTemplateNode(final OrderTemplateNode otNode, final ComplexRootOrderTemplateNode complexRootNode) {

		// Order type and order source are copied from the wrapped node, so this anchor reports the
		// same values as the template it replaces.
		super(otNode, true, false, otNode.getOrderType(), otNode.getOrderSource());

		this.complexRootNode = complexRootNode;
		// The root's parent is set to this anchor, which makes path building from the root reach
		// the anchor and its parents.
		this.complexRootNode.setParent(this);

		for (final AbstractComplexOrderTemplateNode otChildNode : this.complexRootNode.getComplexElementChildren()) {
			// The direct complex element children are also pointed at this anchor rather than at
			// the root, so walking up from a child skips the root and lands here.
			otChildNode.setParent(this);
		}
	}

	public ComplexRootOrderTemplateNode getComplexRootNode() {
		return complexRootNode;
	}

	@Override
	public Collection<OrderTemplateNode> getChildren() {
		return complexRootNode.getChildren();
	}

	@Override
	public OrderTemplateNode findDescendant(final MnemonicPath nmnPath, final long cartridgeID) {
		return complexRootNode.findDescendant(nmnPath, cartridgeID);
	}

	@Override
	public OrderTemplateNode findChild(final String mnm, final String complexTypeName, final String complexTypeNs, final long cartridgeID) {
		return complexRootNode.findChild(mnm, complexTypeName, complexTypeNs, cartridgeID);
	}

	/*
	 * (non-Javadoc)
	 * @see oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AbstractComplexOrderTemplateNode#getComplexTypeName()
	 */
	@Override
	public String getComplexTypeName() {
		return complexRootNode.getComplexTypeName();
	}

	/*
	 * (non-Javadoc)
	 * @see oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AbstractComplexOrderTemplateNode#getComplexTypeNamespace()
	 */
	@Override
	public String getComplexTypeNamespace() {
		return complexRootNode.getComplexTypeNamespace();
	}

	@Override
	public Collection<OrderTemplateNode> getChildren(final OrderTemplates orderTemplates) {
		// The order templates argument is ignored; the result is the same as the no-argument
		// getChildren, which comes from the complex root.
		return this.getChildren();
	}
	
	@Override
	public MasterOrderTemplateNode findMotChildDef(final String mnm, final long cartridgeID) {
		return complexRootNode.findMotChildDef(mnm, cartridgeID);
	}

	@Override
	public Collection<MasterOrderTemplateNode> getMotChildrenDef() {
		return complexRootNode.getMotChildrenDef();
	}

	@Override
	public MnemonicPath getMnemonicPath() {

		// The path is built once from this node's relative path. When there is a parent, the
		// parent's full mnemonic path is put in front of it. With no parent, the path holds only
		// this node's own segment.
		if (this.mnemonicPath == null) {

			final String mnemonic = this.getRelativePath();

			this.mnemonicPath = new MnemonicPath(mnemonic);

			MasterOrderTemplateNode parent = this.getParent();

			if (parent != null) {

				this.mnemonicPath = this.mnemonicPath.prepend(parent.getMnemonicPath());
			}
		}

		return mnemonicPath;
	}

	@Override
	public String getRelativePath() {

		if (xPathMnemonic == null) {

			final StringBuilder mnemonicBuilder =  new StringBuilder(getMnemonic());

			// The segment has the form mnemonic[@type='{namespace}name']. For example, mnemonic
			// "address", namespace "urn:x" and type "AddressType" give
			// address[@type='{urn:x}AddressType']. A null namespace or name would be appended as
			// the text "null".
			mnemonicBuilder.append("[@").append("type").append("='{");
			mnemonicBuilder.append(getComplexTypeNamespace()).append("}").append(getComplexTypeName()).append("']");

			xPathMnemonic = mnemonicBuilder.toString();
		}

		return xPathMnemonic;
	}

	@Override
	public Collection<XPath> getKeys() {
		return complexRootNode.getKeys();
	}

	@Override
	public boolean hasKeys() {
		return complexRootNode.hasKeys();
	}

	@Override
	public void addDataChangeNotification(final DataChangeNotificationDef notification) {
		complexRootNode.addDataChangeNotification(notification);
	}

	@Override
	public Collection<DataChangeNotificationDef> getDataChangeNotifications() {
		return complexRootNode.getDataChangeNotifications();
	}

	@Override
	public boolean hasDataChangeNotifications() {
		return complexRootNode.hasDataChangeNotifications();
	}
	
	@Override
	public OrderTemplateNode findAnchorOrderTemplateNode(String lookupKey, String complexTypeNs) {
		return null;	// N/A for anchor nodes, only multi-anchor nodes
	}

	@Override
	public List<OrderTemplateNode> getAnchorNodes() {
		return Collections.emptyList();	// N/A for single anchor nodes, only multi
	}

	@Override
	public void addOrderJeopardyDefinition(final OrderJeopardyDefinition orderJeopardyDef) {
		complexRootNode.addOrderJeopardyDefinition(orderJeopardyDef);
	}

	@Override
	public Collection<OrderJeopardyDefinition> getOrderJeopardyDefinitions() {
		return complexRootNode.getOrderJeopardyDefinitions();
	}

	@Override
	public boolean hasOrderJeopardyDefinitions() {
		return complexRootNode.hasOrderJeopardyDefinitions();
	}

}

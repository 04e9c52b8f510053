package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.jaxen.XPath;

/**
 * OrderTemplateNode for ComplexType instances. This represents the data structure defined for an ComplexType instance referenced
 * by an Attribute. The children of this node represent the child Attributes defined for the ComplexType.
 * 
 */
public class AbstractComplexOrderTemplateNode extends AbstractBaseOrderTemplateNode {

    private static final long serialVersionUID = -7627972406329126337L;
    /** Cartridge which contains the underlying ComplexType definition used for this node */
    private final long cartridgeId;
    /** Child MotOrderTemplateNodes stored based on their mnemonic */
    private final Map<String, AbstractComplexOrderTemplateNode> motChilds = new HashMap<String, AbstractComplexOrderTemplateNode>();
    /** Cached child nodes, with anchor nodes substituted where applicable */
    private List<OrderTemplateNode> motOrderedChilds = null;

    /** Parent node of this node */
    private OrderTemplateNode parent = null;

    /**
     * Constructs a new AbstractComplexOrderTemplateNode instance.
     * 
     * @param motNode the master order template node of the node.
     * @param orderType the order type of the node.
     * @param orderSource the order source of the node.
     * @param cartridgeId the cartridge containing the Mot definitions.
     */
    public AbstractComplexOrderTemplateNode(MasterOrderTemplateNode motNode, long orderType, long orderSource, long cartridgeId) {

        // Each master child gets a matching order template child here, so the order template tree
        // mirrors the master tree as it stands at construction.
        super(motNode, orderType, orderSource);
        this.cartridgeId = cartridgeId;
        for (MasterOrderTemplateNode cMotNode : motNode.getMotChildrenDef()) {
            ComplexOrderTemplateNode cOtNode = ComplexOrderTemplateNode.createComplexOrderTemplateNode(cMotNode, orderType, orderSource, cartridgeId);
            this.addChild(cOtNode);
        }
    }

    @Override
    public long getCartridgeID() {

        return this.cartridgeId;
    }

    @Override
    public boolean isSignificant() {

        return getMasterOrderTemplateNode().isSignificant();
    }

    @Override
    public int getPosition() {

        return getMasterOrderTemplateNode().getPosition();
    }

    @Override
    public Collection<XPath> getKeys() {

        return getMasterOrderTemplateNode().getKeys();
    }

    @Override
    public OrderTemplateNode getReferencedOrderTemplateNode() {

        // Always null, since complex type nodes are never the target of a reference.
        return null; // ComplextTypes cannot be referenced
    }

    /**
     * Retrieves the underlying child MOT nodes for the ComplexType.
     * 
     * @return the collection of ComplexType child MOT nodes.
     */
    public Collection<AbstractComplexOrderTemplateNode> getComplexElementChildren() {

        // A live view of the backing map, not a copy.
        return this.motChilds.values();
    }

    /**
     * Retrieves a child MOT node from the ComplexType by mnemonic.
     * 
     * @param mnemonic the mnemonic of the MOT to retrieve.
     * @return the child MOT.
     */
    public AbstractComplexOrderTemplateNode findComplexElementChild(String mnemonic) {

        return this.motChilds.get(mnemonic);
    }

    /**
     * Links this node to its parent node.
     * 
     * @param parent the parent MOT node.
     */
    public void setParent(OrderTemplateNode parent) {

        this.parent = parent;
    }

    /**
     * Links this node to its child node.
     * 
     * @param child the child MOT node.
     */
    public void addChild(AbstractComplexOrderTemplateNode child) {

        if (child != null) {
            // Adding a child also links it back to this node as its parent; a duplicate mnemonic
            // replaces the earlier child.
            this.motChilds.put(child.getMnemonic(), child);
            child.setParent(this);
        }
    }

    @Override
    public OrderTemplateNode getParent() {

        return this.parent;
    }

    @Override
    public OrderTemplateNode findChild(String mnemonic, String typeName, String typeNs, long cartridgeID) {

        ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
        try {
            // Entered for the requested cartridge and always exited in finally, so the context
            // never stays active past this call.
            sctx.setObject(SolutionContext.enterSolutionContext(cartridgeID));

            ObjectHolder<OrderTemplateNode> foundNode = new ObjectHolder<OrderTemplateNode>(null);

            OrderTemplateNode child = findComplexElementChild(mnemonic);

            if (child != null) {
                foundNode.setObject(child);

                ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<MasterOrderTemplateNode>(child);
                // A reference child takes its base type from the referenced master node.
                if (child.isNodeType(Type.REFERENCE)) {
                    motNode.setObject(child.getReferencedMotNode());
                }


                ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
                String baseTypeName = motNode.getObject().getComplexTypeName();
                String baseTypeNs = motNode.getObject().getComplexTypeNamespace();

                if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs) && complexTypeMgr.isExtend(baseTypeName, baseTypeNs, typeName, typeNs)) {

                    OrderTemplates orderTemplates = OrderTemplates.getInstance();
                    OrderTemplateNode anchorOtNode = orderTemplates.findAnchorOrderTemplateNode(getOrderType(), getOrderSource(), child, typeName, typeNs);
                    // Replace found node
                    foundNode.replaceIfNotNull(anchorOtNode);

                }
            }

            return foundNode.getObject();

        } finally {
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    }


    @Override
    public Collection<OrderTemplateNode> getChildren(OrderTemplates orderTemplates) {

        // Computed once; the order template passed on later calls has no effect on the cached
        // result.
        if (motOrderedChilds == null) {
            List<OrderTemplateNode> newOrderedChilds = new ArrayList<OrderTemplateNode>();
            for (OrderTemplateNode child : this.motChilds.values()) {

                ObjectHolder<OrderTemplateNode> childNode = createOrderTemplateNodetHolder(child);

                ObjectHolder<MasterOrderTemplateNode> motNode = createMasterOrderTemplateNodetHolder(child);
                if (child.isNodeType(Type.REFERENCE)) {
                    motNode.setObject(child.getReferencedMotNode());
                }

                ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
                try {
                    // Each child is resolved in the context of its own cartridge, which may differ
                    // from this node's.
                    sctx.setObject(SolutionContext.enterSolutionContext(motNode.getObject().getCartridgeID()));

                    ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
                    String baseTypeName = motNode.getObject().getComplexTypeName();
                    String baseTypeNs = motNode.getObject().getComplexTypeNamespace();

                    // A complex type with a registered entity is swapped for its multi-anchor
                    // node, falling back to the plain child when none is found.
                    if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs) && (complexTypeMgr.getEntity(baseTypeName, baseTypeNs) != null)) {
                        MultiAnchorOrderTemplateNode superAnchorOtNode = getMultiAnchorOrderTemplateNode(child, baseTypeName, baseTypeNs);
                        // replace chosen node with super anchor node
                        childNode.replaceIfNotNull(superAnchorOtNode);
                    }

                } finally {
                    SolutionContext.exitSolutionContext(sctx.getObject());
                }

                newOrderedChilds.add(childNode.getObject());
            }

            this.motOrderedChilds = newOrderedChilds;
        }

        return Collections.unmodifiableCollection(this.motOrderedChilds);
    }
}

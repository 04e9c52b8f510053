/*
 * Models a view node that holds child view nodes, indexed by mnemonic for lookup and kept in
 * insertion order for the definition list. Children are registered through addChildren, which sets
 * this node as their parent and clears the cached sorted list. findChild resolves a mnemonic,
 * optionally narrowed to a complex type. getChildren builds a position-sorted list in which each
 * complex-type child is replaced by one node grouping its concrete-type anchors. Both complex-type
 * paths dereference the static order view template accessor, so it must be set first, and they
 * enter the child's cartridge solution context around the type lookups.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.AnchorViewNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.MultiAnchorViewNode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.util.ObjectHolder;

/**
 * This class represents the model of the runtime ordering view node that contains child nodes.
 */
public abstract class AbstractContainerViewNode extends AbstractViewNode {

    private static final long serialVersionUID = 4552138961886763239L;

    /** Map containing the mnemonic as index and child nodes as value */
    private final Map<String, ViewNode> motChildren = new HashMap<String, ViewNode>();
    
    /**
     * Insertion-ordered record of every added child. Unlike the map, a repeated mnemonic adds a
     * second entry here instead of replacing the first.
     */
    private final List<ViewNode> motChildrenList = new ArrayList<ViewNode>();

    /** List which contains sorted list of child view nodes */
    private List<ViewNode> sortedChildrenList = null;

    /**
     * The order view template accessor.
     */
    private static IDEntityMetaDataAccessor<OrderViewTemplate> orderViewTemplateAccessor;
    
    /**
     * Set the order view template accessor.
     * 
     * @param orderViewTemplateAccessor the Order View Template accessor
     */
    public static void setOrderViewTemplateAccessor(
            IDEntityMetaDataAccessor<OrderViewTemplate> orderViewTemplateAccessor) {
        // The field is static, so one accessor serves every container node; findChild and
        // getChildren call resolve on it for complex-type children.
        AbstractContainerViewNode.orderViewTemplateAccessor = orderViewTemplateAccessor;
    }

    /**
     * @see AbstractViewNode#AbstractViewNode(OrderTemplateNode, ViewTemplate, long, long)
     */
    public AbstractContainerViewNode(OrderTemplateNode orderTemplateNode, ViewTemplate viewTemplate,
            final long orderTypeId, final long orderSourceId) {
        super(orderTemplateNode, viewTemplate, orderTypeId, orderSourceId);
    }

    /**
     * Add child view nodes to this view node.
     * 
     * @param childNodes
     *            The child nodes to add
     */
    public void addChildren(Collection<AbstractViewNode> childNodes) {
        // A null collection is ignored and leaves the cached sorted list as it was.
        if (childNodes != null) {
            for (AbstractViewNode child : childNodes) {
                // A later child with the same mnemonic replaces the earlier one in the map, so
                // findChild and getChildren see only the last, while motChildrenList keeps both.
                motChildren.put(child.getMnemonic(), child);
                child.setParent(this);
                motChildrenList.add(child);
            }
            // Clearing the cache makes the next getChildren call rebuild the list with the new
            // children.
            sortedChildrenList = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public ViewNode findChild(String mnemonic) {
        // Plain map lookup with no type resolution; an unknown mnemonic gives null.
        return motChildren.get(mnemonic);
    }

    /** {@inheritDoc} */
    @Override
    public ViewNode findChild(String mnemonic, String typeName, String typeNs) {

        // The result stays null unless a branch below sets it, so an unknown mnemonic gives null.
        ObjectHolder<ViewNode> foundNode = new ObjectHolder<ViewNode>(null);
        ViewNode child = motChildren.get(mnemonic);
        if (child != null) {
            OrderTemplateNode otMode = child.getOrderTemplateNode();

            ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<MasterOrderTemplateNode>(otMode);
            // For a reference node, the type checks use the referenced master node. The reference
            // child becomes the provisional result and is kept if the complex-type branch finds no
            // match.
            if (child.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
                motNode.setObject(otMode.getReferencedMotNode());

                foundNode.setObject(child);
            }

            // A complex-type child is resolved to an anchor for the requested type. Any other
            // child is returned as it is.
            if (motNode.getObject().isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
                ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
                try {
                    // The child's cartridge context is entered so the complex type manager
                    // resolves names there. The finally block exits it even when a lookup throws;
                    // if entering itself failed, null is passed to exit.
                    sctx.setObject(SolutionContext.enterSolutionContext(motNode.getObject().getCartridgeID()));
                    ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
                    String baseTypeName = motNode.getObject().getComplexTypeName();
                    String baseTypeNs = motNode.getObject().getComplexTypeNamespace();
                    if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs)) {
                        // The requested type must extend the child's base type and must not be
                        // abstract. An abstract type falls through to the omsAny check below.
                        if (complexTypeMgr.isExtend(baseTypeName, baseTypeNs, typeName, typeNs)
                                && !complexTypeMgr.isAbstract(typeName, typeNs)) {
                            ViewTemplate viewTemplate = child.getViewTemplate();
                            OrderViewTemplate ordViewTemplate = orderViewTemplateAccessor.resolve(
                                    viewTemplate.getID(), child.getOrderTypeId(), child.getOrderSourceId());
                            // Any value the template returns becomes the result, including null
                            // when no anchor exists for that type.
                            ViewNode ancharViewNode = ordViewTemplate.getAnchorViewNode(child, typeName, typeNs);
                            foundNode.setObject(ancharViewNode);
                        } else if ("omsAny".equals(typeName)
                                && "urn:com:metasolv:oms:xmlapi:1".equals(typeNs)) {
                            // The omsAny type in this namespace matches a complex-type child and
                            // returns the child itself rather than an anchor.
                            foundNode.setObject(child);
                        }
                    }
                } finally {
                    SolutionContext.exitSolutionContext(sctx.getObject());
                }
            } else {
                foundNode.setObject(child);
            }
        }
        return foundNode.getObject();
    }

    /** {@inheritDoc} */
    @Override
    public String getDefaultValue() {
        // A container holds no value of its own, so its default is always null.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public List<ViewNode> getChildren() {

        // Built once and cached. The cached list is unmodifiable; adding children clears the
        // cache so it is rebuilt here.
        if (sortedChildrenList == null) {
            // The list is built locally and cached only at the end. If a lookup throws partway,
            // the cache stays null and the next call retries.
            List<ViewNode> newSortedChildrenList = new ArrayList<ViewNode>();
            for (ViewNode child : motChildren.values()) {
                ObjectHolder<ViewNode> vNode = new ObjectHolder<ViewNode>(child);

                OrderTemplateNode otMode = child.getOrderTemplateNode();
                ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<MasterOrderTemplateNode>(otMode);
                // The reference is resolved the same way as in findChild before the type name is
                // read.
                if (child.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
                    motNode.setObject(otMode.getReferencedMotNode());
                }
                String baseTypeName = motNode.getObject().getComplexTypeName();
                String baseTypeNs = motNode.getObject().getComplexTypeNamespace();

                ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
                try {
                    // A context is entered and exited separately for each child, because children
                    // may belong to different cartridges.
                    sctx.setObject(SolutionContext.enterSolutionContext(motNode.getObject().getCartridgeID()));

                    ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
                    if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs)) {
                        List<ViewNode> anchorNodes = new ArrayList<ViewNode>();

                        ViewTemplate viewTemplate = child.getViewTemplate();
                        OrderViewTemplate ordViewTemplate = orderViewTemplateAccessor.resolve(viewTemplate.getID(), 
                                child.getOrderTypeId(), child.getOrderSourceId());

                        ComplexType baseType = complexTypeMgr.getEntity(baseTypeName, baseTypeNs);
                        // One anchor is looked up for each concrete type of the base type. Types
                        // that have no anchor in the order view template are skipped.
                        List<ComplexType> extTypes = complexTypeMgr.getConcreteTypes(baseType);
                        for (ComplexType extType : extTypes) {
                            String typeName = extType.getName();
                            String typeNs = extType.getNamespace();
                            AnchorViewNode ancharViewNode = ordViewTemplate.getAnchorViewNode(child, typeName, typeNs);
                            if (ancharViewNode != null) {
                                anchorNodes.add(ancharViewNode);
                            }
                        }
                        // If the type is not complex, or no concrete type has an anchor, the child
                        // itself stays in the list.
                        if (anchorNodes.size() > 0) {
                            // Wrapping several anchors in one node keeps exactly one entry per
                            // child mnemonic.
                            MultiAnchorViewNode superAnchorOtNode = new MultiAnchorViewNode(anchorNodes);
                            vNode.setObject(superAnchorOtNode);
                        }
                    }
                } finally {
                    SolutionContext.exitSolutionContext(sctx.getObject());
                }
                // The list therefore has one entry per distinct mnemonic in the map.
                newSortedChildrenList.add(vNode.getObject());
            }
            Collections.sort(newSortedChildrenList, new Comparator<ViewNode>() {
                @Override
                public int compare(ViewNode first, ViewNode second) {
                    ViewNode nodeA = first;
                    ViewNode nodeB = second;
                    // Sorts in ascending position. For example, positions 3 and 1 give 2, so the
                    // node at position 1 comes first. Collections.sort is stable, so equal
                    // positions keep the map's iteration order, which HashMap does not define.
                    return nodeA.getPosition() - nodeB.getPosition();
                }
            });
            // The cache is shared across calls, so it is wrapped to stop callers from changing it.
            sortedChildrenList = Collections.unmodifiableList(newSortedChildrenList);
        }

        return sortedChildrenList;
    }

    /** {@inheritDoc} */
    @Override
    public List<ViewNode> getChildrenDef() {
        // Returns a read-only view of the live list, so children added later show through. Unlike
        // getChildren, it is in insertion order, keeps duplicates and never wraps children in
        // anchors.
        return Collections.unmodifiableList(motChildrenList);
    }

    /** {@inheritDoc} */
    @Override
    public Set<Long> getDescendantIds() {

        // A TreeSet returns ids in ascending order and merges ids reached along more than one
        // path.
        Set<Long> nodeIdList = new TreeSet<Long>();
        nodeIdList.add(getNodeID());

        List<ViewNode> children = new ArrayList<ViewNode>();
        // When this node reports itself as a complex-type container, it skips its direct children
        // and collects the children of each of its anchor nodes instead.
        if (isComplexTypeContainer()) {
            List<ViewNode> anchorViewNodes = getAnchorNodes();
            for (ViewNode anchorViewNode : anchorViewNodes) {
                children.addAll(anchorViewNode.getChildren());
            }
        } else {
            // Uses getChildren, so a complex-type child appears as its grouping node and recursion
            // continues through that node's getDescendantIds.
            children.addAll(getChildren());
        }
        for (ViewNode child : children) {
            Set<Long> childNodeIdList = child.getDescendantIds();
            nodeIdList.addAll(childNodeIdList);
        }

        return Collections.unmodifiableSet(nodeIdList);
    }

}

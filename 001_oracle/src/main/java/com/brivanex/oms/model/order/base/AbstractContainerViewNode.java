/*
 * Holds the children of a view node and answers lookups over them, indexing children by mnemonic
 * in a map and also keeping them in insertion order in a list. addChildren fills both collections,
 * sets each child's parent to this node and clears the cached sorted view. getChildren builds that
 * view from the map, swaps each complex-type child for a MultiAnchorViewNode over the anchor nodes
 * of its concrete types, sorts the result by position and caches it. findChild with a type
 * resolves a complex-type child to the anchor for the requested extension type, and
 * getDescendantIds walks the child lists recursively.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.ViewNode;
import com.brivanex.oms.model.order.ViewTemplate;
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
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.AnchorViewNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.MultiAnchorViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;

/**
 * This is the base implementation of all view node types that can have child nodes.
 *
 */
public abstract class AbstractContainerViewNode extends AbstractViewNode {

    private static final long serialVersionUID = 4552138961886763239L;

    /** Hash map of order entry elements for this view */
    private final Map<String, ViewNode> motChildren = new HashMap<String, ViewNode>();
    /**
     * Insertion-ordered record of the children; unlike the map it keeps every entry when two
     * children share a mnemonic, and getChildrenDef exposes it.
     */
    private final List<ViewNode> motChildrenList = new ArrayList<ViewNode>();

    /** A sorted list version of this map (cached) */
    private List<ViewNode> sortedChildrenList;

    /**
     * Constructor.
     * @param orderTemplateNode OrderTemplateNode to map to.
     * @param viewTemplate ViewTemplate to which this node belongs.
     * @param orderTypeId ID of the order type
     * @param orderSourceId ID of the order source
     */
    public AbstractContainerViewNode(OrderTemplateNode orderTemplateNode,
            ViewTemplate viewTemplate, long orderTypeId, long orderSourceId) {
        super(orderTemplateNode, viewTemplate, orderTypeId, orderSourceId);
        // Null marks the sorted view as not yet built; getChildren builds it on first call.
        sortedChildrenList = null;

    }

    /**
     * @param childNodes to add to this view.
     */
    public void addChildren(Collection<AbstractViewNode> childNodes) {
        // A null collection is ignored and leaves the cache intact; an empty one still clears the
        // cache.
        if (childNodes != null) {
            for (AbstractViewNode n : childNodes) {
                // A later child with the same mnemonic replaces the earlier one in the map, so
                // findChild and getChildren see only the last one, while the list keeps both.
                this.motChildren.put(n.getMnemonic(), n);
                n.setParent(this);
                this.motChildrenList.add(n);
            }
            this.sortedChildrenList = null;
        }
    }

    /**
     * @param mnemonic of the child node.
     * @return null if no child or the retrieved ViewNode if the
     * mnemonic exists as a child.
     */
    @Override
    public ViewNode findChild(String mnemonic) {
        return motChildren.get(mnemonic);
    }

    /**
     * @param mnemonic of the child node.
     * @param typeName complex type name.
     * @param typeNs complex type namespace.
     * @return null if no child or the retrieved ViewNode if the
     * mnemonic exists as a child.
     */
    @Override
    public ViewNode findChild(String mnemonic, String typeName, String typeNs) {
        // The result stays null unless a branch below sets it; for a reference child it is set to
        // the child first, so a reference whose target is a complex type falls back to the child
        // itself when the requested type does not match.
        ObjectHolder<ViewNode> foundNode = new ObjectHolder<ViewNode>(null);
        ViewNode child = motChildren.get(mnemonic);
        if (child != null) {
            OrderTemplateNode otMode = child.getOrderTemplateNode();
            ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<MasterOrderTemplateNode>(otMode);
            // For a reference, the complex-type checks use the referenced master node rather than
            // the reference's own template node.
            if (child.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) { // Handle references
                motNode.setObject(otMode.getReferencedMotNode());
                foundNode.setObject(child);
            }
            // For a non-reference complex-type child, a base type unknown to the manager, or a
            // requested type that neither extends it nor is omsAny, yields null.
            if (motNode.getObject().isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)){ // handle complextype container use case
                ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
                try {
                    // Type lookups run inside the solution context of the node's cartridge; the
                    // holder starts as null so the finally block has a value to pass even if
                    // entering fails.
                    sctx.setObject(SolutionContext.enterSolutionContext(Long.valueOf(motNode.getObject().getCartridgeID())));
                    ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
                    String baseTypeName = motNode.getObject().getComplexTypeName();
                    String baseTypeNs = motNode.getObject().getComplexTypeNamespace();

                    if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs)){
                        // When the requested type extends the base type, the result is the anchor
                        // view node for that type under this child, found through the order view
                        // template matching the child's view, order type and order source.
                        if (complexTypeMgr.isExtend(baseTypeName, baseTypeNs, typeName, typeNs)){
                            ViewTemplate viewTemplate = child.getViewTemplate();
                            MetaData metaData = MetaDataManager.getMetaData();
                            OrderViewTemplate ordViewTemplate = metaData.getOrderViewTemplate(viewTemplate.getID(), child.getOrderTypeId(), child.getOrderSourceId());
                            ViewNode ancharViewNode = ordViewTemplate.getAnchorViewNode(child, typeName, typeNs);
                            foundNode.setObject(ancharViewNode);
                        }
                        else if ("omsAny".equals(typeName) && "urn:com:metasolv:oms:xmlapi:1".equals(typeNs)){
                            foundNode.setObject(child);
                        }

                    }
                }
                finally{
                    SolutionContext.exitSolutionContext(sctx.getObject());
                }
            }
            else { // Handle other use cases
                // Children that are not complex types match by mnemonic alone; the type arguments
                // are ignored.
                foundNode.setObject(child);
            }
        }
        return foundNode.getObject();
    }

    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public List<ViewNode> getChildren() {
        // Built once and cached; adding children clears the cache so it is rebuilt here.
        if (this.sortedChildrenList == null) {
            List<ViewNode> newSortedChildrenList = new ArrayList<ViewNode>();
            // add children to sorted children list
            // replace complexType containers with their mapped anchor view nodes
            for (ViewNode child : this.motChildren.values()) {
                // Starts as the child itself and is replaced only when at least one anchor is
                // found.
                ObjectHolder<ViewNode> vNode = new ObjectHolder<ViewNode>(child);
                OrderTemplateNode otMode = child.getOrderTemplateNode();
                ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<MasterOrderTemplateNode>(otMode);
                if (child.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) { // Handle references
                    motNode.setObject(otMode.getReferencedMotNode());
                }
                // Unlike findChild, every child goes through the complex-type check here, whatever
                // its node type.
                String baseTypeName = motNode.getObject().getComplexTypeName();
                String baseTypeNs = motNode.getObject().getComplexTypeNamespace();
                ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
                try {
                    sctx.setObject(SolutionContext.enterSolutionContext(Long.valueOf(motNode.getObject().getCartridgeID())));
                    ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
                    if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs)){
                        List<ViewNode> anchorNodes = new ArrayList<ViewNode>();
                        ViewTemplate viewTemplate = child.getViewTemplate();
                        MetaData metaData = MetaDataManager.getMetaData();
                        OrderViewTemplate ordViewTemplate = metaData.getOrderViewTemplate(viewTemplate.getID(), child.getOrderTypeId(), child.getOrderSourceId());
                        ComplexType baseType = complexTypeMgr.getEntity(baseTypeName, baseTypeNs);
                        // Each concrete type of the base type that has an anchor under this child
                        // contributes one node; types without an anchor are skipped. For example,
                        // concrete types A and B with an anchor only for A give a
                        // MultiAnchorViewNode over one node.
                        List<ComplexType> extTypes = complexTypeMgr.getConcreteTypes(baseType);
                        for (ComplexType extType : extTypes){
                            String typeName = extType.getName();
                            String typeNs = extType.getNamespace();
                            AnchorViewNode ancharViewNode = ordViewTemplate.getAnchorViewNode(child, typeName, typeNs);
                            if (ancharViewNode != null){
                                anchorNodes.add(ancharViewNode);
                            }
                        }
                        if (anchorNodes.size() > 0){
                            MultiAnchorViewNode superAnchorOtNode = new MultiAnchorViewNode(anchorNodes);
                            vNode.setObject(superAnchorOtNode);
                        }
                    }
                } finally {
                    SolutionContext.exitSolutionContext(sctx.getObject());
                }
                newSortedChildrenList.add(vNode.getObject());
            }
            // Orders by ascending position, so positions 3, 1, 2 become 1, 2, 3; children with
            // equal positions keep the order the map gave them, which HashMap does not define.
            Collections.sort(newSortedChildrenList, new Comparator<ViewNode>() {
                @Override
                public int compare(ViewNode first, ViewNode second) {
                    ViewNode nodeA = first;
                    ViewNode nodeB = second;
                    return (nodeA.getPosition() - nodeB.getPosition());
                }
            });
            // The cached list is read-only, so callers cannot change the shared cache.
            this.sortedChildrenList = Collections.unmodifiableList(newSortedChildrenList);
        }
        return this.sortedChildrenList;
    }

    @Override
    public List<ViewNode> getChildrenDef() {
        // Unlike getChildren, this returns the children as added: unsorted, without anchor
        // substitution and including same-mnemonic duplicates; the wrapper reflects later
        // additions.
        return Collections.unmodifiableList(this.motChildrenList);
    }

    /**
        * Recursively calculates descendant ids.
        *
        * @return Set<Long> ids
        */
       @Override
       public Set<Long> getDescendantIds(){
           // A TreeSet drops repeated IDs and returns them in ascending order.
           Set<Long> nodeIdList = new TreeSet<Long>();
           // first add this node's id to the set
           nodeIdList.add(this.getNodeID());
           // add descendants recursively
           List<ViewNode> children = new ArrayList<ViewNode>();
           // For a complex-type container, the descendants are those under each anchor node rather
           // than its own children.
           if (this.isComplexTypeContainer()){
               List<ViewNode> anchorViewNodes = this.getAnchorNodes();
               for (ViewNode anchorViewNode : anchorViewNodes){
                   children.addAll(anchorViewNode.getChildren());
               }
           }
           else {
               children.addAll(this.getChildren());
           }
           for (ViewNode child : children){
               // Each child computes its own set, so the recursion runs down to the leaves of the
               // tree.
               Set<Long> childNodeIdList = child.getDescendantIds();
               nodeIdList.addAll(childNodeIdList);
           }
           return Collections.unmodifiableSet(nodeIdList);
       }

}

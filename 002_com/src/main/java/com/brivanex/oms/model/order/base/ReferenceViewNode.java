/*
 * A view node for an order template node of type reference. Its type, length, mask, lookups and
 * significance all come from the node it references, not from its own template node. Child view
 * nodes passed to addChildren are not exposed directly. On the first getChildren or findChild
 * call, each one is matched by mnemonic to a child of the referenced order template node, wrapped
 * in a ReferenceDescendantViewNode and cached in position order. A wrapper takes its rules and
 * metadata from the node it wraps, but its node ID from the referenced template node, and its
 * paths from its parent. addChildren must run before that first call, because the result is cached
 * once built.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.view.rule.CalculateRule;
import com.brivanex.oms.view.rule.ConstraintRule;
import com.brivanex.oms.view.rule.EventRule;
import com.brivanex.oms.view.rule.InformationRule;
import com.brivanex.oms.view.rule.InstanceDeclarationRule;
import com.brivanex.oms.view.rule.LookupRule;
import com.brivanex.oms.view.rule.ReadOnlyRule;
import com.brivanex.oms.view.rule.RelevantRule;
import com.brivanex.oms.view.rule.StyleRule;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.net.URI;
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
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReferenceViewNode extends AbstractContainerViewNode {

    private static final long serialVersionUID = -7575323982180748819L;

    private static final Log LOG = LogFactory.getLog(ReferenceViewNode.class);

    /**
     * Maps each kept mnemonic to its wrapper and is filled alongside the children list. It stays
     * null until getChildren has run, which is why both findChild overloads call getChildren
     * first. If two incoming children share a mnemonic, the later one replaces the earlier in the
     * map and so also in the list.
     */
    private Map<String,ReferenceDescendantViewNode> childrenByMnemonic;

    /**
     * Holds the raw children from addChildren. It is read only when the children list is first
     * built, so a later replacement is ignored.
     */
    private Collection<AbstractViewNode> referenceMotChildNodes;

    /**
     * Built lazily as an unmodifiable, position-sorted list. It is volatile so the double-checked
     * locking in getChildren publishes a fully built list to other threads.
     */
    private volatile List<ViewNode> children;

    public ReferenceViewNode(OrderTemplateNode orderTemplateNode, ViewTemplate viewTemplate, long orderTypeId, long orderSourceId) {
        super(orderTemplateNode, viewTemplate, orderTypeId, orderSourceId);
        // Only reference-type template nodes are accepted; anything else raises
        // IllegalArgumentException, whose message includes the decoded type code.
        if (!orderTemplateNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
            throw new IllegalArgumentException("Order template node for reference view node [" +
                    toString() + "] is not of type reference; type=" +
                    MasterOrderTemplateNode.Type.valueOfTypeCode(orderTemplateNode.getTypeCode()));
        }
    }

    @Override
    public OrderTemplateNode getOrderTemplateNode() {
        return super.getOrderTemplateNode();
    }

    /**
     * This getter and the overrides down to getTypeCode read the referenced order template node,
     * so a reference node reports the data type of what it points to.
     */
    public int getLength() {
        return getOrderTemplateNode().getReferencedMotNode().getLength();
    }

    public String getMask() {
        return getOrderTemplateNode().getReferencedMotNode().getMask();
    }

    public Set<Lookup> getLookups() {
        return getOrderTemplateNode().getReferencedMotNode().getLookups();
    }

    public Lookup findLookupByCode(String code) {
        return getOrderTemplateNode().getReferencedMotNode().findLookupByCode(code);
    }

    @Override
    public boolean isSignificant() {
        return getOrderTemplateNode().getReferencedMotNode().isSignificant();
    }

    @Override
    public int getType() {
        return getOrderTemplateNode().getReferencedMotNode().getType();
    }

    @Override
    public boolean isType(int type) {
        return getOrderTemplateNode().getReferencedMotNode().isType(type);
    }

    @Override
    public String getTypeCode() {
        return getOrderTemplateNode().getReferencedMotNode().getTypeCode();
    }

    /**
     * Stores the given collection itself, without copying it. Children already built by
     * getChildren are not rebuilt.
     */
    public void addChildren(Collection<AbstractViewNode> childNodes) {
        referenceMotChildNodes = childNodes;
    }

    /**
     * For each incoming child, finds the referenced template node's child with the same mnemonic.
     * A child with no match is only logged at debug level and dropped. The work runs inside the
     * referenced node's cartridge solution context, and the finally block exits that context even
     * if a lookup throws. Without any children set, both the map and the list are empty.
     */
    private List<ViewNode> initialReferenceChildren() {
        List<ViewNode> localChildren;
        if (referenceMotChildNodes != null) {
            childrenByMnemonic = new HashMap<String, ReferenceDescendantViewNode>();
            // The holder keeps the context returned by enterSolutionContext so that finally can
            // pass it to exitSolutionContext. If entering throws, the null start value is what
            // gets passed.
            ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
            OrderTemplateNode referencedMotNode = this.getOrderTemplateNode().getReferencedOrderTemplateNode();
            try {
                sctx.setObject(SolutionContext.enterSolutionContext(referencedMotNode.getCartridgeID()));

                for (AbstractViewNode child : referenceMotChildNodes) {
                    String baseTypeName = child.getComplexTypeName();
                    String baseTypeNs = child.getComplexTypeNamespace();
                    String mnemonic = child.getMnemonic();

                    OrderTemplateNode motNode = null;
                    // Linear scan in which the first template child with an equal mnemonic wins.
                    // The incoming child's mnemonic must not be null, since equals is called on
                    // it.
                    for (OrderTemplateNode testMotNode : referencedMotNode.getChildren()) {
                        if (mnemonic.equals(testMotNode.getMnemonic())) {
                            motNode = testMotNode;
                            break;
                        }
                    }
                    if (motNode != null) {
                        ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
                        // For a complex type, each concrete subtype that has an anchor view node
                        // in the child's order view template becomes one anchor of a single
                        // MultiAnchorViewNode, and that node is wrapped. For example, a base type
                        // with three concrete types, two of which have anchors, yields one wrapper
                        // over two anchors. If no subtype has an anchor, the mnemonic gets no
                        // entry.
                        if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs)) {
                            // If this is a complex type then we have to treat all
                            // of the subtypes as a single view node.
                            List<ViewNode> anchorNodes = new ArrayList<ViewNode>();
                            ViewTemplate viewTemplate = child.getViewTemplate();

                            MetaData metaData = MetaDataManager.getMetaData();
                            // The order view template is looked up by the child's view template ID
                            // together with the child's own order type and order source IDs.
                            OrderViewTemplate ordViewTemplate =
                                    metaData.getOrderViewTemplate(viewTemplate.getID(),
                                                                  child.getOrderTypeId(),
                                                                  child.getOrderSourceId());
                            //
                            // add all of the concrete type nodes
                            //
                            ComplexType baseType = complexTypeMgr.getEntity(baseTypeName, baseTypeNs);
                            List<ComplexType> extTypes = complexTypeMgr.getConcreteTypes(baseType);
                            for (ComplexType extType : extTypes) {
                                String typeName = extType.getName();
                                String typeNs = extType.getNamespace();
                                AnchorViewNode ancharViewNode =
                                    ordViewTemplate.getAnchorViewNode(child, typeName, typeNs);
                                if (ancharViewNode != null) {
                                    anchorNodes.add(ancharViewNode);
                                }
                            }
                            if (anchorNodes.size() > 0) {
                                MultiAnchorViewNode multiAnchorOtNode =
                                    new MultiAnchorViewNode(anchorNodes);
                                ReferenceDescendantViewNode newChild =
                                    new ReferenceDescendantViewNode(multiAnchorOtNode, motNode, this);
                                childrenByMnemonic.put(mnemonic, newChild);
                            }
                        } else {
                            ReferenceDescendantViewNode newChild =
                                new ReferenceDescendantViewNode(child, motNode, this);
                            childrenByMnemonic.put(mnemonic, newChild);
                        }
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Fail to find child order template node [" + mnemonic + "] from parent orderItemRef.");
                        }
                    }
                }
                List<ViewNode> templocalChildren = new ArrayList<ViewNode>();
                templocalChildren.addAll(childrenByMnemonic.values());
                // Sorts ascending by position, which the wrapper takes from its wrapped node;
                // positions 3, 1, 2 end up as 1, 2, 3. Nodes with equal positions keep the order
                // in which the HashMap returned them.
                Collections.sort(templocalChildren, new Comparator<ViewNode>() {
                    @Override
                    public int compare(ViewNode first, ViewNode second) {
                        return first.getPosition() - second.getPosition();
                    }});
                localChildren = Collections.unmodifiableList(templocalChildren);
            }
            finally {
                SolutionContext.exitSolutionContext(sctx.getObject());
            }
        } else {

            childrenByMnemonic = Collections.emptyMap();
            localChildren = Collections.emptyList();
        }
        return localChildren;
    }

    /**
     * Double-checked locking: the first caller builds the list under the lock, and later callers
     * return it after one volatile read into the local variable.
     */
    public List<ViewNode> getChildren() {
        List<ViewNode> result = children;
        if (result == null) {
            synchronized (this) {
                result = children;
                if (result == null) {
                    children = result = initialReferenceChildren();
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the wrapper for the mnemonic, or null when no child with that mnemonic was kept.
     */
    public ViewNode findChild(String mnemonic) {
        getChildren();
        return childrenByMnemonic.get(mnemonic);
    }

    @Override
    public ViewNode findChild(String mnemonic, String typeName, String typeNs) {
        getChildren();
        ViewNode child = childrenByMnemonic.get(mnemonic);
        if (child instanceof ReferenceDescendantViewNode && 
            ((ReferenceDescendantViewNode)child).wrapped.isComplexTypeContainer()) {
            ReferenceDescendantViewNode refDescendant = 
                (ReferenceDescendantViewNode)child;
            return refDescendant.findChild(mnemonic, typeName, typeNs);
        } else {

            return child;
        }
    }

    /**
     * A reference node has no default value of its own.
     */
    public String getDefaultValue() {
        return null;
    }

    /**
     * Wraps a view node beneath a reference node. The wrapped node supplies mnemonic, position,
     * rules and metadata, the referenced template node supplies the node ID, and the parent
     * supplies the mnemonic path, XPath and index path, so these reflect the place under the
     * reference. Nested wrappers are built the same way down the tree.
     */
    private static final class ReferenceDescendantViewNode implements ViewNode {

        private static final long serialVersionUID = -2425667843717123565L;

        private final ViewNode wrapped;

        private final OrderTemplateNode referencedOtNode;

        private final ViewNode parent;

        private volatile List<ViewNode> children;

        /**
         * The wrapped node and the template node are checked as non-null. The parent is not
         * checked, but every path, index and root method dereferences it.
         */
        private ReferenceDescendantViewNode(ViewNode wrapped, OrderTemplateNode referencedOtNode, ViewNode parent) {
            Validate.notNull(wrapped, "View node is null.");
            Validate.notNull(referencedOtNode, "OT node is null.");
            this.wrapped = wrapped;
            this.referencedOtNode = referencedOtNode;
            this.parent = parent;
        }

        /**
         * Linear search of the wrapper children by mnemonic; returns null when none matches. A
         * child with a null mnemonic would throw.
         */
        public ViewNode findChild(String mnemonic) {
            ViewNode childNode = null;
            for (ViewNode child : getChildren()) {
                if (child.getMnemonic().equals(mnemonic)) {
                    childNode = child;
                    break;
                }
            }
            return childNode;
        }

        @Override
        public ViewNode findChild(String mnemonic, String typeName,
                                  String typeNs) {
            // The anchor is chosen by type only when the wrapped node is a complex type container
            // and both the type name and the namespace differ from the generic omsAny pair. If
            // either one matches, for example omsAny with another namespace, the lookup falls back
            // to the mnemonic search. The anchor comes straight from the wrapped node and is not
            // itself wrapped. Both arguments must be non-null.
            if (wrapped.isComplexTypeContainer() &&
                !typeName.equals("omsAny") && !typeNs.equals("urn:com:metasolv:oms:xmlapi:1")){
                return wrapped.findAnchorNode(typeName, typeNs);
            } else {
                return findChild(mnemonic);

            }
        }

        /**
         * Double-checked locking on the volatile field, so the children are built once per
         * wrapper.
         */
        public List<ViewNode> getChildren() {
            if (children == null) {
                synchronized (this) {
                    if (children == null) {
                        children = initChildren(wrapped, referencedOtNode);
                    }
                }
            }
            return children;
        }

        /**
         * Uses the same mnemonic matching as the outer class, against the referenced template
         * node's children. Wrapped children without a counterpart are dropped silently. The rest
         * keep the wrapped node's order and are not re-sorted. A null or empty child list gives an
         * empty list.
         */
        private List<ViewNode> initChildren(ViewNode wrapped, OrderTemplateNode referencedMotNode) {
            List<ViewNode> wrappedChildren = wrapped.getChildren();
            if (CollectionUtils.isNotEmpty(wrappedChildren)) {
                List<ViewNode> children = new ArrayList<ViewNode>(wrappedChildren.size());
                for (ViewNode wrappedChild : wrappedChildren) {
                    String mnemonic = wrappedChild.getMnemonic();
                    OrderTemplateNode motNode = null;
                    for (OrderTemplateNode testMotNode : referencedMotNode.getChildren()) {
                        if (mnemonic.equals(testMotNode.getMnemonic())) {
                            motNode = testMotNode;
                            break;
                        }
                    }
                    if (motNode != null) {
                        ReferenceDescendantViewNode child = new ReferenceDescendantViewNode(wrappedChild, motNode, this);
                        children.add(child);
                    }
                }
                return Collections.unmodifiableList(children);
            } else {
                return Collections.emptyList();
            }
        }

        /**
         * This method and the plain getters and rule accessors below return the wrapped node's
         * values unchanged.
         */
        public String getDefaultValue() {
            return wrapped.getDefaultValue();
        }

        public long getDataDictionaryID() {
            return wrapped.getDataDictionaryID();
        }

        public int getMaxInstances() {
            return wrapped.getMaxInstances();
        }

        public int getMinInstances() {
            return wrapped.getMinInstances();
        }

        public int getNodeType() {
            return wrapped.getNodeType();
        }

        public String getNodeTypeCode() {
            return wrapped.getNodeTypeCode();
        }

        public int getPosition() {
            return wrapped.getPosition();
        }

        public int getTotalRuleCount() {
            return wrapped.getTotalRuleCount();
        }

        public ViewTemplate getViewTemplate() {
            return wrapped.getViewTemplate();
        }

        public boolean isEditable() {
            return wrapped.isEditable();
        }

        public boolean isNodeType(MasterOrderTemplateNode.Type type) {
            return wrapped.isNodeType(type);
        }

        public boolean isNodeType(int type) {
            return wrapped.isNodeType(type);
        }

        public Lookup findLookupByCode(String code) {
            return wrapped.findLookupByCode(code);
        }

        public String getBusinessName() {
            return wrapped.getBusinessName();
        }

        public long getCartridgeID() {
            return wrapped.getCartridgeID();
        }

        public List<XQueryExpression> getInsignificantSelectors() {
            return wrapped.getInsignificantSelectors();
        }

        public int getLength() {
            return wrapped.getLength();
        }

        public Set<Lookup> getLookups() {
            return wrapped.getLookups();
        }

        public String getMask() {
            return wrapped.getMask();
        }

        public String getMnemonic() {
            return wrapped.getMnemonic();
        }

        public List<String> getSchema() {
            return wrapped.getSchema();
        }

        public List<URI> getSchemaURI() {
            return wrapped.getSchemaURI();
        }

        public int getType() {
            return wrapped.getType();
        }

        public String getTypeCode() {
            return wrapped.getTypeCode();
        }

        public boolean isClobStorage() {
            return wrapped.isClobStorage();
        }

        public boolean isNumericStorage() {
            return wrapped.isNumericStorage();
        }

        public boolean isSignificant() {
            return wrapped.isSignificant();
        }

        public boolean isTextStorage() {
            return wrapped.isTextStorage();
        }

        public boolean isType(int type) {
            return wrapped.isType(type);
        }

        /**
         * Appends this node's ID to a copy of the parent's index path; a parent path of 0, 12 with
         * node ID 40 gives 0, 12, 40. The parent's array is copied, not changed.
         */
        public Long[] getIndexesFromRoot() {
            Long[] parentIndexes = getParent().getIndexesFromRoot();
            Long[] indexes = new Long[parentIndexes.length + 1];
            System.arraycopy(parentIndexes, 0, indexes, 0, parentIndexes.length);
            indexes[indexes.length - 1] = this.getNodeID();
            return indexes;
        }

        public MnemonicPath getMnemonicPath() {
            // Extends the parent's mnemonic path by this wrapper's mnemonic, so the path runs
            // through the reference node rather than through the wrapped node's own parents.
            return getParent().getMnemonicPath().append(getMnemonic());
        }

        public long getNodeID() {
            // The node ID comes from the referenced template node, not from the wrapped view node.
            // The index path and descendant IDs rest on this.
            return referencedOtNode.getNodeID();
        }

        public ViewNode getParent() {
            return parent;
        }

        public ViewNode getRoot() {
            return getParent().getRoot();
        }

        public String getXPathFromRoot() {
            // Joins the parent's XPath and this mnemonic with a slash; a parent path of root/a and
            // mnemonic b give root/a/b.
            return getParent().getXPathFromRoot() + "/" + getMnemonic();
        }

        public Collection<CalculateRule> getCalculateRules() {
            return wrapped.getCalculateRules();
        }
        
        public Collection<ConstraintRule> getConstraintRules() {
            return wrapped.getConstraintRules();
        }

        /**
         * Delegates to the wrapped node, so the result is an unwrapped node, not one with
         * reference-based ID and paths.
         */
        public ViewNode findDescendant(MnemonicPath path) {
            return wrapped.findDescendant(path);
        }
        public Collection<EventRule> getEventRules() {
            return wrapped.getEventRules();
        }

        public Collection<InformationRule> getInformationRules() {
            return wrapped.getInformationRules();
        }

        public Collection<InstanceDeclarationRule> getInstanceDeclarationRules() {
            return wrapped.getInstanceDeclarationRules();
        }

        public Collection<LookupRule> getLookupRules() {
            return wrapped.getLookupRules();
        }

        public Collection<ReadOnlyRule> getReadOnlyRules() {
            return wrapped.getReadOnlyRules();
        }

        public Collection<RelevantRule> getRelevantRules() {
            return wrapped.getRelevantRules();
        }

        public Collection<StyleRule> getStyleRules() {
            return wrapped.getStyleRules();
        }

        public Collection<XMLRule> getAllRules() {
            return wrapped.getAllRules();
        }

        public String toString() {
            return wrapped.toString();
        }

        public boolean isRootNode() {
            return wrapped.isRootNode();
        }

        public String getComplexTypeName() {
            return wrapped.getComplexTypeName();
        }

        public String getComplexTypeNamespace() {
            return wrapped.getComplexTypeNamespace();
        }

        public OrderTemplateNode getOrderTemplateNode() {
            return wrapped.getOrderTemplateNode();
        }

        public long getOrderTypeId() {
            return wrapped.getOrderTypeId();
        }

        public long getOrderSourceId() {
            return wrapped.getOrderSourceId();
        }

        public List<ViewNode> getChildrenDef() {
            return wrapped.getChildrenDef();
        }

        public boolean isRootComplexType() {
            return wrapped.isRootComplexType();
        }

        public boolean isComplexTypeContainer() {
            return wrapped.isComplexTypeContainer();
        }

        public ViewNode findAnchorNode(String typeName, String typeNs) {
            return wrapped.findAnchorNode(typeName, typeNs);
        }

        public List<ViewNode> getAnchorNodes() {
            return wrapped.getAnchorNodes();
        }

        public ViewNode getBaseAnchorNode() {
            return wrapped.getBaseAnchorNode();
        }

        public ViewNode getExtendAnchorNode() {
            return wrapped.getExtendAnchorNode();
        }

        public boolean isComplexTypeChildElement() {
            return wrapped.isComplexTypeChildElement();
        }

        public String getElementContext() {
            return wrapped.getElementContext();
        }

        /**
         * Gathers this node's ID and, recursively, the descendant IDs of every child. For a
         * complex type container the children are those of each anchor node, taken from the
         * wrapped node and not wrapped. Otherwise they are this wrapper's own children. The
         * TreeSet drops duplicate IDs and keeps them in ascending order, and the returned set
         * cannot be modified.
         */
        public Set<Long> getDescendantIds() {

            Set<Long> nodeIdList = new TreeSet<Long>();
            nodeIdList.add(this.getNodeID());

            List<ViewNode> children = new ArrayList<ViewNode>();

            if (this.isComplexTypeContainer()) {
                List<ViewNode> anchorViewNodes = this.getAnchorNodes();
                for (ViewNode anchorViewNode : anchorViewNodes) {
                    children.addAll(anchorViewNode.getChildren());
                }
            } else {
                children.addAll(this.getChildren());
            }

            for (ViewNode child : children) {

                Set<Long> childNodeIdList = child.getDescendantIds();

                nodeIdList.addAll(childNodeIdList);
            }

            return Collections.unmodifiableSet(nodeIdList);
        }

    }

}

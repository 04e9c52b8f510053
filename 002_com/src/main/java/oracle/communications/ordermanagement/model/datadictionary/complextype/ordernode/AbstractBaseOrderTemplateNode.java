/*
 * Wraps a master order template node and forwards most descriptive queries to it, while keeping
 * its own order type, order source, descendant cache, selectors and attached definitions.
 * Descendant lookup walks a mnemonic path one segment at a time through findChild inside a
 * solution context entered for the cartridge, and caches each successful result per path and
 * cartridge. The static expansion helper climbs from a node to the root, then walks back down,
 * fanning out wherever complex-type containers hold several anchor nodes. Data change
 * notifications and jeopardy definitions are collected in sets and exposed only as read-only
 * views.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Barebone implementation of order template nodes
 */
public abstract class AbstractBaseOrderTemplateNode implements OrderTemplateNode {

    private static final long serialVersionUID = -2098121982413051735L;
    private static final Log LOG = LogFactory.getLog(AbstractBaseOrderTemplateNode.class);

    /**
     * Fixed at construction; returned by getOrderType and used, together with orderSource, when
     * anchor nodes are searched for in getMultiAnchorOrderTemplateNode.
     */
    private final long orderType;
    private final long orderSource;
    /**
     * Delegate for every master-side query and mutator below; it is not null-checked here, so a
     * null value fails on the first delegated call.
     */
    private final MasterOrderTemplateNode motNode;
    /**
     * Created lazily by addInsignificantSelector; while it stays null, getInsignificantSelectors
     * falls back to the master node's selectors.
     */
    private List<XQueryExpression> insignificantSelectors;
    /**
     * Keyed by (mnemonic path, cartridge ID); a concurrent map so parallel findDescendant calls
     * can share it. Only successful lookups are stored, so a path that resolves to null is walked
     * again on every call.
     */
    private final Map<MultiKey<?>, OrderTemplateNode> descendentCache = new ConcurrentHashMap<MultiKey<?>, OrderTemplateNode>();
    /**
     * HashSet, so a definition equal to one already present is not added twice.
     */
    protected final Collection<DataChangeNotificationDef> dataChangeNotifs = new HashSet<DataChangeNotificationDef>();
    protected final Collection<OrderJeopardyDefinition> orderJeopardyDefs = new HashSet<OrderJeopardyDefinition>();

    public AbstractBaseOrderTemplateNode(final MasterOrderTemplateNode motNode, final long orderType, final long orderSource) {
        this.motNode = motNode;
        this.orderType = orderType;
        this.orderSource = orderSource;
    }

    @Override
    final public Collection<OrderTemplateNode> getChildren() {
        // Resolves children against the OrderTemplates singleton through the overload that takes
        // the templates registry.
        return getChildren(OrderTemplates.getInstance());
    }

    @Override
    final public OrderTemplateNode findDescendant(final MnemonicPath mnemonicPath, final long cartridgeID) {

        // Starts as null so the finally block passes exactly what was entered, or null if entering
        // the context threw before setObject ran.
        final ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
        try {

            sctx.setObject(SolutionContext.enterSolutionContext(cartridgeID));

            // The same path under two cartridges gets two cache entries, because the cartridge ID
            // is part of the key.
            final MultiKey<?> key = new MultiKey<Object>(mnemonicPath, cartridgeID);
            final ObjectHolder<OrderTemplateNode> motNode = new ObjectHolder<OrderTemplateNode>(this.descendentCache.get(key));
            // On a cache miss the walk starts from this node and descends one path segment per
            // iteration.
            if (motNode.getObject() == null) {
                motNode.setObject(this);

                // Each segment is parsed into a mnemonic, complex type name and namespace. For
                // segments a, b, c the walk is this.findChild(a) giving n1, then n1.findChild(b)
                // giving n2, then n2.findChild(c); if any step yields null the loop stops and null
                // is returned.
                final String[] paths = mnemonicPath.split();
                for (final String path : paths) {
                    final NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(path);
                    final OrderTemplateNode parentMotNode = motNode.getObject();
                    final OrderTemplateNode childMotNode = parentMotNode.findChild(nameHelper.getMnemonic(),
                            nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace(), cartridgeID);
                    motNode.setObject(childMotNode);
                    if (childMotNode == null)
                        break;
                }

                // Failed lookups are not cached.
                if (motNode.getObject() != null) {
                    this.descendentCache.put(key, motNode.getObject());
                }
            }
            return motNode.getObject();
        } finally {
            // Runs on both return and exception, so the context entered above never stays active
            // after this method.
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    }

    @Override
    final public String getMnemonic() {
        return this.motNode.getMnemonic();
    }

    @Override
    final public int getType() {
        return this.motNode.getType();
    }

    @Override
    public final boolean isType(final int type) {
        return this.motNode.isType(type);
    }

    @Override
    final public String getTypeCode() {
        return this.motNode.getTypeCode();
    }

    @Override
    final public String getBusinessName() {
        return this.motNode.getBusinessName();
    }

    @Override
    final public int getLength() {
        return this.motNode.getLength();
    }

    @Override
    final public String getMask() {
        return this.motNode.getMask();
    }

    @Override
    final public Set<Lookup> getLookups() {
        return this.motNode.getLookups();
    }

    @Override
    final public Lookup findLookupByCode(final String code) {
        return this.motNode.findLookupByCode(code);
    }

    @Override
    final public boolean isNumericStorage() {
        return this.motNode.isNumericStorage();
    }

    @Override
    final public boolean isTextStorage() {
        return this.motNode.isTextStorage();
    }

    @Override
    final public boolean isClobStorage() {
        return this.motNode.isClobStorage();
    }

    @Override
    final public DataType getDataType() {
        return this.motNode.getDataType();
    }

    @Override
    final public MasterOrderTemplateNode getReferencedMotNode() {
        return this.motNode.getReferencedMotNode();
    }

    @Override
    final public String getComplexTypeName() {
        return this.motNode.getComplexTypeName();
    }

    @Override
    final public String getComplexTypeNamespace() {
        return this.motNode.getComplexTypeNamespace();
    }

    @Override
    final public boolean isComplexTypeChildElement() {
        return this.motNode.isComplexTypeChildElement();
    }

    @Override
    final public String getElementContext() {
        return this.motNode.getElementContext();
    }

    @Override
    final public MasterOrderTemplateNode getMotParent() {
        return this.motNode.getMotParent();
    }

    @Override
    final public Collection<MasterOrderTemplateNode> getMotChildrenDef() {
        return this.motNode.getMotChildrenDef();
    }

    @Override
    final public MasterOrderTemplateNode findMotDescendant(final MnemonicPath path, final long cartridgeID) {
        return this.motNode.findMotDescendant(path, cartridgeID);
    }

    @Override
    final public MasterOrderTemplateNode findMotChild(final String mnemonic, final String typeName, final String typeNs,
            long cartridgeID) {
        return this.motNode.findMotChild(mnemonic, typeName, typeNs, cartridgeID);
    }

    @Override
    final public MasterOrderTemplateNode findMotChildDef(final String mnemonic, final long cartridgeID) {
        return this.motNode.findMotChildDef(mnemonic, cartridgeID);
    }

    @Override
    final public MnemonicPath getMnemonicPath() {
        return this.motNode.getMnemonicPath();
    }

    @Override
    final public long getNodeID() {
        return this.motNode.getNodeID();
    }

    @Override
    @Deprecated
    final public int getNodeType() {
        return this.motNode.getNodeType();
    }

    @Override
    final public boolean isNodeType(final MasterOrderTemplateNode.Type type) {
        return this.motNode.isNodeType(type);
    }

    @Override
    @Deprecated
    final public boolean isNodeType(final int type) {
        return this.motNode.isNodeType(type);
    }

    @Override
    final public String getNodeTypeCode() {
        return this.motNode.getNodeTypeCode();
    }

    @Override
    final public long getOrderSource() {
        return this.orderSource;
    }

    @Override
    final public long getOrderType() {
        return this.orderType;
    }

    @Override
    final public List<String> getSchema() {
        return this.motNode.getSchema();
    }

    @Override
    final public List<URI> getSchemaURI() {
        return this.motNode.getSchemaURI();
    }

    @Override
    final public long getDataDictionaryID() {
        return this.motNode.getDataDictionaryID();
    }

    @Override
    final public String getRelativePath() {
        return this.motNode.getRelativePath();
    }

    @Override
    final public boolean isComplexType() {
        return this.motNode.isComplexType();
    }

    @Override
    final public boolean isRootComplexType() {
        return this.motNode.isRootComplexType();
    }

    @Override
    final public boolean isComplexTypeContainer() {
        return this.motNode.isComplexTypeContainer();
    }

    @Override
    final public void addMotChild(final MasterOrderTemplateNode child) {
        this.motNode.addMotChild(child);
    }

    @Override
    final public void setMotParent(final MasterOrderTemplateNode parent) {
        this.motNode.setMotParent(parent);
    }

    @Override
    final public MasterOrderTemplateNode getMasterOrderTemplateNode() {
        return this.motNode;
    }

    @Override
    final public boolean hasKeys() {
        // True when getKeys returns at least one key; the method is final, so subclasses change
        // the result only through getKeys.
        return this.getKeys().size() > 0;
    }

    @Override
    final public OrderTemplateNode findAnchorOrderTemplateNode(final String typeName, final String typeNs) {
        // This node type has no anchors: anchor lookup always yields null, and the method is final
        // so no subclass changes that.
        return null;
    }

    @Override
    final public List<OrderTemplateNode> getAnchorNodes() {
        // Always an empty immutable list, so code that fans out through getAnchorNodes adds
        // nothing for this node.
        return Collections.emptyList();
    }

    @Override
    final public OrderTemplateNode getBaseAnchorNode() {
        return null;
    }

    /**
     * Each call compiles selectorStr into an XQueryExpression; a compile failure propagates as
     * XPathException and leaves the list unchanged, though it may already have been created.
     * Selectors keep the order in which they were added.
     */
    final public void addInsignificantSelector(final String selectorStr) throws XPathException {
        if (this.insignificantSelectors == null) {
            this.insignificantSelectors = new ArrayList<XQueryExpression>();
        }
        final XQueryExpression selector = new XQueryExpression(selectorStr);
        this.insignificantSelectors.add(selector);
    }

    @Override
    final public List<XQueryExpression> getInsignificantSelectors() {
        // Once any selector has been added, this node's own list fully replaces the master node's
        // selectors; the view is read-only but reflects later additions.
        if (this.insignificantSelectors != null) {
            return Collections.unmodifiableList(this.insignificantSelectors);
        }
        return this.motNode.getInsignificantSelectors();
    }

    @Override
    final public Collection<DataChangeNotificationDef> getDataChangeNotifications() {
        return Collections.unmodifiableCollection(this.dataChangeNotifs);
    }

    @Override
    final public boolean hasDataChangeNotifications() {
        // Checks the local set only, not anything held by the master node.
        return !getDataChangeNotifications().isEmpty();
    }

    @Override
    final public void addDataChangeNotification(final DataChangeNotificationDef notification) {
        // A null notification is ignored silently. The before and after debug counts show whether
        // the set grew; adding an equal definition twice leaves the count unchanged.
        if (notification != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding notif " + notification.getID() + " to " + this.getMnemonicPath() + ": "
                        + getDataChangeNotifications().size());
            }
            this.dataChangeNotifs.add(notification);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Added notif " + notification.getID() + " to " + this.getMnemonicPath() + ": "
                        + getDataChangeNotifications().size());
            }
        }
    }

    public MultiAnchorOrderTemplateNode getMultiAnchorOrderTemplateNode(final OrderTemplateNode anchorPoint,
            final String baseTypeName, final String baseTypeNs) {
        final ObjectHolder<MultiAnchorOrderTemplateNode> multiAnchors = new ObjectHolder<MultiAnchorOrderTemplateNode>(null);
        final ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
        // Looks up the base complex type; every concrete type derived from it is then tried as a
        // possible anchor under anchorPoint.
        final ComplexType baseType = complexTypeMgr.getEntity(baseTypeName, baseTypeNs);
        final List<OrderTemplateNode> anchorNodes = new ArrayList<OrderTemplateNode>();
        final List<ComplexType> extTypes = complexTypeMgr.getConcreteTypes(baseType);
        final OrderTemplates orderTemplates = OrderTemplates.getInstance();

        for (final ComplexType extType : extTypes) {
            final String typeName = extType.getName();
            final String typeNs = extType.getNamespace();
            // Anchors are matched on this node's order type and source as well as on the anchor
            // point and concrete type name and namespace.
            final AnchorOrderTemplateNode anchorOtNode = orderTemplates.findAnchorOrderTemplateNode(this.getOrderType(),
                    this.getOrderSource(), anchorPoint, typeName, typeNs);
            if (anchorOtNode != null) {
                anchorNodes.add(anchorOtNode);
            }
        }
        // Returns null rather than an empty wrapper when no concrete type has an anchor node.
        if (!anchorNodes.isEmpty()) {
            final MultiAnchorOrderTemplateNode superAnchorOtNode = new MultiAnchorOrderTemplateNode(anchorNodes);
            multiAnchors.setObject(superAnchorOtNode);
        }

        return multiAnchors.getObject();
    }

    /**
     * Wraps the node in a mutable holder, for code that needs to reassign a node reference from
     * inside a block.
     */
    public static ObjectHolder<OrderTemplateNode> createOrderTemplateNodetHolder(final OrderTemplateNode motNode) {
        return new ObjectHolder<OrderTemplateNode>(motNode);
    }

    public static ObjectHolder<MasterOrderTemplateNode> createMasterOrderTemplateNodetHolder(
            final MasterOrderTemplateNode motNode) {
        return new ObjectHolder<MasterOrderTemplateNode>(motNode);
    }

    /**
     * Returns every node that the same mnemonic path reaches once complex-type containers are
     * expanded into their anchors. Phase one climbs from otNode through getParent, pushing each
     * node onto a stack; phase two pops from the top down, looks the popped node's mnemonic up
     * under each current parent, and replaces the parent list with the matches.
     */
    public static Collection<OrderTemplateNode> getExtendedOrderTemplateNodes(final OrderTemplateNode otNode,
            final long cartridgeId) {

        // A null otNode fails at once with NullPointerException, before any context is entered.
        Validate.notNull(otNode);

        final Collection<OrderTemplateNode> extendedNodes = new ArrayList<OrderTemplateNode>();

        OrderTemplateNode curNode = otNode;
        final Stack<OrderTemplateNode> nodeHierarchy = new Stack<OrderTemplateNode>();
        boolean hasComplexType = false;
        // Climbing stops at a node of type ROOT, which is pushed but not tested, or when getParent
        // returns null, so the stack top is the highest node reached.
        while (curNode != null) {
            nodeHierarchy.push(curNode);
            if (curNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                curNode = null;
            }
            else {
                // Expansion is needed only if some node on the path is a complex type, has type
                // 14, or has type 8 and references a type-14 node; the same three cases pick the
                // branches in phase two.
                if (curNode.isComplexType()
                        || curNode.isType(14)
                        || (curNode.isType(8)
                                && (curNode.getReferencedOrderTemplateNode() != null) && curNode
                                    .getReferencedOrderTemplateNode().isType(14)))
                {
                    hasComplexType = true;
                }

                curNode = curNode.getParent();
            }
        }

        // Without such a node the path has a single match, otNode itself, and no solution context
        // is entered.
        if (!hasComplexType) {
            extendedNodes.add(otNode);
            return extendedNodes;
        }

        final List<OrderTemplateNode> parents = new ArrayList<OrderTemplateNode>();
        SolutionContext ctx = null;
        try {
            ctx = SolutionContext.enterSolutionContext(cartridgeId);
            final ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
            // Phase two starts from the highest node reached; each loop pass moves the parent list
            // one level down the path.
            parents.add(nodeHierarchy.pop());
            while (!nodeHierarchy.isEmpty()) {
                curNode = nodeHierarchy.pop();
                final List<OrderTemplateNode> childNodes = new ArrayList<OrderTemplateNode>();
                for (final OrderTemplateNode parentNode : parents) {
                    // Looked up by mnemonic only; a parent lacking that child simply drops out of
                    // the result.
                    final OrderTemplateNode foundChildNode = parentNode.findChild(curNode.getMnemonic());
                    if (foundChildNode == null)
                        continue;

                    if (curNode.isComplexType()) {

                        // A container fans out into all its anchor nodes and a complex-type child
                        // element maps one-to-one; any other complex node adds results only if it
                        // is an anchor, through the type filter below.
                        if (curNode.isComplexTypeContainer()) {
                            childNodes.addAll(foundChildNode.getAnchorNodes());
                        }
                        else if (curNode.isComplexTypeChildElement()) {
                            childNodes.add(foundChildNode);
                        }
                        else {

                            // Any other complex node that is not an anchor adds nothing, so its
                            // branch ends here.
                            if (curNode instanceof AnchorOrderTemplateNode) {
                                // Keep only the anchors whose type is a concrete type of this anchor's complex type
                                final AnchorOrderTemplateNode anchorNode = (AnchorOrderTemplateNode) curNode;
                                final String complexTypeName = anchorNode.getComplexTypeName();
                                final String complexTypeNS = anchorNode.getComplexTypeNamespace();
                                final ComplexType complexType = complexTypeMgr.getEntity(
                                        complexTypeName, complexTypeNS);
                                final List<ComplexType> extendedTypes = complexTypeMgr.getConcreteTypes(complexType);
                                // The filter runs only when the found child is a container;
                                // otherwise nothing is added for this parent.
                                if (foundChildNode.isComplexTypeContainer()) {
                                    for (final OrderTemplateNode tmpAnchorNode : foundChildNode.getAnchorNodes()) {
                                        if (tmpAnchorNode instanceof AnchorOrderTemplateNode) {
                                            final AnchorOrderTemplateNode curAnchorNode = (AnchorOrderTemplateNode) tmpAnchorNode;
                                            final ComplexType curComplexType = complexTypeMgr
                                                    .getEntity(curAnchorNode.getComplexTypeName(),
                                                            curAnchorNode.getComplexTypeNamespace());
                                            // Membership relies on ComplexType equality with the
                                            // entities the manager returns for the concrete types
                                            // of this anchor's type.
                                            if (extendedTypes.contains(curComplexType)) {
                                                childNodes.add(curAnchorNode);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (curNode.isType(14)) {
                        // For these node kinds only a container found under the parent
                        // contributes, through its anchors; a non-container match ends the branch.
                        if (foundChildNode.isComplexTypeContainer()) {
                            childNodes.addAll(foundChildNode.getAnchorNodes());
                        }
                    }
                    else if (curNode.isType(8)
                            && (curNode.getReferencedOrderTemplateNode() != null)
                            && curNode.getReferencedOrderTemplateNode()
                                .isType(14)) {
                        if (foundChildNode.isComplexTypeContainer()) {
                            childNodes.addAll(foundChildNode.getAnchorNodes());
                        }

                    }
                    else {
                        // Ordinary nodes map one-to-one. Example: for parents [R] and path R, A, B
                        // with A a container, R.findChild(A) expands into anchors [X, Y], and the
                        // next pass looks B up under both X and Y, giving up to two results.
                        childNodes.add(foundChildNode);
                    }
                }
                // Clearing before refilling makes the next level search only under the children
                // found at this level.
                parents.clear();
                parents.addAll(childNodes);
            }
        } finally {
            // Exits the context even when a lookup throws; ctx is null only if entering failed.
            SolutionContext.exitSolutionContext(ctx);
        }
        // The result can be empty when every branch dropped out along the way.
        extendedNodes.addAll(parents);
        return extendedNodes;
    }

    @Override
    public OrderTemplateNode findChild(String mnemonic) {
        // Linear scan over getChildren returning the first child whose mnemonic equals the
        // argument, or null when none matches; a child with a null mnemonic would throw here.
        for (OrderTemplateNode childNode : getChildren()) {
            if (childNode.getMnemonic().equals(mnemonic)) {
                return childNode;
            }
        }
        return null;
    }

    @Override
    final public Collection<OrderJeopardyDefinition> getOrderJeopardyDefinitions() {
        // Read-only view of the live set, so later additions are visible through it.
        return Collections.unmodifiableCollection(this.orderJeopardyDefs);
    }

    @Override
    final public boolean hasOrderJeopardyDefinitions() {
        return !getOrderJeopardyDefinitions().isEmpty();
    }

    @Override
    final public void addOrderJeopardyDefinition(final OrderJeopardyDefinition orderJepardyDef) {
        // A null definition is ignored silently; duplicates by equality leave the set, and the
        // logged size, unchanged.
        if (orderJepardyDef != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding order jeopardy definition " + orderJepardyDef.getNotificationMnemonic() + " to "
                        + this.getMnemonicPath() + ": " + getOrderJeopardyDefinitions().size());
            }
            this.orderJeopardyDefs.add(orderJepardyDef);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding order jeopardy definition " + orderJepardyDef.getNotificationMnemonic() + " to "
                        + this.getMnemonicPath() + ": " + getOrderJeopardyDefinitions().size());
            }
        }
    }
}

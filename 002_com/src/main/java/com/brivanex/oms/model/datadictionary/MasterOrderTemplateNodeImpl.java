/*
 * Represents one node of a master order template tree. Each node holds its data type, its parent
 * and its children keyed by mnemonic and cartridge, and hands most type questions on to its
 * DataType. addMotChild registers a child and sets the child's parent link. getMnemonicPath builds
 * the node's path lazily by walking up the parents. findMotDescendant walks the split path
 * segments through findMotChild and caches each successful result. findMotChild runs inside a
 * solution context for the cartridge and may replace the child definition with an anchor node when
 * the requested complex type matches by extension. Reference nodes take their keys from the node
 * they reference.
 */
package com.brivanex.oms.model.datadictionary;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.OperationNotSupportedException;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.XPath;

/**
 * Simple Implementation of a MasterOrderTemplateNode. This node contains a reference to a {@link DataType} object, if
 * such exists.
 *
 */
public class MasterOrderTemplateNodeImpl extends AbstractOrderTemplateNodeImpl implements MasterOrderTemplateNode {

    private static final long serialVersionUID = -3509117407917327692L;
    private static final Log log = LogFactory.getLog(MasterOrderTemplateNodeImpl.class);

    public static final String ROOT_MNEMONIC = "root";

    // MOT node
    private final int id;
    private final MasterOrderTemplateNode.Type nodeType;
    // parent is the OT parent
    private final MasterOrderTemplateNode.Type parentNodeType;
    private final int parentNodeId;
    private final int position;
    private final long cartridgeID;
    /**
     * Nullable. A null value means isSignificant falls back to the data type's own flag.
     */
    private final Boolean significant;
    /**
     * Keyed by mnemonic + "/" + cartridgeID, for example "order/12", so the same mnemonic can
     * appear once for each cartridge; adding a second child with the same key replaces the first.
     */
    private final Map<String, MasterOrderTemplateNode> motChildren;
    /**
     * Keyed by a MultiKey of mnemonic path and cartridge ID. Only lookups that found a node are
     * stored here.
     */
    private final Map<MultiKey<?>, MasterOrderTemplateNode> descendentCache;
    /**
     * Built from motChildren on the first call to getMotChildrenDef and reused afterwards, so it
     * holds the children present at that moment.
     */
    private List<MasterOrderTemplateNode> motChildrenList = null;
    /**
     * Stays null until addInsignificantSelector is called. While it is null, the data type's
     * selectors apply.
     */
    private List<XQueryExpression> insignificantSelectors;

    private MasterOrderTemplateNode parent;
    private DataType dataType;
    /**
     * Lazily built and cached by getMnemonicPath; later parent changes do not rebuild it.
     */
    private MnemonicPath mnemonicPath = null;

    /**
     * These three flags are final and false, so the matching isComplexType, isRootComplexType and
     * isComplexTypeContainer getters always return false for this class.
     */
    private final boolean complexType = false;
    private final boolean rootComplexType = false;
    private final boolean complexTypeContainer = false;

    /**
     * Assigned only through setReferencedNode, which accepts it only on REFERENCE nodes.
     */
    private MasterOrderTemplateNodeImpl referenced;

    public MasterOrderTemplateNodeImpl(int nodeId, String nodeType, long dataDictionaryNodeId, int parentId,
            String parentNodeType, int position, DataType dataType, long cartridgeID, Boolean significant) {
        super(dataDictionaryNodeId);

        this.id = nodeId;
        this.nodeType = MasterOrderTemplateNode.Type.valueOfTypeCode(nodeType);
        // A non-positive data dictionary ID drops the parent ID and type passed in. Any later
        // parent link comes from setMotParent, not from these fields.
        if (dataDictionaryNodeId > 0) {
            this.parentNodeId = parentId;
            this.parentNodeType = MasterOrderTemplateNode.Type.valueOfTypeCode(parentNodeType);
        } else {
            this.parentNodeId = 0;
            this.parentNodeType = null;
        }
        this.position = position;
        this.dataType = dataType;
        this.cartridgeID = cartridgeID;
        this.significant = significant;

        // VALUE nodes get immutable empty maps. findMotChildDef on them returns null, and a put
        // through addMotChild or the descendant cache throws UnsupportedOperationException.
        if (this.nodeType == MasterOrderTemplateNode.Type.VALUE) {
            this.motChildren = Collections.emptyMap();
            this.descendentCache = Collections.emptyMap();
        } else {
            this.motChildren = new HashMap<>();
            this.descendentCache = new ConcurrentHashMap<>();
        }

    }

    public void setDataType(DataType type) {
        this.dataType = type;
    }

    @Override
    public void setMotParent(MasterOrderTemplateNode parent) {
        // The root never gets a parent, so the recursion in getMnemonicPath ends at the root.
        if (isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
            throw new IllegalStateException("Cannot make a node the parent of the root node");
        }
        this.parent = parent;
    }

    @Override
    public void addMotChild(MasterOrderTemplateNode child) {
        motChildren.put(child.getMnemonic() + "/" + child.getCartridgeID(), child);
        // Setting the back-link here keeps each child's getMotParent consistent with the map it is
        // stored in.
        child.setMotParent(this);
    }

    @Override
    public MasterOrderTemplateNode getMotParent() {
        return this.parent;
    }

    @Override
    public MasterOrderTemplateNode findMotDescendant(MnemonicPath mnemonicPath, long cartridgeID) {

        // The cartridge is part of the key because the same path can resolve to different nodes in
        // different cartridges.
        final MultiKey<?> key = new MultiKey<>(mnemonicPath, cartridgeID);
        final ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<>(descendentCache.get(key));
        if (motNode.getObject() == null) {
            // The walk starts at this node. Each segment then moves one level down through
            // findMotChild.
            motNode.setObject(this);
            final String[] paths = mnemonicPath.split();
            for (final String path : paths) {
                // Each segment may carry a complex type name and namespace as well as the
                // mnemonic; NamespaceHelper separates them for the typed child lookup.
                final NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(path);
                final MasterOrderTemplateNode parentMotNode = motNode.getObject();
                final MasterOrderTemplateNode childMotNode = parentMotNode.findMotChild(nameHelper.getMnemonic(),
                        nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace(), cartridgeID);
                motNode.setObject(childMotNode);
                // Stops at the first segment with no matching child and leaves null as the result.
                if (childMotNode == null) {
                    break;
                }
            }
            // Misses are not cached, so a path that fails is resolved again on every call.
            if (motNode.getObject() != null) {
                descendentCache.put(key, motNode.getObject());
            }
        }
        return motNode.getObject();
    }

    @Override
    public String getMnemonic() {
        // A node without a data type has an empty mnemonic, which also makes its relative path
        // empty.
        if (this.dataType == null) {
            return "";
        }
        return this.dataType.getMnemonic();
    }

    @Override
    public MnemonicPath getMnemonicPath() {
        if (this.mnemonicPath == null) {

            String mnemonic = getRelativePath();
            // The root's "root" mnemonic, matched case-insensitively, is blanked so it does not
            // appear as a leading segment in descendants' paths.
            if (mnemonic.equalsIgnoreCase(ROOT_MNEMONIC)) {
                mnemonic = "";
            }
            this.mnemonicPath = new MnemonicPath(mnemonic);

            final MasterOrderTemplateNode parent = getMotParent();
            // Recursion through the parents builds the full path from the root down. Each ancestor
            // caches its own path along the way.
            if (parent != null) {
                this.mnemonicPath = this.mnemonicPath.prepend(parent.getMnemonicPath());
            }
        }
        return this.mnemonicPath;
    }

    @Override
    public long getNodeID() {
        return this.id;
    }

    @Override
    @Deprecated
    public int getNodeType() {
        return this.nodeType.getIntValue();
    }

    @Override
    @Deprecated
    public boolean isNodeType(int type) {
        return isNodeType(MasterOrderTemplateNode.Type.valueOfInt(type));
    }

    @Override
    public boolean isNodeType(MasterOrderTemplateNode.Type type) {
        return this.nodeType.equals(type);
    }

    @Override
    public String getNodeTypeCode() {
        return this.nodeType.getTypeCode();
    }

    /**
     * This and the delegating getters below dereference dataType without the null check that
     * getMnemonic uses, so they need a data type to be set.
     */
    @Override
    public int getType() {
        return this.dataType.getType();
    }

    @Override
    public boolean isType(int type) {
        return this.dataType.getType() == type;
    }

    @Override
    public String getTypeCode() {
        return this.dataType.getTypeCode();
    }

    @Override
    public String getBusinessName() {
        return this.dataType.getBusinessName();
    }

    @Override
    public int getLength() {
        return this.dataType.getLength();
    }

    @Override
    public String getMask() {
        return this.dataType.getMask();
    }

    @Override
    public Set<Lookup> getLookups() {
        return this.dataType.getLookups();
    }

    @Override
    public Lookup findLookupByCode(String code) {
        return this.dataType.findLookupByCode(code);
    }

    public int getParentNodeId() {
        return this.parentNodeId;
    }

    @Deprecated
    public int getParentNodeTypeID() {
        // parentNodeType is null when the node was built with a non-positive data dictionary ID,
        // so this call needs a positive one.
        return this.parentNodeType.getIntValue();
    }

    public MasterOrderTemplateNode.Type getParentNodeType() {
        return this.parentNodeType;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public DataType getDataType() {
        return this.dataType;
    }

    @Override
    public boolean isNumericStorage() {
        return this.dataType.isNumericStorage();
    }

    @Override
    public boolean isTextStorage() {
        return this.dataType.isTextStorage();
    }

    @Override
    public boolean isClobStorage() {
        return this.dataType.isClobStorage();
    }

    @Override
    public long getCartridgeID() {
        return this.cartridgeID;
    }

    /**
     * @return the significant flag set at the {@link MasterOrderTemplateNode}, or the data type's flag if not set
     */
    @Override
    public boolean isSignificant() {
        // A null significant flag means the node gives no override, so the data type decides.
        if (this.significant == null) {
            if (log.isDebugEnabled()) {
                log.debug("significant is null at master template node:" + this.getMnemonic());
            }
            return this.getDataType().isSignificant();
        }

        if (log.isDebugEnabled()) {
            log.debug("significant at master template node:" + this.significant.booleanValue());
        }

        return this.significant;
    }

    @Override
    public List<String> getSchema() {
        return this.dataType.getSchema();
    }

    @Override
    public List<URI> getSchemaURI() {
        return this.dataType.getSchemaURI();
    }

    /**
     * Add insignificant selector at mot level
     *
     * @param selectorStr
     * @throws XPathException
     */
    public void addInsignificantSelector(String selectorStr) throws XPathException {
        // The list is created on the first add. From then on this node's selectors fully replace
        // the data type's in getInsignificantSelectors.
        if (this.insignificantSelectors == null) {
            this.insignificantSelectors = new ArrayList<>();
        }

        // If the expression fails to compile, the XPathException propagates and nothing is added;
        // the list may already have been created empty by then.
        XQueryExpression selector = new XQueryExpression(selectorStr);
        this.insignificantSelectors.add(selector);
    }

    /**
     * retrieve insignificant selectors at mot that are optional. If mot does not have overrides, retrieve from data
     * type
     *
     * @return the list of insignificant selectors
     */
    @Override
    public List<XQueryExpression> getInsignificantSelectors() {
        // The caller gets a read-only view of the node's own list; the data type's list is
        // returned as that method gives it.
        if (this.insignificantSelectors != null) {
            return Collections.unmodifiableList(this.insignificantSelectors);
        }
        return this.getDataType().getInsignificantSelectors();
    }

    public void setReferencedNode(MasterOrderTemplateNode referenced) throws OperationNotSupportedException {
        // Only REFERENCE nodes may point at another node.
        if (!MasterOrderTemplateNode.Type.REFERENCE.equals(nodeType)) {
            throw new OperationNotSupportedException(
                    "Cannot set a referenced MOT node for this non-reference MOT node; this type=" + nodeType);
        }

        // A null argument fails the instanceof test, so it too raises the ClassCastException.
        if (referenced instanceof MasterOrderTemplateNodeImpl) {
            this.referenced = (MasterOrderTemplateNodeImpl) referenced;
        } else {
            throw new ClassCastException(
                    "ReferencedNode implementation must be of type: " + MasterOrderTemplateNodeImpl.class);
        }
    }

    @Override
    public MasterOrderTemplateNode getReferencedMotNode() {
        return referenced;
    }

    @Override
    public Collection<XPath> getKeys() {
        // Delegation repeats when the referenced node is itself a reference with a target of its
        // own.
        if (referenced != null) {
            // we define the referenced key to be the obj key,
            return referenced.getKeys();
        } else {
            // else, the nodes defined key will be used, else no key at all
            return super.getKeys();
        }
    }

    @Override
    public boolean hasKeys() {
        // Because this goes through getKeys, a reference node reports whether its referenced node
        // has keys.
        return getKeys().size() > 0;
    }

    @Override
    public String toString() {
        // Printing a node triggers the lazy build and caching of its mnemonic path.
        return String.valueOf(getMnemonicPath());
    }

    @Override
    public String getComplexTypeName() {
        // A fixed default type name is used when no data type is set; getComplexTypeNamespace
        // below does the same for the namespace.
        if (this.dataType == null) {
            return "omsAny";
        }
        return this.dataType.getComplexTypeName();
    }

    @Override
    public String getComplexTypeNamespace() {
        if (this.dataType == null) {
            return "urn:com:metasolv:oms:xmlapi:1";
        }
        return this.dataType.getComplexTypeNamespace();
    }

    @Override
    public MasterOrderTemplateNode findMotChildDef(String mnemonic, long cartridgeID) {
        // The key uses the same format as addMotChild, so the lookup matches the mnemonic and
        // cartridge exactly.
        return motChildren.get(mnemonic + "/" + cartridgeID);
    }

    @Override
    public MasterOrderTemplateNode findMotChild(String mnemonic, String typeName, String typeNs, long cartridgeID) {

        // find Master OT Node that matches the mnemonic, cartridge id, complex type name, and complex type namespace
        final ObjectHolder<SolutionContext> sctx = new ObjectHolder<>(null); // non-null when solution context was entered and needs to be exited
        try {
            // get solution context of the solution node to determine cartridge specific complex type info
            sctx.setObject(SolutionContext.enterSolutionContext(cartridgeID));

            final ObjectHolder<MasterOrderTemplateNode> foundNode = new ObjectHolder<>(null); // return result

            // The plain child definition is the default result when no typed match applies.
            final MasterOrderTemplateNode child = findMotChildDef(mnemonic, cartridgeID);
            if (child != null) {
                foundNode.setObject(child); // default to the child definition

                // get the type of the children, which may be on the referenced master ot node
                final ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<>(child);
                // A reference child has its complex type on the referenced node, so the type check
                // uses that node instead.
                if (child.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
                    motNode.setObject(child.getReferencedMotNode());
                }

                // if the Master OT Node extends the node type name&namespace then select it
                final ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
                final String baseTypeName = motNode.getObject().getComplexTypeName();
                final String baseTypeNs = motNode.getObject().getComplexTypeNamespace();
                // Example: if the child's type is complex and isExtend holds between it and the
                // requested typeName/typeNs, the anchor node for the requested type replaces the
                // child; otherwise the child definition is returned unchanged.
                if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs) && // ensure that the parent type for all nodes is a valid complex type first
                        complexTypeMgr.isExtend(baseTypeName, baseTypeNs, typeName, typeNs)) {
                    final MasterOrderTemplate masterMot = MasterOrderTemplate.getInstance();
                    final MasterOrderTemplateNode anchorOtNode = masterMot.findAnchorMasterOrderTemplateNode(child,
                            typeName, typeNs);
                    foundNode.setObject(anchorOtNode);
                }
            }

            // The result is null when no child matches the mnemonic and cartridge, or when the
            // anchor lookup finds nothing.
            return foundNode.getObject(); // result could be null!
        } finally {
            // ensure solution context is exited no matter what
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    }

    @Override
    public Collection<MasterOrderTemplateNode> getMotChildrenDef() {

        // Unsynchronized lazy build: concurrent first callers may each build a list, and the last
        // one assigned is kept.
        if (motChildrenList == null) {
            final List<MasterOrderTemplateNode> newMotChildrenList = new ArrayList<>();
            newMotChildrenList.addAll(motChildren.values());
            motChildrenList = newMotChildrenList;
        }
        return Collections.unmodifiableCollection(motChildrenList);
    }

    @Override
    public String getRelativePath() {
        // The relative path is just the node's own mnemonic; getMnemonicPath adds the ancestors'
        // paths.
        return getMnemonic();
    }

    @Override
    public boolean isComplexType() {
        return complexType;
    }

    @Override
    public boolean isRootComplexType() {
        return rootComplexType;
    }

    @Override
    public boolean isComplexTypeContainer() {
        return complexTypeContainer;
    }

    @Override
    public boolean isComplexTypeChildElement() {
        // Without a data type, the node reports false here and an empty element context in
        // getElementContext below.
        final ObjectHolder<Boolean> isComplexTypeChild = new ObjectHolder<>(Boolean.FALSE);
        if (dataType != null) {
            isComplexTypeChild.setObject(dataType.isComplexTypeChildElement());
        }
        return isComplexTypeChild.getObject();
    }

    @Override
    public String getElementContext() {
        final ObjectHolder<String> elementContext = new ObjectHolder<>("");
        if (dataType != null) {
            elementContext.setObject(dataType.getElementContext());
        }
        return elementContext.getObject();
    }

}

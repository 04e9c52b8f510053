/*
 * Pairs a wrapped master order template node with a DataType to act as one template node for
 * complex type content. Identity and node-type queries go to the wrapped node, type, storage and
 * schema queries go to the DataType, and the cartridge id is kept here. Children are registered by
 * mnemonic through addMotChild and exposed as a lazily built, read-only list. findMotDescendant
 * splits a mnemonic path and resolves it one segment at a time through findMotChild, caching each
 * hit per path and cartridge. findMotChild runs inside an entered solution context and can swap
 * the child it finds for an anchor node when the requested type extends the child's complex type.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.metasolv.oms.orderModel.x2002.x06.x25.KeyDefType;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * MasterOrderTemplateNode for ComplexType instances. This wraps an underlying MasterOrderTemplateNode and DataType. The children
 * of this node represent the child Attributes defined for the ComplexType.
 * 
 */
public abstract class AbstractComplexMasterOrderTemplateNode implements MasterOrderTemplateNode {

    private static final long serialVersionUID = 2636600204505608043L;

    /**
     * Shared logger, used by createKeys to report keys that fail to compile.
     */
    private final static Log LOG = LogFactory.getLog(AbstractComplexMasterOrderTemplateNode.class);

    /** Underlying MasterOrderTemplateNode instance */
    private final MasterOrderTemplateNode otNode;

    /** Underlying DataType instance */
    private final DataType dataType;

    /**
     * Returned by getCartridgeID in place of any cartridge id held by the wrapped node or the
     * DataType.
     */
    private final long cartridgeId;

    /** Flags if this node represents a ComplexType or an element of ComplexType */
    private final boolean complexType = true;
    /** Flags if this node represents the root ComplexType or not */
    private final boolean rootComplexType = false;
    /** Flags if this node represents the container of a ComplexType */
    private final boolean complexTypeContainer = false;

    /** Child MasterOrderTemplateNode's of this node */
    private List<MasterOrderTemplateNode> motChildList = null;

    /** Cache of descendant MasterOrderTemplateNode's of this node */
    private final Map<MultiKey<?>, MasterOrderTemplateNode> descendentCache;

    /**
     * Null until setMotParent is called; getMotParent returns it unchanged.
     */
    private MasterOrderTemplateNode parent;

    /**
     * The child MasterOrderTemplateNodes of this node, keyed by mnemonic.
     */
    private final Map<String, MasterOrderTemplateNode> motChilds = new HashMap<String, MasterOrderTemplateNode>();


    /**
     * The descendant cache is a ConcurrentHashMap, so concurrent findMotDescendant calls can store
     * entries without extra locking, while motChilds is a plain HashMap.
     */
    public AbstractComplexMasterOrderTemplateNode(MasterOrderTemplateNode motNode, DataType dataType, long cartridgeId) {
        this.otNode = motNode;
        this.dataType = dataType;
        this.cartridgeId = cartridgeId;
        this.descendentCache = new ConcurrentHashMap<MultiKey<?>, MasterOrderTemplateNode>();
    }

    @Override
    public void setMotParent(MasterOrderTemplateNode parent) {
        this.parent = parent;
    }

    @Override
    public void addMotChild(MasterOrderTemplateNode child) {
        // Null children are ignored, and a child whose mnemonic is already present replaces the
        // earlier one. getMotChildrenDef snapshots this map on its first call, so children must be
        // added before that call to be listed.
        if (child != null) {
            this.motChilds.put(child.getMnemonic(),child);
        }
    }

    @Override
    public long getNodeID() {
        // The node id comes from the wrapped node, while the mnemonic and type details come from
        // the DataType.
        return this.otNode.getNodeID();
    }

    @Override
    @Deprecated
    public int getNodeType() {
        return this.otNode.getNodeType();
    }

    @Override
    public boolean isNodeType(Type type) {
        return this.otNode.isNodeType(type);
    }

    @Override
    @Deprecated
    public boolean isNodeType(int type) {
        return this.otNode.isNodeType(type);
    }

    @Override
    public String getNodeTypeCode() {
        return this.otNode.getNodeTypeCode();
    }

    @Override
    public long getCartridgeID() {
        return this.cartridgeId;
    }

    @Override
    public MasterOrderTemplateNode getReferencedMotNode() {
        return this.otNode.getReferencedMotNode();
    }

    @Override
    public DataType getDataType() {
        return this.dataType;
    }

    @Override
    public String getMnemonic() {
        // The mnemonic is read from the DataType, so motChilds keys and getRelativePath both
        // follow the DataType's naming.
        return this.dataType.getMnemonic();
    }

    @Override
    public int getType() {
        return this.dataType.getType();
    }

    @Override
    public boolean isType(int type) {
        return this.dataType.isType(type);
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
    public boolean isSignificant() {
        return this.dataType.isSignificant();
    }

    @Override
    public long getDataDictionaryID() {
        return this.dataType.getDataDictionaryID();
    }

    @Override
    public List<String> getSchema() {
        return this.dataType.getSchema();
    }

    @Override
    public List<URI> getSchemaURI() {
        return this.dataType.getSchemaURI();
    }

    @Override
    public List<XQueryExpression> getInsignificantSelectors() {
        return this.dataType.getInsignificantSelectors();
    }

    @Override
    public String getComplexTypeName() {
        return this.dataType.getComplexTypeName();
    }

    @Override
    public String getComplexTypeNamespace() {
        return this.dataType.getComplexTypeNamespace();
    }

    @Override
    public boolean isComplexType() {
        // Fixed at construction: every instance reports complex type true, root false and
        // container false.
        return this.complexType;
    }

    @Override
    public boolean isRootComplexType() {
        return this.rootComplexType;
    }

    @Override
    public boolean isComplexTypeContainer() {
        return this.complexTypeContainer;
    }

    @Override
    public boolean isComplexTypeChildElement() {
        return this.dataType.isComplexTypeChildElement();
    }

    @Override
    public String getElementContext() {
        return this.dataType.getElementContext();
    }

    @Override
    public String toString() {
        // String.valueOf gives "null" rather than throwing if no mnemonic path is available.
        return String.valueOf(getMnemonicPath());
    }

    @Override
    public MasterOrderTemplateNode getMotParent() {
        return this.parent;
    }

    @Override
    public Collection<MasterOrderTemplateNode> getMotChildrenDef() {
        // Built once from the map values, so its order follows HashMap iteration and not the order
        // children were added.
        if (this.motChildList == null) {
            List<MasterOrderTemplateNode> newMotChildList = new ArrayList<MasterOrderTemplateNode>();
            newMotChildList.addAll(this.motChilds.values());
            this.motChildList = newMotChildList;
        }

        // Callers receive a read-only view and cannot change the cached list.
        return Collections.unmodifiableCollection(this.motChildList);
    }

    @Override
    public MasterOrderTemplateNode findMotDescendant(MnemonicPath mnemonicPath, long cartridgeID) {

        // Cartridge is part of the key, so the same path looked up under two cartridges is cached
        // as two entries.
        MultiKey<?> key = new MultiKey(mnemonicPath,cartridgeID);
        ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<MasterOrderTemplateNode>(this.descendentCache.get(key));
        if (motNode.getObject() == null) {
            // The walk starts at this node, and the holder always holds the node reached so far.
            motNode.setObject(this);
            // Each segment may carry a complex type name and namespace besides its mnemonic, which
            // NamespaceHelper separates for the child lookup.
            String[] paths = mnemonicPath.split();

            for (String path : paths) {

                NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(path);

                MasterOrderTemplateNode parentMotNode = motNode.getObject();

                // Each step calls findMotChild on the node reached so far, so an anchor node
                // chosen at one step decides where the next segment is looked up.
                MasterOrderTemplateNode childMotNode = parentMotNode.findMotChild(nameHelper.getMnemonic(), nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace(), cartridgeID);
                motNode.setObject(childMotNode);
                if (childMotNode == null) {
                    // The first missing segment ends the walk with null in the holder.
                    break; // no need to continue
                }
            }

            // Only hits are cached. For example, if segment b of a two-segment path is missing,
            // null is returned and nothing is stored, so the same path is walked again on the next
            // call.
            if (motNode.getObject() != null) {

                this.descendentCache.put(key, motNode.getObject());
            }
        }

        return motNode.getObject();
    }

    @Override
    public MasterOrderTemplateNode findMotChild(String mnemonic, String typeName, String typeNs, long cartridgeID) {

        // The holder lets the finally block exit exactly the context that was entered; if entering
        // throws, exit is called with null.
        ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
        try {
            sctx.setObject(SolutionContext.enterSolutionContext(cartridgeID));

            ObjectHolder<MasterOrderTemplateNode> foundNode = new ObjectHolder<MasterOrderTemplateNode>(null);

            // Lookup is by mnemonic alone; the type name and namespace are only used below to
            // decide on substitution.
            MasterOrderTemplateNode child = findMotChildDef(mnemonic, cartridgeID);


            if (child != null) {
                foundNode.setObject(child);

                ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<MasterOrderTemplateNode>(child);
                // A reference node is resolved to its target only to read the complex type name
                // and namespace; the child itself stays the result unless substituted.
                if (child.isNodeType(Type.REFERENCE)) {
                    motNode.setObject(child.getReferencedMotNode());
                }


                ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
                String baseTypeName = motNode.getObject().getComplexTypeName();
                String baseTypeNs = motNode.getObject().getComplexTypeNamespace();

                // Substitution happens only when the base is a known complex type and the
                // requested type extends it. For example, if the child's base type is T and the
                // caller asks for U, which extends T, the anchor node for U is looked up.
                if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs) && complexTypeMgr.isExtend(baseTypeName, baseTypeNs, typeName, typeNs)) {

                    MasterOrderTemplate masterMot = MasterOrderTemplate.getInstance();
                    MasterOrderTemplateNode anchorOtNode = masterMot.findAnchorMasterOrderTemplateNode(child, typeName, typeNs);
                    // The anchor lookup's result is stored as it comes back, so whatever it
                    // returns, including null, becomes the return value.
                    foundNode.setObject(anchorOtNode);
                }
            }


            return foundNode.getObject();

        } finally {
            // Exiting in finally restores the previous solution context even when a lookup throws.
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    }

    @Override
    public MasterOrderTemplateNode findMotChildDef(String mnemonic, long cartridgeID) {

        // The cartridgeID argument does not affect the result; children are matched only by
        // mnemonic among those added through addMotChild.
        return this.motChilds.get(mnemonic);
    }

    @Override
    public int getPosition() {
        // Position is a constant zero for these nodes rather than being taken from the wrapped
        // node.
        return 0;
    }

    @Override
    public String getRelativePath() {
        // Only the bare mnemonic is returned, with no type predicate added.
        return getMnemonic();
    }
    
    /**
     * Creates a NoNamespaceDOMXPath instance for the specified xPath.
     * 
     * @param path the xPath to compile.
     * @return the compiled xPath.
     * @throws JaxenException if the provided xPath can not be compiled.
     */
    public static NoNamespaceDOMXPath createNoNamespaceDOMXPath(String path) throws JaxenException {
        // Thin factory so callers share one place that builds the XPath for key expressions.
        return new NoNamespaceDOMXPath(path);
    }
    
    /**
     * Creates a collection of XPath for the specified KeyDefType.
     * 
     * @param keyDef the keyDef to extract the xPaths from.
     * @return the collection of keys.
     */
    public static List<XPath> createKeys(KeyDefType keyDef) {
        List<XPath> xPathKeys = new ArrayList<XPath>();
        
        // A null key array yields an empty list rather than an exception.
        String[] keys = keyDef.getKeyArray();
        if(keys != null) {
            for(String key : keys) {
                try {
                    xPathKeys.add(createNoNamespaceDOMXPath(key));
                } catch(JaxenException je) {
                    // A key that fails to compile is logged and skipped, so the list can be
                    // shorter than the key array; three keys with one invalid give two XPaths.
                    LOG.error("Error creating XPath for [" + key + "]", je);
                }
            }
        }

        return xPathKeys;
    }

}

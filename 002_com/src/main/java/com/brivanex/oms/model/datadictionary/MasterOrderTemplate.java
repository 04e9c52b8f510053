/*
 * Builds an in-memory tree of order hierarchy nodes from database rows for cartridges with status
 * VALID and answers lookups by node ID and type or by mnemonic path. loadMOT runs three queries in
 * a fixed order: hierarchy rows create the nodes, resolve reference links and attach parents; key
 * rows add keys, after which reference relations are propagated through the finished tree;
 * selector rows attach insignificant selectors. The relations built during propagation live in the
 * provider object and are read back by the reference queries and the debug dump. Complex-type
 * templates are built on first request and cached per cartridge, mnemonic path, type name and
 * namespace. One shared instance is kept in a static field and is set and read explicitly.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AnchorMasterOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.ComplexRootMasterOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.template.ComplexTypeMasterOrderTemplate;
import oracle.communications.ordermanagement.model.detadictionary.ReferenceRelationsProvider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Master Order Template
 */
public class MasterOrderTemplate implements Serializable {

    /**
     * Serialization identifier.
     */
    private static final long serialVersionUID = -1129041912802470770L;

    /**
     * The logger for the class.
     */
    private static final Log LOG = LogFactory.getLog(MasterOrderTemplate.class);

    /**
     * Shared instance, null until setInstance is called; getInstance never creates one.
     */
    private static MasterOrderTemplate masterOrderTemplates = null;

    // internal list of MOT entries
    private final Map<Object, MasterOrderTemplateNodeImpl> motNodes = new HashMap<Object, MasterOrderTemplateNodeImpl>();

    // complex type templates keyed by cartridge, mnemonic path, type name and type namespace.
    private final transient Map<MultiKey<?>, ComplexTypeMasterOrderTemplate> orderTemplates =
        new ConcurrentHashMap<MultiKey<?>, ComplexTypeMasterOrderTemplate>();

    // the root node of the master order template
    private MasterOrderTemplateNodeImpl root = null;

    /**
     * Filled only by propagateReference while loading; it records which node each reference-side
     * node points to, stored so that the target can be found again by mnemonic path.
     */
    private ReferenceRelationsProvider referenceRelations = null;

    /**
     * This Constructor creates the Master Order Template object, loading it when an accessor is given.
     *
     * @param cartridgeDefAccessor
     */
    public MasterOrderTemplate(IDEntityMetaDataAccessor<CartridgeDef> cartridgeDefAccessor) {
        // Created before loading because propagateReference writes into it; with a null accessor
        // nothing is loaded, motNodes stays empty and root stays null.
        referenceRelations = new ReferenceRelationsProvider();
        if (cartridgeDefAccessor != null) {
            loadMOT(cartridgeDefAccessor);
        }
    }

    /**
     * This method returns the order template node associated with this order node ID.
     *
     * @param nodeID
     * @param nodeTypeCode
     */
    public MasterOrderTemplateNode findMasterOrderTemplateNode(long nodeID, String nodeTypeCode) {
        // valueOfTypeCode throws NullPointerException for a null code and IllegalArgumentException
        // for an unknown code; a valid code with no loaded node gives null.
        Object key = createKey(nodeID, MasterOrderTemplateNode.Type.valueOfTypeCode(nodeTypeCode));
        return motNodes.get(key);
    }

    /**
     * This method returns the order template node associated with this Mnemonic path.
     *
     * @param path
     * @param cartridgeID
     */
    public MasterOrderTemplateNode findMasterOrderTemplateNode(MnemonicPath path, long cartridgeID) {
        // Throws NullPointerException if loading never found a root node, for example with a
        // null accessor.
        return root.findMotDescendant(path, cartridgeID);
    }

    /**
     * The suppression covers the raw collection and cast used when draining parked references
     * below.
     */
    @SuppressWarnings("unchecked")
    private void loadMOT(IDEntityMetaDataAccessor<CartridgeDef> cartridgeDefAccessor) {

        DataProxy dataProxy = null;
        try {
            // Reference nodes whose target row has not been read yet are parked here under the
            // target's key until that row arrives.
            final MultiValueMap<MultiKey<?>, MasterOrderTemplateNode> unresolvedRefererences =
                new MultiValueMap<>();

            // One proxy serves all three queries in turn; each setSQLString replaces the statement
            // before the next execute.
            dataProxy = new DataProxy();
            // Select order hierarchy definitions for all the active cartridges.
            dataProxy.setSQLString(
                "select HI.* from OM_ORDER_HIER HI, OM_CARTRIDGE C " +
                "WHERE HI.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");

            // try-with-resources closes each result set before the proxy is given the next query.
            try (ResultSet orderHierRows = dataProxy.execute()) {
                while (orderHierRows.next()) {

                    final int orderNodeId = orderHierRows.getInt("ORDER_NODE_ID");
                    final String orderNodeType = orderHierRows.getString("ORDER_NODE_TYPE");
                    final int dataDictionaryId = orderHierRows.getInt("DATA_DICTIONARY_ID");
                    final int parentNodeId = orderHierRows.getInt("PARENT_NODE_ID");
                    final String parentNodeType = orderHierRows.getString("PARENT_NODE_TYPE");
                    int referencedNodeId = orderHierRows.getInt("REFERENCED_NODE_ID");
                    // wasNull must follow the getInt straight away, because getInt returns 0 for
                    // SQL NULL; this tells a real node ID 0 apart from a missing one.
                    final boolean hasReferencedNodeId = !orderHierRows.wasNull();
                    final String referencedNodeTypeCode = orderHierRows.getString("REFERENCED_NODE_TYPE");
                    final int position = orderHierRows.getInt("POSITION");
                    final long cartridgeID = orderHierRows.getInt("CARTRIDGE_ID");
                    final String significantStr = orderHierRows.getString("SIGNIFICANT");

                    // Rows whose cartridge the accessor cannot resolve are skipped, so they never
                    // get a node and their later key and selector rows are ignored.
                    CartridgeDef c = cartridgeDefAccessor.resolve(cartridgeID);
                    if (c == null) {
                        continue;
                    }

                    // Only "Y" marks the node as significant; otherwise significance stays null
                    Boolean significant = null;
                    if (significantStr != null && significantStr.equals("Y")) {
                        significant = true;
                    }

                    final DataType dataType = DataDictionary.findDataTypeByID(dataDictionaryId);

                    final MasterOrderTemplateNodeImpl motNode =
                        new MasterOrderTemplateNodeImpl(orderNodeId, orderNodeType, dataDictionaryId, parentNodeId, parentNodeType, position, dataType, cartridgeID, significant);

                    final Object key = createKey(orderNodeId, MasterOrderTemplateNode.Type.valueOfTypeCode(orderNodeType));

                    // A second row with the same ID and type replaces the earlier entry in the
                    // map.
                    motNodes.put(key, motNode);

                    // If several rows carry the root code, the last one read becomes root.
                    if (MasterOrderTemplateNode.ROOT_NODE_TYPECODE.equals(orderNodeType)) {
                        root = motNode;
                    }

                    if (motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {

                        // Thrown inside the try, so the catch below wraps it into the load
                        // failure.
                        if (!hasReferencedNodeId) {
                            throw new IllegalStateException("Reference node [ID=" + orderNodeId
                                + "] does not have a corresponding REFERENCE_NODE_ID value.");
                        }

                        // A null REFERENCED_NODE_TYPE makes valueOfTypeCode throw here.
                        final MultiKey<?> referencedNodeKey = createKey(referencedNodeId, MasterOrderTemplateNode.Type.valueOfTypeCode(referencedNodeTypeCode));

                        // Example: a reference row 7 pointing at group 12, read before row 12, is
                        // parked under key (12, GROUP); when row 12 is read, the else branch links
                        // node 7 to it.
                        final MasterOrderTemplateNode referencedNode = motNodes.get(referencedNodeKey);
                        if (referencedNode != null) {
                            motNode.setReferencedNode(referencedNode);
                        } else {
                            unresolvedRefererences.put(referencedNodeKey, motNode);
                        }

                    } else {
                        // Parked references are drained only here, that is, when the arriving node
                        // is not itself a reference node.
                        final Collection<?> referenceNodes = unresolvedRefererences.getCollection(key);
                        if (CollectionUtils.isNotEmpty(referenceNodes)) {
                            final Iterator<?> i = referenceNodes.iterator();
                            while (i.hasNext()) {
                                ((MasterOrderTemplateNodeImpl)i.next()).setReferencedNode(motNode);
                                // Removing through the iterator empties the parked collection for
                                // this key, so its nodes are not linked again.
                                i.remove();
                            }
                        }
                    }
                }

                // Parents are linked only after every row is read, so a child row may come before
                // its parent's row; every non-root node's parent must be in motNodes, or parent is
                // null and addMotChild throws.
                for (MasterOrderTemplateNodeImpl motNode : motNodes.values()) {
                    if (!motNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                        final Object key = createKey(motNode.getParentNodeId(), motNode.getParentNodeType());
                        final MasterOrderTemplateNodeImpl parent = motNodes.get(key);
                        parent.addMotChild(motNode);

                    }
                }

            }

            // Ordered by key_position so that each node receives its addKey calls in position
            // order.
            dataProxy.setSQLString("SELECT * from OM_ORDER_HIER_KEY order by " + "key_position");

            try (ResultSet keyRows = dataProxy.execute()) {

                while (keyRows.next()) {
                    long orderNodeID = keyRows.getInt("ORDER_NODE_ID");
                    String orderNodeType = keyRows.getString("ORDER_NODE_TYPE");
                    String key = keyRows.getString("KEY");

                    final Object motKey = createKey(orderNodeID, MasterOrderTemplateNode.Type.valueOfTypeCode(orderNodeType));
                    final MasterOrderTemplateNodeImpl motNode = motNodes.get(motKey);

                    // A key row for a node that was never loaded, such as one from a skipped
                    // cartridge, is ignored.
                    if (motNode == null) {
                        continue;
                    }
                    motNode.addKey(key);
                }

                // Propagation runs only once the tree is linked, because it walks child
                // collections and looks targets up by mnemonic path starting from root.
                for (MasterOrderTemplateNode motNode : motNodes.values()) {

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Looping through the master order template node: " + motNode.getMnemonicPath());
                    }

                    if (motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Processing the reference master order template node: " + motNode.getMnemonicPath());
                        }

                        // Each reference node starts a walk of its own subtree; nodes already
                        // mapped by an earlier walk are skipped inside propagateReference.
                        propagateReference(motNode);

                    }
                }

                if (LOG.isDebugEnabled()) {
                    // The dump is built only when debug logging is on and starts from root, so it
                    // needs a loaded root.
                    LOG.debug(getMasterOrderTemplateNodeAsString(root, 0));
                }

            }



            // The third query attaches selector sources to nodes in selector_id order; as with
            // keys, rows for nodes that were not loaded are skipped.
            dataProxy.setSQLString("select ORDER_NODE_ID,ORDER_NODE_TYPE,SOURCE from om_mot_insignificant_sel,"
                + "om_insignificant_selector where selector_id=id order by selector_id");

            try (ResultSet insignificantRows = dataProxy.execute()) {

                while (insignificantRows.next()) {
                    long orderNodeID = insignificantRows.getInt("ORDER_NODE_ID");
                    String orderNodeType = insignificantRows.getString("ORDER_NODE_TYPE");
                    String selector = insignificantRows.getString("SOURCE");

                    final Object motKey = createKey(orderNodeID, MasterOrderTemplateNode.Type.valueOfTypeCode(orderNodeType));
                    final MasterOrderTemplateNodeImpl motNode = motNodes.get(motKey);

                    if (motNode == null) {
                        continue;
                    }
                    motNode.addInsignificantSelector(selector);
                }

            }

        } catch (Exception ex) {
            // Any failure is logged and rethrown, so no partly filled template is returned.
            if (LOG.isErrorEnabled()) {
                LOG.error(ex.getMessage(), ex);
            }
            // Wraps every failure, including the missing-reference check and any Validate failure
            // raised during propagation.
            throw new IllegalStateException("Unable to load master order template", ex);
        } finally {
            // Closes the proxy on every path, including the failed load.
            dataProxy.closeQuietly();
        }
    }

    /**
     * The long parameter widens int IDs from the result sets, so every key holds a Long; for
     * example, (12, GROUP) built from a row equals (12L, GROUP) built by a lookup.
     */
    private MultiKey<?> createKey(final long id, final MasterOrderTemplateNode.Type type) {
        return new MultiKey<Object>(id, type);
    }

    /**
     * Maps the nodes under a reference onto the matching nodes under the referenced group. For
     * example, reference node /a/r pointing to group /g: /a/r is recorded against /g, then its
     * child /a/r/x takes its parent's target /g, finds /g's child with mnemonic x and is recorded
     * against /g/x. The walk goes parent first because each child needs its parent's relation
     * already recorded.
     */
    private void propagateReference(final MasterOrderTemplateNode motNode) {

        if (motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
            final MasterOrderTemplateNode referencedNode = motNode.getReferencedMotNode();
            // A non-group target must not be a VALUE node; Validate throws
            // IllegalArgumentException otherwise, and other target types record no relation.
            if (referencedNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)) {
                referenceRelations.addReference(motNode, referencedNode);
                for (final MasterOrderTemplateNode cot : motNode.getMotChildrenDef()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Propagating children: " + cot.getMnemonicPath() + " for " + motNode.getMnemonicPath());
                    }
                    propagateReference(cot);
                }
            } else {
                Validate.isTrue(!referencedNode.isNodeType(MasterOrderTemplateNode.Type.VALUE),
                    "Referenced node cannot be value type: " + motNode.getMnemonicPath());
            }
        } else if (!motNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {

            // Nodes already recorded are left as they are, so overlapping walks from several
            // reference nodes do not map a node twice.
            if (!referenceRelations.isReferenceNode(motNode)) {
                final MasterOrderTemplateNode pmotNode = motNode.getMotParent();
                // The parent's recorded target is a mnemonic path, resolved back to a node from
                // root within the child's cartridge.
                final MasterOrderTemplateNode cpmotNode
                    = findMasterOrderTemplateNode(referenceRelations.getReferencedNode(pmotNode), motNode.getCartridgeID());
                Validate.notNull(pmotNode);
                Validate.notNull(cpmotNode);
                referenceRelations.addReference(motNode,
                    cpmotNode.findMotChildDef(motNode.getMnemonic(), motNode.getCartridgeID()));
            }

            // Only groups are walked further; value children are mapped but have no children of
            // their own to visit.
            if (motNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)) {
                for (final MasterOrderTemplateNode cot : motNode.getMotChildrenDef()) {
                    propagateReference(cot);
                }
            }
        }
    }

    /**
     * Renders a subtree as text with three spaces of indent per level, so a node at level 2 gets
     * six leading spaces; children are appended straight after their parent with no separator.
     */
    private String getMasterOrderTemplateNodeAsString(final MasterOrderTemplateNode motNode, int level) {

        String space = "   ";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < level; i++) {
            builder.append(space);
        }
        builder.append(motNode.getMnemonicPath());
        // Reference-side nodes also show the path of the node they point to.
        if (referenceRelations.isReferenceNode(motNode)) {
            builder.append(" points to ");
            builder.append(findMasterOrderTemplateNode(referenceRelations.getReferencedNode(motNode), motNode.getCartridgeID()).getMnemonicPath().toString());
        }

        // Only root, group and reference nodes have their children rendered; every other node type
        // is shown as a leaf.
        if (motNode.isNodeType(MasterOrderTemplateNode.Type.ROOT) || motNode.isNodeType(MasterOrderTemplateNode.Type.GROUP) || motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {

            for (MasterOrderTemplateNode cot : motNode.getMotChildrenDef()) {
                builder.append(getMasterOrderTemplateNodeAsString(cot, level + 1));
            }
        }

        return builder.toString();
    }

    public boolean isReferenceNode(MasterOrderTemplateNode referenceNode) {
        return referenceRelations.isReferenceNode(referenceNode);
    }

    public boolean isReferencedNode(MasterOrderTemplateNode referencedNode) {
        return referenceRelations.isReferencedNode(referencedNode);
    }

    /**
     * The stored target is a mnemonic path, resolved from root in the reference node's cartridge;
     * this throws NullPointerException when nothing was loaded.
     */
    public MasterOrderTemplateNode getReferencedNode(MasterOrderTemplateNode referenceNode) {
        return findMasterOrderTemplateNode(referenceRelations.getReferencedNode(referenceNode), referenceNode.getCartridgeID());
    }

    /**
     * This finder and the anchor finder below share the cached template, so calls with the same
     * node and type return parts of one template object.
     */
    public ComplexRootMasterOrderTemplateNode findComplexRootOrderTemplateNode(MasterOrderTemplateNode otNode, String typeName, String typeNs) {
        ComplexRootMasterOrderTemplateNode complexRootNode = null;
        final ComplexTypeMasterOrderTemplate ordTmpl = getOrderTemplate(otNode, typeName, typeNs);
        if (ordTmpl != null) {
            complexRootNode = ordTmpl.getComplexRootNode();
        }
        return complexRootNode;
    }

    public AnchorMasterOrderTemplateNode findAnchorMasterOrderTemplateNode(MasterOrderTemplateNode otNode, String typeName, String typeNs) {
        AnchorMasterOrderTemplateNode anchorNode = null;
        final ComplexTypeMasterOrderTemplate ordTmpl = getOrderTemplate(otNode, typeName, typeNs);
        if (ordTmpl != null) {
            anchorNode = ordTmpl.getAnchorNode();
        }
        return anchorNode;
    }

    protected ComplexTypeMasterOrderTemplate getOrderTemplate(MasterOrderTemplateNode otNode, String typeName, String typeNs) {
        // The path is keyed as a string, so equal paths held in different MnemonicPath objects hit
        // the same cache entry.
        MultiKey<?> key = new MultiKey<Object>(otNode.getCartridgeID(), otNode.getMnemonicPath().toString(), typeName, typeNs);
        // The check and the put are separate steps, so concurrent first calls may each build a
        // template; the last put replaces the earlier ones and each caller returns whatever is
        // stored when its get runs.
        if (!orderTemplates.containsKey(key)) {
            orderTemplates.put(key, new ComplexTypeMasterOrderTemplate(otNode, typeName, typeNs));
        }
        return orderTemplates.get(key);
    }

    /**
     * Returns null until setInstance has been called.
     */
    public static MasterOrderTemplate getInstance() {
        return masterOrderTemplates;
    }

    /**
     * Replaces the shared instance; later getInstance calls return the new one.
     */
    public static void setInstance(MasterOrderTemplate masterOrderTemplates) {
        MasterOrderTemplate.masterOrderTemplates = masterOrderTemplates;
    }
}

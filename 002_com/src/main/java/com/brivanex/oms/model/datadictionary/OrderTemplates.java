package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;

import java.io.IOException;
import java.io.ObjectInputStream;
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
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AnchorOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.ComplexRootOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.template.ComplexTypeOrderTemplate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
public class OrderTemplates implements Serializable {

    private static final long serialVersionUID = 8793040082111493724L;

    private final static Log LOG = LogFactory.getLog(OrderTemplates.class);

    /**
     * This is a process-wide singleton set through setInstance. getInstance returns null until it
     * has been set.
     */
    private static OrderTemplates orderTemplates = null;

    // MOT part
    private final MasterOrderTemplate mot;

    /**
     * Nodes are kept in two levels: first by (order type, order source), then by (node ID, node
     * type code).
     */
    private final HashMap<MultiKey<Long>, Map<MultiKey<?>, OrderTemplateNodeImpl>> otNodes; // OT nodes for each order type and source

    /**
     * This cache is transient, so it is empty after deserialization and filled again on demand.
     */
    private transient Map<MultiKey<?>, ComplexTypeOrderTemplate> complexTypeTemplates = new ConcurrentHashMap<MultiKey<?>, ComplexTypeOrderTemplate>(); // cache

    public OrderTemplates(MasterOrderTemplate mot, IDEntityMetaDataAccessor<CartridgeDef> cartridgeDefAccessor) {
        otNodes = new HashMap<MultiKey<Long>, Map<MultiKey<?>, OrderTemplateNodeImpl>>();
        this.mot = mot;
        // With a null accessor nothing is loaded, so every lookup returns null.
        if (cartridgeDefAccessor != null) {
            loadOT(cartridgeDefAccessor);
        }
    }

    public OrderTemplateNode findMasterOrderTemplateNode(OrderType orderType, OrderSource orderSource, long nodeID,
            String nodeTypeCode) {
        return findMasterOrderTemplateNode(orderType.getID(), orderSource.getID(), nodeID, nodeTypeCode);
    }

    public OrderTemplateNode findMasterOrderTemplateNode(long orderType, long orderSource, long nodeID,
            String nodeTypeCode) {
        OrderTemplateNode otNode = null;
        MultiKey<Long> otKey = createKey(orderType, orderSource);
        Map<MultiKey<?>, OrderTemplateNodeImpl> otMap = otNodes.get(otKey);
        if (otMap != null) {
            Object key = createKey(nodeID, nodeTypeCode);
            otNode = otMap.get(key);
        }
        return otNode;
    }

    public OrderTemplateNode findMasterOrderTemplateNode(OrderType orderType, OrderSource orderSource,
            MnemonicPath path, long cartridgeID) {
        return findMasterOrderTemplateNode(orderType.getID(), orderSource.getID(), path, cartridgeID);
    }

    public OrderTemplateNode findMasterOrderTemplateNode(long orderType, long orderSource, MnemonicPath path,
            long cartridgeID) {
        OrderTemplateNode motNode = null;
        MultiKey<Long> otKey = createKey(orderType, orderSource);
        Map<MultiKey<?>, OrderTemplateNodeImpl> otMap = otNodes.get(otKey);
        if (otMap != null) {
            // The root node is always stored under ID 0 with the ROOT type code. If a type/source
            // map exists without a root row, rootNode is null here.
            MultiKey<?> rootNodeKey = createKey(0L, MasterOrderTemplateNode.Type.ROOT.getTypeCode());
            OrderTemplateNode rootNode = otMap.get(rootNodeKey);
            motNode = rootNode.findDescendant(path, cartridgeID);
        }
        return motNode;
    }

    private void loadOT(IDEntityMetaDataAccessor<CartridgeDef> cartridgeDefAccessor) {
        DataProxy dataProxy = null;
        try {
            dataProxy = new DataProxy();
            dataProxy
            .setSQLString("select T.* from OM_ORDER_TEMPLATE T, OM_CARTRIDGE C WHERE T.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS ='VALID' order by POSITION");
            try (ResultSet rs = dataProxy.execute()) {
                CartridgeDef c;
                MultiValueMap<MultiKey<?>, MasterOrderTemplateNode> unresolvedReferences = new MultiValueMap<MultiKey<?>, MasterOrderTemplateNode>();
                while (rs.next()) {
                    int orderNodeId = rs.getInt("ORDER_NODE_ID");
                    String orderNodeType = rs.getString("ORDER_NODE_TYPE");
                    int orderTypeId = rs.getInt("ORDER_TYPE_ID");
                    int orderSourceId = rs.getInt("ORDER_SOURCE_ID");
                    int parentNodeId = rs.getInt("T_PARENT_NODE_ID");
                    String parentNodeType = rs.getString("T_PARENT_NODE_TYPE");
                    int position = rs.getInt("POSITION");
                    long cartridgeID = rs.getInt("CARTRIDGE_ID");
                    String significantStr = rs.getString("SIGNIFICANT");
                    // Rows whose cartridge cannot be resolved are skipped.
                    c = cartridgeDefAccessor.resolve(cartridgeID);
                    if (c == null) {
                        continue;
                    }
                    Boolean significant = null;
                    if (significantStr != null) {
                        // The SIGNIFICANT column is read as follows: "Y" means true, any other
                        // non-null value means false, and null leaves the flag unset so the master
                        // node's value is used.
                        significant = new Boolean(significantStr.equals("Y"));
                    }
                    OrderTemplateNodeImpl orderTemplateNode = addToOTNodes(orderNodeId, orderNodeType, orderTypeId, orderSourceId, parentNodeId, parentNodeType, position, cartridgeID, significant);

                    MasterOrderTemplateNode referencedMOTNode = orderTemplateNode.getReferencedMotNode();// checking for REFERENCE node type
                    // A reference can point to a row that has not been read yet. In that case the
                    // referrer is parked under (type, source, ID, type code) until the target row
                    // is read.
                    if (referencedMOTNode != null) {
                        OrderTemplateNode referencedOTNode = findMasterOrderTemplateNode(orderTypeId, orderSourceId,
                                referencedMOTNode.getNodeID(), referencedMOTNode.getNodeTypeCode());
                        if (referencedOTNode != null) {
                            orderTemplateNode.setReferencedOrderTemplateNode(referencedOTNode);
                        } else {
                            unresolvedReferences.put(new MultiKey(orderTypeId, orderSourceId, referencedMOTNode.getNodeID(), referencedMOTNode.getNodeTypeCode()), orderTemplateNode);
                        }
                    } else {
                        // checking self as source of reference
                        Collection<?> referenceNodes = unresolvedReferences.getCollection(new MultiKey(orderTypeId, orderSourceId, orderTemplateNode.getNodeID(), orderTemplateNode.getNodeTypeCode()));
                        if (CollectionUtils.isNotEmpty(referenceNodes)) {
                            for (Iterator<?> i = referenceNodes.iterator(); i.hasNext();) {
                                ((OrderTemplateNodeImpl) i.next()).setReferencedOrderTemplateNode(orderTemplateNode);
                                i.remove();
                            }
                        }
                    }
                }
            }

            // Keys are added in key_position order. That order is what getLocalKeys returns.
            dataProxy.setSQLString("SELECT * from OM_ORDER_TEMPLATE_KEY order by key_position");
            try (ResultSet rs1 = dataProxy.execute()) {
                while (rs1.next()) {
                    long orderNodeID = rs1.getInt("ORDER_NODE_ID");
                    String orderNodeType = rs1.getString("ORDER_NODE_TYPE");
                    long orderTypeID = rs1.getInt("ORDER_TYPE_ID");
                    long orderSourceID = rs1.getInt("ORDER_SOURCE_ID");
                    String key = rs1.getString("KEY");

                    MultiKey<Long> orderTypeNSourceKey = createKey(orderTypeID, orderSourceID);
                    Map<MultiKey<?>, OrderTemplateNodeImpl> orderTemplateMap = otNodes.get(orderTypeNSourceKey);
                    // Keys and selectors for a type/source or node that was not loaded are
                    // ignored.
                    if (orderTemplateMap == null) {
                        continue;
                    }
                    MultiKey<?> otKey = createKey(orderNodeID, orderNodeType);
                    OrderTemplateNodeImpl otNode = orderTemplateMap.get(otKey);
                    if (otNode == null) {
                        continue;
                    }
                    otNode.addKey(key);
                }
            }

            dataProxy
            .setSQLString("select ORDER_NODE_ID,ORDER_NODE_TYPE,ORDER_TYPE_ID,ORDER_SOURCE_ID,SOURCE from om_ot_insignificant_sel,om_insignificant_selector where selector_id=id order by selector_id");
            try (ResultSet rs2 = dataProxy.execute()) {// load selectors for ots
                while (rs2.next()) {
                    long orderNodeID = rs2.getInt("ORDER_NODE_ID");
                    String orderNodeType = rs2.getString("ORDER_NODE_TYPE");
                    long orderTypeID = rs2.getInt("ORDER_TYPE_ID");
                    long orderSourceID = rs2.getInt("ORDER_SOURCE_ID");
                    String selector = rs2.getString("SOURCE");

                    MultiKey<Long> orderTypeNSourceKey = createKey(orderTypeID, orderSourceID);
                    Map<MultiKey<?>, OrderTemplateNodeImpl> orderTemplateMap = otNodes.get(orderTypeNSourceKey);
                    if (orderTemplateMap == null) {
                        continue;
                    }
                    MultiKey<?> otKey = createKey(orderNodeID, orderNodeType);
                    OrderTemplateNodeImpl otNode = orderTemplateMap.get(otKey);
                    if (otNode == null) {
                        continue;
                    }
                    otNode.addInsignificantSelector(selector);
                }

            }

        } catch (Exception ex) {
            LOG.error(ex);
            throw new IllegalStateException("Failed to load order templates", ex);
        } finally {
            dataProxy.closeQuietly();
        }
    }

    private OrderTemplateNodeImpl addToOTNodes(int orderNodeId, String orderNodeType, int orderTypeId, int orderSourceId, int parentNodeId, String parentNodeType, int position, long cartridgeID, Boolean significant ) {
        OrderTemplateNodeImpl motNode = null;
        boolean addToRootNode = false;
        MasterOrderTemplateNode.Type nodeType = MasterOrderTemplateNode.Type.valueOfTypeCode(orderNodeType);
        if (MasterOrderTemplateNode.Type.ROOT.equals(nodeType)) {
            int dataDictionaryId = 0;
            // Root nodes have no master-template entry, so a master node is built here with ID 0
            // and the data type whose ID is 0.
            DataType dataType = DataDictionary.findDataTypeByID(0);
            motNode = new OrderTemplateNodeImpl(new MasterOrderTemplateNodeImpl(orderNodeId,
                    orderNodeType, 0l, parentNodeId, parentNodeType, position, dataType, cartridgeID, null), position, orderTypeId, orderSourceId, significant); // root node
        } else {
            motNode = new OrderTemplateNodeImpl(mot.findMasterOrderTemplateNode(orderNodeId, orderNodeType),
                    position, orderTypeId, orderSourceId, significant);
            // Only direct children of the root are attached to the type/source root node. This
            // assumes the root row was stored first, because a missing root gives a null
            // parentNode.
            if (motNode.getMotParent().isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                addToRootNode = true;
            }
        }
        MultiKey<Long> orderTypeNSourceKey = createKey(orderTypeId, orderSourceId);
        Map<MultiKey<?>, OrderTemplateNodeImpl> orderTemplateMap = otNodes.get(orderTypeNSourceKey);
        if (orderTemplateMap == null) {
            orderTemplateMap = new HashMap<MultiKey<?>, OrderTemplateNodeImpl>();
            otNodes.put(orderTypeNSourceKey, orderTemplateMap);

        }
        MultiKey<?> otKey = createKey(motNode.getNodeID(), motNode.getNodeTypeCode());
        // A second row with the same ID and type code replaces the earlier node in the map.
        orderTemplateMap.put(otKey, motNode);

        if (addToRootNode) {
            Object rootNodeKey = createKey(0l, MasterOrderTemplateNode.Type.ROOT.getTypeCode());
            OrderTemplateNodeImpl parentNode = orderTemplateMap.get(rootNodeKey);
            parentNode.addChild(motNode);
        }
        return motNode;
    }

    private MultiKey<Long> createKey(long orderType, long orderSource) {
        // The Long wrappers must match in both put and get, because MultiKey compares its parts
        // with equals.
        return new MultiKey<Long>(new Long(orderType), new Long(orderSource));
    }

    private MultiKey<?> createKey(long id, String type) {
        return new MultiKey<Object>(new Long(id), type);
    }

    /**
     * Gets the matching ComplexRootOrderTemplateNode of the given otNode according to the given ConcreteComplexType type for
     * the given OrderType and OrderSource.
     *
     * @param orderType
     * @param orderSource
     * @param otNode
     *            an order template node referencing directly to a hierarchical node type
     * @param typeName
     *            the local name of the ConcreteComplexType
     * @param typeNs
     *            the namespace of the ConcreteComplexType
     */
    public ComplexRootOrderTemplateNode findComplexRootOrderTemplateNode(long orderType, long orderSource, OrderTemplateNode otNode, String typeName, String typeNs) {
        ComplexRootOrderTemplateNode complexRootNode = null;
        // get or create the ComplexTypeOrderTemplate
        ComplexTypeOrderTemplate ordTmpl = getOrderTemplate(orderType, orderSource, otNode, typeName, typeNs);
        if (ordTmpl != null) {
            complexRootNode = ordTmpl.getComplexRootNode();
        }
        return complexRootNode;
    }

    /**
     * Gets the matching AnchorOrderTemplateNode of the given otNode according to the given ConcreteComplexType type for
     * the given OrderType and OrderSource.
     *
     * @param orderType
     * @param orderSource
     * @param otNode
     *            an order template node referencing to the (abstract) super type of the concrete anchor type
     * @param typeName
     *            the local name of the ConcreteComplexType
     * @param typeNs
     *            the namespace of the ConcreteComplexType
     */
    public AnchorOrderTemplateNode findAnchorOrderTemplateNode(long orderType, long orderSource, OrderTemplateNode otNode, String typeName, String typeNs) {
        AnchorOrderTemplateNode anchorNode = null;
        // get or create the ComplexTypeOrderTemplate
        ComplexTypeOrderTemplate ordTmpl = getOrderTemplate(orderType, orderSource, otNode, typeName, typeNs);
        if (ordTmpl != null) {
            anchorNode = ordTmpl.getAnchorNode();
        }
        return anchorNode;
    }

    /**
     * Gets or creates an ComplexTypeOrderTemplate depending on the given parameters.
     * This will be used as a cache, so the overhead of join complextype and mot-ot will be done only once.
     *
     * @param orderType
     * @param orderSource
     * @param otNode
     * @param typeName
     * @param typeNs
     */
    protected ComplexTypeOrderTemplate getOrderTemplate(long orderType, long orderSource, OrderTemplateNode otNode, String typeName, String typeNs) {
        // The cache key includes the node's mnemonic path rather than the node object, so nodes
        // with the same path, type and source share one template.
        MultiKey<?> key = new MultiKey(new Long(orderType), new Long(orderSource), otNode.getMnemonicPath().toString(), typeName, typeNs);
        // The check and the put are two separate steps, so two threads can both create a template.
        // The later put wins, and each caller reads back whatever is stored.
        if (!complexTypeTemplates.containsKey(key)) {
            complexTypeTemplates.put(key, new ComplexTypeOrderTemplate(otNode, typeName, typeNs));
        }
        return complexTypeTemplates.get(key);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        complexTypeTemplates = new ConcurrentHashMap<MultiKey<?>, ComplexTypeOrderTemplate>();
    }

    public static OrderTemplates getInstance() {
        return orderTemplates;
    }

    public static void setInstance(OrderTemplates orderTemplates) {
        OrderTemplates.orderTemplates = orderTemplates;
    }

}

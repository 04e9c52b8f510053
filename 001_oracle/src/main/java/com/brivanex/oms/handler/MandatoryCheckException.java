/*
 * Carries the details of a failed mandatory check: the order ID, the order-history ID, an error
 * count, and a map from string keys to the ViewNode objects at fault. The map is transient and
 * uses custom serialization. writeObject and readObject stream each node as three IDs and a
 * mnemonic path. readViewNodeObject then gets the node back through BaseDataInstance.getViewNode
 * rather than deserializing it. The static node read and write helpers are public, so other
 * serializers can reuse them as long as they keep the same field order.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.base.BaseDataInstance;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;

/**
 * Exception signalling a failed mandatory check. Contains the view nodes that
 * cause the problem.
 */
public class MandatoryCheckException extends OMSException {
    /**
     * Transient because writeObject streams the nodes by hand. It stays null when the message-only
     * constructor is used, and writeObject then sends it as an empty map.
     */
    transient Map<String, Collection<ViewNode>> mandatoryCheckErrors;

    /**
     * Set only from the caller's numberOfErrors argument and never counted from the map, so it can
     * differ from the number of nodes actually held.
     */
    private int numOfNodes = 0;
    private long orderID = 0;
    private long orderHistID = 0;

    public MandatoryCheckException(String message) {
        super(250, message);
    }

    public MandatoryCheckException(long orderID, long orderHistID, int numberOfErrors, 
            Map<String, Collection<ViewNode>> mandatoryCheckErrors) {
        super(250, "Mandatory check failed");
        this.mandatoryCheckErrors = mandatoryCheckErrors;
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.numOfNodes = numberOfErrors;
    }

    public int getNumOfNodes() {
        return numOfNodes;
    }

    public Map<String, Collection<ViewNode>> getMandatoryCheckErrors() {
        return mandatoryCheckErrors;
    }
    
    /**
     * Which node comes first depends on the map's iteration order. After deserialization the map
     * is a HashMap, so this need not be the node the sender saw first. Returns null when every
     * collection is empty.
     */
    public ViewNode getFirstViewNode() {
        for (Collection<ViewNode> nodes : mandatoryCheckErrors.values()) {
            for (final ViewNode viewNode : nodes) {
                return viewNode;
            }
        }
        return null;
    }
    
    /**
     * Returns -1 when there is no node to report.
     */
    @Deprecated
    public long getFirstNodeID() {
        final ViewNode viewNode = getFirstViewNode();
        if (viewNode != null)
        return viewNode.getNodeID();
        return -1;
    }
    
     /**
      * Returns an empty string rather than null when there is no node.
      */
     @Deprecated
    public String getFirstNodeType() {
        final ViewNode viewNode = getFirstViewNode();
        if (viewNode != null)
            return viewNode.getNodeTypeCode();
        return "";
    }

    public long getOrderID() {
        return orderID;
    }

    public long getOrderHistID() {
        return orderHistID;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The map is written before the default fields, so readObject must read it back in exactly
        // the same order; a null map is written as an empty one.
        Map<String, Collection<ViewNode>> errors = mandatoryCheckErrors == null
                ? new HashMap<String, Collection<ViewNode>>() : mandatoryCheckErrors;
        // The entry count goes first. For a map with two keys, each holding three nodes, the
        // stream holds: int 2; then for each key a UTF key, int 3 and three node records; then the
        // default fields.
        out.writeInt(errors.size());
        for (Map.Entry<String, Collection<ViewNode>> entry : errors.entrySet()) {
            writeMandatoryCheckErrorObject(out, entry.getKey(), entry.getValue());
        }
        out.defaultWriteObject();
    }    
    
    private static void writeMandatoryCheckErrorObject(ObjectOutputStream out, 
            String key, Collection<ViewNode> viewNodes) throws IOException {
        out.writeUTF(key);
        out.writeInt(viewNodes.size());
        for (ViewNode viewNode : viewNodes) {
            writeViewNodeObject(out, viewNode);
        }
    }

    /**
     * Each node becomes four values: view template ID, order type ID, order source ID, then the
     * mnemonic path as UTF. The template is cast to OrderViewTemplate to reach the type and
     * source.
     */
    public static void writeViewNodeObject(ObjectOutputStream out, ViewNode viewNode) 
    throws IOException {
        OrderViewTemplate orderViewTemplate = (OrderViewTemplate) viewNode.getViewTemplate();
        String mnemonicpath = viewNode.getMnemonicPath().toString();
        out.writeLong(viewNode.getViewTemplate().getID());
        out.writeLong(orderViewTemplate.getOrderType().getID());
        out.writeLong(orderViewTemplate.getOrderSource().getID());
        out.writeUTF(mnemonicpath);
    }

    @SuppressWarnings("unchecked")
    private void readObject(java.io.ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        int mapSize = in.readInt();
        mandatoryCheckErrors = new HashMap<String, Collection<ViewNode>>(mapSize);
        for (int i = 0; i < mapSize; i++) {
            // Each call returns a one-entry map that is merged in. If the stream repeated a key,
            // the later entry would replace the earlier one.
            mandatoryCheckErrors.putAll(
                    readMandatoryCheckErrorObject(in));
        }
        // Default fields are read after the map, mirroring writeObject, which writes them last.
        in.defaultReadObject();        
        
    }

    private static Map<String, Collection<ViewNode>> readMandatoryCheckErrorObject(ObjectInputStream in) 
    throws IOException, ClassNotFoundException {
        String key = in.readUTF();
        int viewNodeSize = in.readInt();
        Collection<ViewNode> viewNodes = new ArrayList<ViewNode>(viewNodeSize);
        for (int i = 0; i < viewNodeSize; i++) {
            viewNodes.add(readViewNodeObject(in));
        }
        Map<String, Collection<ViewNode>> result = new HashMap<String, Collection<ViewNode>>();
        result.put(key, viewNodes);
        return result;
    }
    
    /**
     * Reads the four values in exactly the order writeViewNodeObject writes them. The node is then
     * looked up from those IDs and the path.
     */
    public static ViewNode readViewNodeObject(ObjectInputStream in) throws IOException {
        long orderViewSeqId = in.readLong();
        long orderTypeId = in.readLong();
        long orderSourceId = in.readLong();
        String mnemonicpath = in.readUTF();
        return BaseDataInstance.getViewNode(orderViewSeqId, orderTypeId, orderSourceId, mnemonicpath);
    }
}

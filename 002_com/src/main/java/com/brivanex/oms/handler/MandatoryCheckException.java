/*
 * OMSException with code 250 for a failed mandatory check, carrying the failing view nodes grouped
 * under string keys, plus the order ID, the order history ID and an error count. The node map is
 * transient, so custom writeObject and readObject serialize it by hand. Each node is reduced to
 * its view template ID, order type ID, order source ID and mnemonic path, and it is rebuilt on
 * reading through BaseDataInstance.getViewNode. The map is written before the default fields, and
 * readObject reads it back in that same order. The deprecated first-node accessors derive their
 * values from getFirstViewNode.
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

public class MandatoryCheckException extends OMSException {
    /**
     * Null when built with the message-only constructor; getFirstViewNode() then returns null and
     * serialization writes an empty map.
     */
    transient Map<String, Collection<ViewNode>> mandatoryCheckErrors;
    /**
     * Count passed in by the caller and not derived from the map, so it can differ from the number
     * of nodes actually stored.
     */
    private int  numOfNodes = 0;
    private long orderID = 0;
    private long orderHistID = 0;

    public MandatoryCheckException(final String message) {
        super(250, message);
    }

    public MandatoryCheckException(final long orderID,
                                   final long orderHistID,
                                   final int numberOfErrors,
                                   final Map<String, Collection<ViewNode>> mandatoryCheckErrors) {
        super(250, "Mandatory check failed");
        this.mandatoryCheckErrors = mandatoryCheckErrors;
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        numOfNodes = numberOfErrors;
    }

    public int getNumOfNodes() {
        return numOfNodes;
    }

    /**
     * @return a map of failed mandatory checks, using the domain name
     * space as key
     */
    public Map<String, Collection<ViewNode>> getMandatoryCheckErrors() {
        return mandatoryCheckErrors;
    }

    /**
     * Returns the first node of the first non-empty collection in the map's iteration order. It
     * returns null when the map is null or every collection is empty.
     */
    public ViewNode getFirstViewNode() {
        if (mandatoryCheckErrors == null) {
            return null;
        }

        for (final Collection<ViewNode> nodes : mandatoryCheckErrors.values()) {

            for (final ViewNode viewNode : nodes) {
                return viewNode;
            }
        }
        return null;
    }

    @Deprecated
    public long getFirstNodeID() {
        final ViewNode viewNode = getFirstViewNode();
        if (viewNode != null) {
            return viewNode.getNodeID();
        } else {
            // -1 stands for no failing node.
            return -1;
        }
    }

    @Deprecated
    public String getFirstNodeType() {
        final ViewNode viewNode = getFirstViewNode();
        if (viewNode != null) {
            return viewNode.getNodeTypeCode();
        } else {
            // An empty string stands for no failing node.
            return "";
        }
    }

    public long getOrderID() {
        return orderID;
    }

    public long getOrderHistID() {
        return orderHistID;
    }

    /**
     * The map goes first, as an entry count followed by one block per key, and readObject must
     * consume it in exactly this order before defaultReadObject. A null map is written with a
     * count of 0.
     */
    private void writeObject(final java.io.ObjectOutputStream out) throws IOException {
        final Map<String, Collection<ViewNode>> errors = mandatoryCheckErrors != null
                ? mandatoryCheckErrors : new HashMap<String, Collection<ViewNode>>();
        out.writeInt(errors.size());

        for (final Map.Entry<String, Collection<ViewNode>> entry : errors.entrySet()) {
            writeMandatoryCheckErrorObject(out, entry.getKey(), entry.getValue());
        }

        out.defaultWriteObject();
    }

    private static void writeMandatoryCheckErrorObject(final ObjectOutputStream out, final String key,
                                                       final Collection<ViewNode> viewNodes) throws IOException {
        // Each entry is written as the key in UTF, the node count, and then each node.
        out.writeUTF(key);
        out.writeInt(viewNodes.size());

        for (final ViewNode viewNode : viewNodes) {
            writeViewNodeObject(out, viewNode);
        }

    }

    /**
     * Each node is written as four values: view template ID, order type ID, order source ID and
     * mnemonic path. readViewNodeObject reads them back in the same order. The view template must
     * be an OrderViewTemplate, or the cast throws a ClassCastException.
     */
    public static void writeViewNodeObject(final ObjectOutputStream out, final ViewNode viewNode) throws IOException {
        final OrderViewTemplate orderViewTemplate = (OrderViewTemplate) viewNode.getViewTemplate();
        final String mnemonicpath = viewNode.getMnemonicPath().toString();

        out.writeLong(viewNode.getViewTemplate().getID());
        out.writeLong(orderViewTemplate.getOrderType().getID());
        out.writeLong(orderViewTemplate.getOrderSource().getID());
        out.writeUTF(mnemonicpath);
    }

    private void readObject(final java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {

        // After deserialization the map is never null, even if it was null when written, so a
        // message-only exception comes back with an empty map.
        final int mapSize = in.readInt();
        mandatoryCheckErrors = new HashMap<String, Collection<ViewNode>>(mapSize);
        for (int i = 0; i < mapSize; i++) {
            // Each entry is read into a one-entry map and merged in, so a repeated key replaces
            // the nodes read earlier under that key.
            mandatoryCheckErrors.putAll(readMandatoryCheckErrorObject(in));
        }
        in.defaultReadObject();
    }

    private static Map<String, Collection<ViewNode>> readMandatoryCheckErrorObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        final String key = in.readUTF();
        final int viewNodeSize = in.readInt();

        final Collection<ViewNode> viewNodes = new ArrayList<ViewNode>(viewNodeSize);

        for (int i = 0; i < viewNodeSize; i++) {
            viewNodes.add(readViewNodeObject(in));
        }

        final Map<String, Collection<ViewNode>> result = new HashMap<String, Collection<ViewNode>>();

        result.put(key, viewNodes);

        return result;

    }

    /**
     * The node is looked up again from its three IDs and its mnemonic path rather than being
     * restored from state held in the stream.
     */
    public static ViewNode readViewNodeObject(final ObjectInputStream in) throws IOException {
        final long orderViewSeqId = in.readLong();
        final long orderTypeId = in.readLong();
        final long orderSourceId = in.readLong();

        final String mnemonicpath = in.readUTF();
        return BaseDataInstance.getViewNode(orderViewSeqId, orderTypeId, orderSourceId, mnemonicpath);

    }

}

/*
 * Fallout is a mnemonic entity that collects the master order template nodes whose failure it
 * covers. Each node added through addMOTNode goes into two structures: a set for iteration and a
 * map keyed by the node's mnemonic path for lookup.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;

/**
 * Fallout models the types of fallouts in the system. A fallout can result from the
 * failure of any of the nodes in a master order template.
 */
public class Fallout extends MnemonicEntitySupport {

    private static final long serialVersionUID = -7627970271384628044L;
    private final Set<MasterOrderTemplateNode> motNodes = new HashSet<MasterOrderTemplateNode>();
    private final Map<MnemonicPath, MasterOrderTemplateNode> motNodesMap = new HashMap<MnemonicPath, MasterOrderTemplateNode>();

    public Fallout() {
    }

    public Fallout(
        final long id,
        final String mnemonic,
        final String description,
        final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor) {
        super(id, mnemonic, description, cartridgeMetaDataAccessor);
    }

    public void addMOTNode(final MasterOrderTemplateNode motNode) {
        motNodes.add(motNode);
        // The map keeps only the last node added for a given mnemonic path, while the set can
        // still hold the earlier node.
        motNodesMap.put(motNode.getMnemonicPath(), motNode);
    }

    public Set<MasterOrderTemplateNode> getMotNodes() {
        // Returns a read-only view, so callers cannot add nodes except through addMOTNode.
        return Collections.unmodifiableSet(motNodes);
    }

    public MasterOrderTemplateNode getMotNode(final MnemonicPath mnemonicPath) {
        return motNodesMap.get(mnemonicPath);
    }

    public Set<Long> getFalloutNodeIds() {

        // A fresh set is built on each call, and nodes that share a node ID yield a single entry.
        final Set<Long> nodeIdSet = new HashSet<Long>();

        for (final MasterOrderTemplateNode aMotNode : motNodes) {
            nodeIdSet.add(new Long(aMotNode.getNodeID()));
        }

        return nodeIdSet;
    }

    public String toString() {

        final StringBuilder builder = new StringBuilder();

        // Nodes appear in hash-set order, formatted like "[12 - NAME] ".
        for (final MasterOrderTemplateNode aMOTNode : motNodes)
            builder.append("[" + aMOTNode.getNodeID() + " - " + aMOTNode.getMnemonic() + "] ");

        return super.toString() + "\nMOT Nodes " + builder.toString();
    }
}

/*
 * Extends MnemonicEntitySupport with the template nodes of one fallout, kept both in a set and in
 * a map keyed by each node's mnemonic path. addMOTNode is the only method that writes to either
 * collection, and the getters read from them.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.model.MnemonicEntitySupport;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the Master Order Template nodes of a fallout, also indexed by mnemonic path.
 */
public class Fallout extends MnemonicEntitySupport {    

    private static final long serialVersionUID = -7627970271384628044L;
    /**
     * Both collections are final and change only through addMOTNode, which writes to both together
     * so they stay in step.
     */
    private final Set<MasterOrderTemplateNode> motNodes = new HashSet<MasterOrderTemplateNode>();
    private final Map<MnemonicPath, MasterOrderTemplateNode> motNodesMap = new HashMap<MnemonicPath, MasterOrderTemplateNode>();

    public Fallout(){
    	super();
    }

    public Fallout(long falloutID, String mnemonic, String description, long cartridgeID) {
        super(falloutID, mnemonic, description, cartridgeID);

    }

    public void addMOTNode(MasterOrderTemplateNode motNode) {
        motNodes.add(motNode);
        // If a node's path is already in the map, this node replaces the earlier map entry, while
        // the set keeps both nodes unless they are equal.
        motNodesMap.put(motNode.getMnemonicPath(), motNode);
    }

    public Set<MasterOrderTemplateNode> getMotNodes() {
        // Returns a read-only view. Callers cannot add to it, but they do see nodes added later.
        return Collections.unmodifiableSet(motNodes);
    }

    public MasterOrderTemplateNode getMotNode(MnemonicPath mnemonicPath) {
        return motNodesMap.get(mnemonicPath);
    }

    public Set<Long> getFalloutNodeIds() {
    	Set<Long> nodeIdSet = new HashSet<Long>();
    	for(MasterOrderTemplateNode node : motNodes) {
    		// Builds a new set on every call. A node ID shared by several nodes appears only once.
    		nodeIdSet.add(new Long(node.getNodeID()));
    	}
    	return nodeIdSet;
    }

    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	for(MasterOrderTemplateNode node : motNodes) {
    		builder.append("[" + node.getNodeID() + " - " + node.getMnemonic() + "] ");
    	}
    	return super.toString() + "\nMOT Nodes " + builder.toString();
    }
}

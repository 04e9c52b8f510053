package com.brivanex.oms.request;

import java.io.Serializable;

/**
 * Tree node information for the cursor at a position within the tree structure
 *
 */
public class NodeInfo implements Serializable, java.lang.Comparable {
	public static final long NO_INDEX = -1;
    public static final long ROOT_ID = 0;
    public static final long ROOT_INDEX = 0;
    public static final String ROOT_TYPE = "T";
    private final long nodeID;
    private final String nodeType;
    private final long nodeIndex;
    /**
     * Left at 0 by the three-argument constructor, which equals ROOT_INDEX.
     */
    private long parentNodeIndex;

    /**
     * Constructs a NodeInfo object.
     *
     * @param id        the ID of the node
     * @param type      the type of the node
     * @param index     the index of the node within its parent
     */
    public NodeInfo(long id, String type, long index) {
        nodeID = id;
        nodeType = type;
        nodeIndex = index;
    }

    public NodeInfo(long id, String type, long index, long parentNodeIndex) {
      this(id, type, index);
      this.parentNodeIndex = parentNodeIndex;
    }

    public long getNodeID() {
        return nodeID;
    }

    public long getNodeIndex() {
        return nodeIndex;
    }

    public String getNodeType() {
        return nodeType;
    }

    public long getParentNodeIndex() {
      return parentNodeIndex;
    }

    /**
     * Compares this object with the specified object for order. 
     * Returns a negative integer, zero, or a positive integer 
     * as this object is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(Object obj) {
        NodeInfo nodeInfo = (NodeInfo)obj;
        if (nodeID > nodeInfo.nodeID) {
            return 1;
        }
        else if (nodeID < nodeInfo.nodeID) {
            return -1;
        }
        else {
            int ret = nodeType.compareTo(nodeInfo.nodeType);
            if (ret == 0) {
                if (nodeIndex > nodeInfo.nodeIndex) {
                    return 1;
                }
                else if (nodeIndex < nodeInfo.nodeIndex) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
            else {
                return ret;
            }
        }
    }
}

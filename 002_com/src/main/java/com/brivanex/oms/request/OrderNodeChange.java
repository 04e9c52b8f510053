/*
 * The base for node modifications that carry an ordered list of NodeChangeData entries under a
 * node path.
 */
package com.brivanex.oms.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is the base for classes dealing with an order level node.
 */
public abstract class OrderNodeChange extends OrderNodeModification implements Serializable
{
    private static final long serialVersionUID = 4479099947618643546L;
    
    private List<NodeChangeData> nodeChangeList;
    
    public OrderNodeChange()
    {
        // Starts with an empty list so addNodeChange works at once.
        nodeChangeList = new ArrayList<NodeChangeData>();
    }
     
    public OrderNodeChange(String nodePath, List<NodeChangeData> nodeChangeList)
    {
        super(nodePath);
        // The given list becomes the held list; addNodeChange on a null or unmodifiable list
        // throws.
        this.nodeChangeList = nodeChangeList;
    }
    
    public void addNodeChange(NodeChangeData nodeChange)
    {
        nodeChangeList.add(nodeChange);
    }
    
    public NodeChangeData getNodeChangeAt(int idx)
    {
        // Throws IndexOutOfBoundsException when idx is outside zero to size minus one.
        return nodeChangeList.get(idx);
    }
    
    public void setNodeChangeList(List<NodeChangeData> nodelist) {
        this.nodeChangeList = nodelist;
    }
    
    public List<NodeChangeData> getNodeChangeList()
    {
        return nodeChangeList;
    }
}

package com.brivanex.oms.request;

import java.io.Serializable;
import java.util.List;

/**
 * This class is used to change a node's attributes for an order level node.
 */
public class OrderNodeUpdate extends OrderNodeChange implements Serializable
{
    /**
     * Default constructor
     */
    public OrderNodeUpdate()
    {
    }
    
    /**
     * Constructor setting the path to where node must be changed
     *
     * @param nodePath the path to the changed, added or deleted node
     * @param nodeChangeList the changes to be done on this node. The node itself must not be part of this
     * list (only its children and all of the children's children etc.)
     */
    public OrderNodeUpdate(String nodePath, List nodeChangeList)
    {
        super(nodePath,nodeChangeList);
    }
}

package com.brivanex.oms.request;

import java.io.Serializable;

/**
 * This is the base class for all order modification requests (adding a node, changing a node's attributes,
 * deleting a node)
 */
public abstract class OrderNodeModification implements Serializable
{
    /**
     * Null after the no-argument constructor until setNodePath is called.
     */
    private String nodePath;

    /**
     * Default constructor
     */
    public OrderNodeModification()
    {
    }

    /**
     * Constructor setting the path to where node is or must be added
     *
     * @param nodePath the path to the changed, added or deleted node
     */
    public OrderNodeModification(String nodePath)
    {
        this.nodePath = nodePath;
    }

    public void setNodePath(String path)
    {
        nodePath = path;
    }
    
    public String getNodePath()
    {
        return nodePath;
    }
}

package com.brivanex.oms.request;

import java.io.Serializable;
import java.util.List;

/**
 * This is the class for adding an order level node
 */
public class OrderNodeAdd extends OrderNodeChange implements Serializable
{
    
    /**
     * Default constructor
     */
    public OrderNodeAdd()
    {
    }
     
    /**
     * Constructor setting the path to where the node must be added
     *
     * @param nodePath the path of the added node
     * @param nodeChangeList the node changes to be added
     */
    public OrderNodeAdd(String nodePath, List nodeChangeList)
    {
        // The list is kept by reference, not copied.
        super(nodePath,nodeChangeList);
    }
}

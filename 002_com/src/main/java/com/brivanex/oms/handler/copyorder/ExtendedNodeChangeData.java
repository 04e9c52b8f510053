package com.brivanex.oms.handler.copyorder;

import com.brivanex.oms.request.NodeChangeData;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for creating tree of order nodes. 
 *
 */
public class ExtendedNodeChangeData extends NodeChangeData
{
   /** Type of the node, kept as an extra parameter for comparing. */
   private int type;
    // length of the node
   private int length;

    /**
     * Keeps its own child list, and the no-argument constructor passes nulls to the base class, so
     * children are held only here and not in NodeChangeData.
     */
    List children = new ArrayList();

    public ExtendedNodeChangeData()
    {
        super(null, null, null);
    }

    @Override
    public void addChild(NodeChangeData child)
    {
        // A null child is ignored rather than stored.
        if ( child != null ) children.add(child);
    }

    @Override
    public List getChildren()
    {
        return children;
    }

    /**
     * Returns false for a null child without touching the list; otherwise removes the first child
     * equal to the argument.
     */
    public boolean removeChild(NodeChangeData child)
    {
        if ( child == null ) return false;
        
        return children.remove(child);
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public int getLength()
    {
        return length;
    }
    
    
}

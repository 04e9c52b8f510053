package com.brivanex.oms.request;

import com.brivanex.oms.model.order.DataInstance;

import java.io.Serializable;

/**
 * This is the class for deleting an order level node
 */
public class OrderNodeDelete extends OrderNodeModification implements Serializable
{
    /**
     * Null means no old value was set; the getters turn it into "" or 0.
     */
    private String deleteOldValue = null;
    private boolean isSecret = false;
    private DataInstance deletedInstance = null;

    /**
     * Constructor setting the path to where node must be removed
     *
     * @param nodePath  the path to the node to delete
     * @param deletedInstance the deleted instance's data
     */
    public OrderNodeDelete(String nodePath, DataInstance deletedInstance)
    {
    	this(nodePath);
        this.deletedInstance = deletedInstance;
    }

    /**
     * Constructor setting the path to where node must be removed
     *
     * @param nodePath  the path to the node to delete
     */
    public OrderNodeDelete(String nodePath)
    {
        super(nodePath);
    }

    public DataInstance getDeletedInstance()
    {
        return deletedInstance;
    }

    public void setDeleteOldValue(String val)
    {
        deleteOldValue = val;
    }

    public String getDeleteOldValue()
    {
        return deleteOldValue == null ? "" : deleteOldValue;
    }

    /**
     * Null or unparsable text gives 0, e.g. "3.0" gives 3.0. Unlike NodeChangeData, "NaN" is
     * parsed and gives Double.NaN.
     */
    public double getDeleteOldDoubleValue()
    {
        if (deleteOldValue == null)
        {
            return 0D;
        }

        try
        {
            return Double.parseDouble(deleteOldValue);
        }
        catch (NumberFormatException ex)
        {
            return 0D;
        }
    }
    
    public void setIsSecret(boolean isSecret)
    {
    	this.isSecret = isSecret;
    }
    
    public boolean isSecret()
    {
    	return this.isSecret;
    }
}

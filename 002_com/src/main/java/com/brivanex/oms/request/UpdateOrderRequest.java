/*
 * Carries the inputs for an order update in two places: flags, node updates, remarks, priority and
 * the order data go into the parameter map inherited from BaseOrderRequest, while the view and
 * data tree roots, rollback flag, response view, filter conditions and compensation flag sit in
 * plain fields. Construction stores ADDMANDATORY and ADD_THREAD as false, so both are present
 * before a caller changes them. getOverrideDBValues and ignoreProcessingStateChanges test whether
 * a key is present rather than relying on a stored value.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Remark;

import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.model.order.ViewNode;

/**
 * The request to update order
 */
public class UpdateOrderRequest extends BaseOrderRequest
{

	private static final long serialVersionUID = 3691039889445893177L;
	private ViewNode viewTreeRoot = null; //optional
	private DataInstance dataTreeRoot = null; //optional
    /**
     * Defaults to true and lives in this field, not in the parameter map, so setisRollback changes
     * it without touching the parameters.
     */
    private boolean isRollback = true;
    private String responseView = null; //optional
    /**
     * Null until set; the setter keeps the caller's array itself, so later changes to that array
     * show through the getter.
     */
    private String[] orderDataFilterConditions;
    private boolean evaluateCompensationComplete = true; //enabled by default

    public UpdateOrderRequest( int clientType, String userID )
    {
        // Delegates with the standard update-order request name so both constructors share the
        // same defaults.
        this(RequestNameKeys.UPDATE_ORDER_REQUEST, clientType, userID );
    }


    public UpdateOrderRequest( String requestName, int clientType, String userID )
    {
        super( requestName, userID, clientType );
        // Seeds both flags as false so getAddMandatory and getAddThread find a value even if the
        // caller never sets them.
        setAddMandatory( false );
        setAddThread(false);
    }


    public void setAddMandatory( boolean addMandatory )
    {
        setParameter( "ADDMANDATORY", addMandatory );
    }


    public boolean getAddMandatory() throws BadParameterException
    {
        return getParameterAsBoolean( "ADDMANDATORY" );
    }


    public void setAddThread( boolean addThread )
    {
        setParameter( "ADD_THREAD", addThread );
    }


    public boolean getAddThread() throws BadParameterException
    {
        return getParameterAsBoolean( "ADD_THREAD" );
    }

    /**
     * The element type is not checked here; getNodeUpdates reads the collection back typed as
     * OrderNodeModification.
     */
    public void setNodeUpdates( Collection updates )
    {
        setParameter( "NODE_UPDATE_COLLECTION", updates );
    }
    
    public Collection<OrderNodeModification> getNodeUpdates() throws BadParameterException
    {
        return getParameterAsCollection( "NODE_UPDATE_COLLECTION", OrderNodeModification.class );
    }
    
    public void setRemark(List remarkList)
    {
        setParameter( "REMARK", remarkList);
    }
    
    public List<Remark> getRemarkList() throws BadParameterException
    {
        return this.getParameterAsList( "REMARK", Remark.class);
    }
    
    public void setOverrideDBValues( boolean override )
    {
        setParameter("OVERRIDE_DB_VALUES", override);
    }

    
    public boolean getOverrideDBValues() throws BadParameterException
    {
        // Checks presence first so an unset flag reads as false instead of going to
        // getParameterAsBoolean with a missing key.
        if( hasParameter( "OVERRIDE_DB_VALUES"))
        	return getParameterAsBoolean("OVERRIDE_DB_VALUES");
        return false;
    }
    
	public void setisRollback(boolean isRollback) {
		this.isRollback = isRollback;
	}
	
    public boolean getisRollback()
    {
       return this.isRollback;
    }
    
	public void setViewNodeRoot(ViewNode viewTreeRoot) {
		this.viewTreeRoot = viewTreeRoot;
	}
	
    public ViewNode getViewNodeRoot()
    {
       return this.viewTreeRoot;
    }

	public void setDataInstanceRoot(DataInstance dataTreeRoot) {
		this.dataTreeRoot = dataTreeRoot;
	}
	
    public DataInstance getDataInstanceRoot()
    {
       return this.dataTreeRoot;
    }

    public void setPriority( short priority )
    {
        this.setParameter( "PRIORITY", priority);
    }
    
    /**
     * Boxed overload stores the Short as given under the same PRIORITY key, so a caller holding a
     * Short need not unbox it; call hasPriority before getPriority when the value may be unset.
     */
    public void setPriority( Short priority )
    {
        this.setParameter( "PRIORITY", priority);
    }
    
    
    public short getPriority() throws BadParameterException
    {
        return getParameterAsShort( "PRIORITY" );
    }

    
    public boolean hasPriority()
    {
        return this.hasParameter( "PRIORITY" );
    }
    
    public void setOrderDataAndTemplate(Order order)
    {        
        setParameter("ORDER_DATA_AND_TEMPLATE", order );
    }

    public Order getOrderDataAndTemplate() throws BadParameterException
    {
        Object value = getParameter("ORDER_DATA_AND_TEMPLATE");
        
        // Any Order or subclass passes; anything else becomes BadParameterException rather than a
        // ClassCastException at the cast below.
        if (!Order.class.isAssignableFrom(value.getClass())) 
        {
            throw new BadParameterException("Parameter: ORDER is not of type: Order");
        }
                                                                       
        return (Order) value;
    }

    public boolean hasOrderDataAndTemplate()
    {
        return this.hasParameter( "ORDER_DATA_AND_TEMPLATE" );
    }

    public void setResponseView(String responseView)
    {
    	this.responseView = responseView;
    }
    
    public String getResponseView()
    {    
    	return this.responseView;
    }
    
    public void setOrderDataFilterConditions( String[] orderDataFilterConditions )
    {        
        this.orderDataFilterConditions = orderDataFilterConditions;
    }
    
    public String[] getOrderDataFilterConditions()
    {        
        return this.orderDataFilterConditions;
    }
    
    public void setEvaluateCompensationCompleteExpression( boolean doEvaluate )
    {        
        this.evaluateCompensationComplete = doEvaluate;
    }
    
    public boolean getEvaluateCompensationCompleteExpression()
    {        
        return this.evaluateCompensationComplete;
    }
    
    /**
     * Stores true, but ignoreProcessingStateChanges only tests that the key exists and nothing
     * here removes it, so once called the flag stays on for this request.
     */
    public void setIgnoreProcessingStateChanges()
    {
        setParameter( "IGNORE_PROCESSING_STATE_CHANGES", true );        
    }

    public boolean ignoreProcessingStateChanges()
    {
        return this.hasParameter( "IGNORE_PROCESSING_STATE_CHANGES" );
    }

}

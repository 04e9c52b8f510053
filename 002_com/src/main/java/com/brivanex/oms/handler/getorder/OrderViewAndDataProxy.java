/*
 * Abstract holder for the inputs and outputs of reading back one order, together with a static
 * helper that groups pivot-node arrays. The constructor takes the order id and user name.
 * Subclasses fill the output fields (reference, source, type and state ids, data and state-history
 * result sets, remark count, priority, order states, dates, expected duration, domain id) through
 * the protected and package-private setters, and callers read them through the getters. The
 * abstract methods leave acceptance, the new history id, versioning and the data perspective to
 * each subclass.
 */
package com.brivanex.oms.handler.getorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

/**
 * Base proxy holding the order view, data and state values read back for an order.
 */
public abstract class OrderViewAndDataProxy extends OrderViewAndDataCompensationProxy
{
    /**
     * Static logger; in this class only pivotNodeArraysToMap writes to it, at trace level.
     */
    private static Log LOG = LogFactory.getLog(OrderViewAndDataProxy.class);
    //
    // Input
    //
    private long orderID;
    private String userName;
    //
    // Output
    //
    private String reference;
    private long orderSourceID;
    private long orderTypeID;
    private long stateID;
    /**
     * Result set of order data, supplied by a subclass through setDataResultSet; it stays null
     * until then and is only handed out, never closed, here.
     */
    private ResultSet dataCursor = null;
    private long numberRemarks;
    private short priority;
    /**
     * Stored as an enum converted from the numeric code given to setOrderState; null until that
     * setter runs.
     */
    private OrderState.Type orderState;
    private OrderState.Type orderTargetState;

    private String processStatus;

    private Date creationDate;
    private Date startDate;
    private Date expectedOrderCompletionDate;
    private Date requestedDeliveryDate;

    private Date expectedStartDate;
    private GDuration expectedDuration;

    /**
     * State-history result set, null until setOrderStateHistoryResultSet is called; like the data
     * cursor it is only stored and returned here.
     */
    private ResultSet orderStateHistoryCursor = null;

    // Domain id
    private long domainID;

    /**
     * Sets only the two inputs; every output field keeps its Java default (0, null) until a
     * subclass fills it.
     */
    public OrderViewAndDataProxy(long orderID, String userName)
    {
        this.orderID = orderID;
        this.userName = userName;
    }

    public void setOrderID(long orderID)
    {
        this.orderID = orderID;
    }

    public long getOrderID()
    {
        return orderID;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }

    public ResultSet getDataResultSet()
    {
        return dataCursor;
    }

    protected void setDataResultSet(ResultSet dataCursor)
    {
        this.dataCursor = dataCursor;
    }

    public ResultSet getOrderStateHistoryResultSet()
    {
        return orderStateHistoryCursor;
    }

    protected void setOrderStateHistoryResultSet(ResultSet orderStateHistoryCursor)
    {
        this.orderStateHistoryCursor = orderStateHistoryCursor;
    }

    public long getOrderSourceID()
    {
        return orderSourceID;
    }

    protected void setOrderSourceID(long orderSourceID)
    {
        this.orderSourceID = orderSourceID;
    }

    public long getOrderTypeID()
    {
        return orderTypeID;
    }

    protected void setOrderTypeID(long orderTypeID)
    {
        this.orderTypeID = orderTypeID;
    }

    public long getStateID()
    {
        return stateID;
    }

    protected void setStateID(long stateID)
    {
        this.stateID = stateID;
    }

    public String getReference()
    {
        return reference;
    }

    protected void setReference(String reference)
    {
        this.reference = reference;
    }

    public long getNumRemarks()
    {
        return numberRemarks;
    }

    protected void setNumRemarks(long numberRemarks)
    {
        this.numberRemarks = numberRemarks;
    }

    /**
     * Treats the two arrays as parallel: entry i pairs pivotNodeId[i] with pivotNodeIndex[i], so
     * pivotNodeIndex must be at least as long as pivotNodeId. Ids [7, 7, 9] with indexes [0, 2, 0]
     * give {7=[0, 2], 9=[0]}. A repeated id shares one set, and a repeated index for the same id
     * is kept once. BigDecimal.longValue drops any fractional part, so 7.9 becomes key 7.
     */
    public static Map<Long, Collection<Long>> pivotNodeArraysToMap(BigDecimal[] pivotNodeId, BigDecimal[] pivotNodeIndex)
    {
        Map<Long, Collection<Long>> result;
        if (pivotNodeId == null || pivotNodeId.length == 0)
        {
            // Null or empty ids give the immutable empty map, and pivotNodeIndex is not read at
            // all in that case.
            result = Collections.emptyMap();
        }
        else
        {
            // Sized to the number of pairs, the most distinct ids there can be.
            result = new HashMap<Long, Collection<Long>>(pivotNodeId.length);
            Collection<Long> indexes;
            // Group the pivot node indexes by pivot node id
            for (int counter = 0; counter < pivotNodeId.length; ++counter)
            {
                // Looks up the set for this id and creates and stores a new HashSet the first time
                // the id is seen, so the add below always has a target.
                if ((indexes = result.get(Long.valueOf(pivotNodeId[counter].longValue()))) == null)
                {
                    indexes = new HashSet<Long>();
                    result.put(Long.valueOf(pivotNodeId[counter].longValue()), indexes);
                }
                indexes.add(Long.valueOf(pivotNodeIndex[counter].longValue()));
            }
        }
        // The guard skips building the entry-set string when trace logging is off.
        if(LOG.isTraceEnabled()){
            LOG.trace("Pivot nodeIds" + result.entrySet());
        }
        return result;
    }

    /**
     * Subclasses report whether the order was accepted during the read.
     */
    public abstract boolean wasAccepted();

    public abstract boolean getAccept();

    public abstract long getNewOrderHistID();

    public abstract boolean isOrderDataVersioned();

    /**
     * Subclasses build the data perspective and may fail with OMSException.
     */
    public abstract DataPerspective getDataPerspective() throws OMSException;

    protected void setPriority(short priority)
    {
        this.priority = priority;
    }

    public short getPriority()
    {
        return priority;
    }

    /**
     * Converts the numeric state code read from storage into OrderState.Type through its
     * valueOf(short).
     */
    protected void setOrderState(short orderState)
    {
        this.orderState = OrderState.Type.valueOf(orderState);
    }

    public OrderState.Type getOrderState()
    {
        return orderState;
    }

    protected void setOrderTargetState(short targetOrderState)
    {
        this.orderTargetState = OrderState.Type.valueOf(targetOrderState);
    }

    public OrderState.Type getOrderTargetState()
    {
        return orderTargetState;
    }

    public void setProcessStatus(String processStatus)
    {
        this.processStatus = processStatus;
    }

    public String getProcessStatus()
    {
        return processStatus;
    }

    /**
     * Package-private, so the date fields can only be filled from classes in this package.
     */
    void setExpectedOrderCompletionDate(Date expectedOrderCompletionDate)
    {
        this.expectedOrderCompletionDate = expectedOrderCompletionDate;
    }

    public Date getExpectedOrderCompletionDate()
    {
        return expectedOrderCompletionDate;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    void setCreationDate(Date date)
    {
        this.creationDate = date;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    void setStartDate(Date date)
    {
        this.startDate = date;
    }

    public Date getRequestedDeliveryDate()
    {
        return requestedDeliveryDate;
    }

    void setRequestedDeliveryDate(Date date)
    {
        this.requestedDeliveryDate = date;
    }

    public void setExpectedStartDate(Date val)
    {
        this.expectedStartDate = val;
    }

    public Date getExpectedStartDate()
    {
        return this.expectedStartDate;
    }

    public void setExpectedDuration(GDuration val)
    {
        this.expectedDuration = val;
    }

    public GDuration getExpectedDuration()
    {
        return this.expectedDuration;
    }

    public long getDomainID(){
        return this.domainID;
    }

    public void setDomainID(long domainID){
        this.domainID = domainID;
    }
}

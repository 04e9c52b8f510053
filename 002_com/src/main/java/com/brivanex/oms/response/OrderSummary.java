/*
 * Plain holder for an order's timing: the actual start, completion and duration, the expected
 * start, duration and completion, and the requested delivery date. No field is derived from
 * another. In particular, actualDuration is stored exactly as the caller sets it and is never
 * computed from the dates.
 */
package com.brivanex.oms.response;

import java.io.Serializable;
import java.util.Date;

import org.apache.xmlbeans.GDuration;

/**
 * Order Summary information
 */

public class OrderSummary implements Serializable
{
    /**
     * Defaults to 0 and changes only through setActualDuration.
     */
    private long actualDuration = 0;
    private Date startDate = null;
    private Date completionDate = null;
    private Date expectedStartDate = null;
    /**
     * Unlike the Date fields, the expected length is kept as an XMLBeans GDuration.
     */
    private GDuration expectedDuration = null;
    private Date expectedCompletionDate = null;
    private Date requestedDeliveryDate = null;

    /**
    *  Default Constructor 
    */
    public OrderSummary()
    {
        // These assignments repeat the field initializers. expectedCompletionDate is not listed,
        // but its initializer already makes it null.
        startDate = null;
        completionDate = null;
        actualDuration = 0;
        expectedStartDate = null;
        expectedDuration = null;
        requestedDeliveryDate = null;
    }

    public void setExpectedCompletionDate(Date date) { expectedCompletionDate = date; }
    public Date getExpectedCompletionDate(){ return expectedCompletionDate; }

    public void setActualDuration(long duration) { actualDuration = duration; }
    public long getActualDuration() {return actualDuration;}

    public void setStartDate(Date date) { startDate = date; }
    public Date getStartDate() {return startDate;}

    public void setCompletionDate(Date date) { completionDate = date; }
    public Date getCompletionDate() {return completionDate; }

    public void setExpectedStartDate(Date val){ expectedStartDate = val; }
    public Date getExpectedStartDate(){ return expectedStartDate; }
    public void setExpectedDuration(GDuration val){ expectedDuration = val; }
    public GDuration getExpectedDuration(){ return expectedDuration; }

    public void setRequestedDeliveryDate(Date val){ requestedDeliveryDate = val; }
    public Date getRequestedDeliveryDate(){ return requestedDeliveryDate; }
}

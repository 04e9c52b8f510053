/*
 * Holds mutable order header values: expected completion and start dates, requested delivery date,
 * expected duration, priority and reference. Setting the reference also raises the updateReference
 * flag, which nothing in this class clears again. Priority is a boxed Short and may stay null.
 */
package oracle.communications.ordermanagement.model.order;

import java.util.Date;

import org.apache.xmlbeans.GDuration;

public class OrderHeader {
    private Date expectedOrderCompletionDate;
    private Date expectedStartDate;
    /**
     * Becomes true on the first setReference call, even when the new reference is null, and
     * nothing here resets it.
     */
    private boolean updateReference = false;
    private String reference = null;
    private Short priority;
    private Date requestedDeliveryDate;
    private GDuration expectedDuration;

    public boolean isUpdateReference() {
        return updateReference;
    }

    private void setUpdateReference(boolean update) {
        this.updateReference = update;
    }

    public Short getPriority() {
        return priority;
    }

    public void setPriority(Short newPriority) {
        priority = newPriority;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Besides storing the value, this marks the reference as updated so isUpdateReference reports
     * it.
     */
    public void setReference(String newReference) {
        reference = newReference;
        setUpdateReference(true);
    }

    public Date getExpectedOrderCompletionDate() {
        return expectedOrderCompletionDate;
    }

    public void setExpectedOrderCompletionDate(Date date) {
        expectedOrderCompletionDate = date;
    }

    public Date getExpectedStartDate() {
        return expectedStartDate;
    }

    public void setExpectedStartDate(Date date) {
        expectedStartDate = date;
    }

    public Date getRequestedDeliveryDate() {
        return requestedDeliveryDate;
    }

    public GDuration getExpectedDuration() {
        return expectedDuration;
    }

    public void setRequestedDeliveryDate(Date date) {
        requestedDeliveryDate = date;
    }

    public void setExpectedDuration(GDuration d) {
        expectedDuration = d;
    }
}

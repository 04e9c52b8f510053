package com.brivanex.oms.automation;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Date;

import javax.ejb.ObjectNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Context for automation that works on one order: attachments, remarks, order data and order state
 * changes.
 */
public interface OrderContext extends AutomationContext{
    
	
	/**
	 * Each overload stores the data under the given name and returns the id of the new attachment.
	 * That id can be passed to the long-based getters.
	 */
	public long addAttachment(byte[] idata, String iname) throws OrderUpdateException, AutomationException;
	public long addAttachment(URL iurl, String iname) throws OrderUpdateException, AutomationException;
	public long addAttachment(Serializable iserial, String iname) throws OrderUpdateException, AutomationException;
	public long addAttachment(InputStream inputStream, String fileName) throws OrderUpdateException, AutomationException;

    /**
     * Get attachment by attachment file name  
     * 
     * @param attachmentFileName
     * @return attachment bytes
     */
    public byte[] getAttachment(String attachmentFileName) throws ObjectNotFoundException;    
    
    /**
     * Get attachment by attachment file name
     * return attachment as String 
     *   
     * @param attachmentFileName
     * @return attachment as String
     */
    public String getAttachmentAsString(String attachmentFileName) throws ObjectNotFoundException;    

    /**
     * Get attachment by attachment file name
     * return attachment as InputStream 
     *   
     * @param attachmentFileName
     * @return attachment as InputStream
     */
    public InputStream getAttachmentAsInputStream(String attachmentFileName) throws ObjectNotFoundException;    
    
    /**
     * Get attachment
     * 
     * @param attachmentId attachment ID
     * @return attachment bytes
     */
    public byte[] getAttachment(long attachmentId) throws ObjectNotFoundException;    
	
    /**
     * Get attachment as InputStream
     * 
     * @param attachmentId attachment ID
     * @return attachment as InputStream
     */
    public InputStream getAttachmentAsInputStream(long attachmentId) throws ObjectNotFoundException;    

    /**
     * Get all attachment file names
     * 
     * @return Collection of Strings - attachment file names 
     */
    public Collection<String> getAllAttachmentFileNames();
    
    /**
     * Get all attachment IDs
     * 
     * @return Collection of Longs - attachment IDs 
     */
    public Collection<Long> getAllAttachmentIds();

	/**
	 * Adds a remark to the order and returns its id.
	 */
	public long addRemark(String remark) throws OrderUpdateException, AutomationException;

	public String[] getAllRemarks();
    
    /**
     * Gets the order ID
     * @return the internal order ID
     */
	public long getOrderId();

	/**
	 * Gets the view ID.
	 */
	public long getViewId();
	
	/**
	 * Returns the order data as XML text; getOrderAsDom returns the same data parsed.
	 */
	public String getOrder() throws AutomationException;
	public Document getOrderAsDom() throws AutomationException;
    
    /**
     * Update the order data. The changes to order must conform to the specification of update order request.
     *
     * @param xmlDataUpdate the update, wrapped in an &lt;UpdateOrderRequest&gt; element.
     */
	public void updateOrderData(String xmlDataUpdate) throws OrderUpdateException, AutomationException;
	/**
	 * DOM form of updateOrderData; the element should be the update request wrapper.
	 */
	public void updateOrderDataDom(Element xmlDataUpdate) throws OrderUpdateException, AutomationException;
	
	public String getUser();

    /**
     * Fail the order and not provide the reason for order failure. 
     * @throws AutomationException 
     */
    public void failOrder() throws AutomationException;
    
    /**
     * Fail the order with given reason for order failure. 
     * If order cannot be transitioned to the FAILED state, it will be transitioned to the SUSPENDED state.
     * @param reason the reason for order failure. 
     * @throws AutomationException 
     */
    public void failOrder(String reason) throws AutomationException;
    
    /**
     * Fail the order with given reason for order failure and notification time for grace period.
     * When grace period expires, an Order Grace Period expired notification will be generated
     * for this order.  If order cannot be transitioned to the FAILED state, it will be transitioned 
     * to the SUSPENDED state.
     * @param reason         The reason for order failure. 
     * @param gracePeriodEnd The grace period notification time.      
     * @throws AutomationException 
     */
    public void failOrder(String reason, Date gracePeriodEnd) throws AutomationException;
    
    /**
     * Fail the order with given reason for order failure and without grace period.
     * The order fails immediately, but no Order Grace Period expired notification will be
     * generated for this order. 
     * If order cannot be transitioned to the FAILED state, it will be transitioned to the SUSPENDED state.
     * @param reason The reason for order failure. 
     * @throws AutomationException 
     */
    public void failOrderWithInfiniteGracePeriod(String reason) throws AutomationException;


    /**
     * Fail the order with given reason for order failure, notification time for grace period and error code.
     * When grace period expires, an Order Grace Period expired notification will be generated
     * for this order.  If order cannot be transitioned to the FAILED state, it will be transitioned 
     * to the SUSPENDED state.
     * @param reason         The reason for order failure. 
     * @param gracePeriodEnd The grace period notification time. 
     * @param errorCode      The error code
     * @throws AutomationException 
     */
    public void failOrder(String reason, Date gracePeriodEnd, long errorCode) 
        throws AutomationException;
    
    /**
     * Fail the order with given reason for order failure, without grace period and error code.
     * The order fails immediately, but no Order Grace Period expired notification will be
     * generated for this order. 
     * If order cannot be transitioned to the FAILED state, it will be transitioned to the SUSPENDED state.
     * @param reason    The reason for order failure. 
     * @param errorCode The error code
     * @throws AutomationException 
     */
    public void failOrderWithInfiniteGracePeriod(String reason, long errorCode) 
        throws AutomationException;
    
    /**
     * Abort the order and not provide the reason for order abortion. 
     * @throws AutomationException 
     */
    public void abortOrder() throws AutomationException;
    
    /**
     * Abort the order with given reason for order abortion. 
     * If order cannot be transitioned to the ABORTED state, it will be transitioned to the SUSPENDED state.
     * @param reason the reason for order abortion. 
     * @throws AutomationException 
     */
    public void abortOrder(String reason) throws AutomationException; 
    
    /**
     * Takes no reason and declares no checked exception, unlike the fail and abort methods.
     */
    public void abortTransaction();
    
    /**
     * Checks if order data is of desired type
     * 
     * @param orderType - element type to match
     * @param baseOrderType - parent element type
     */
    public boolean isInstanceOf(String orderType, String baseOrderType) throws AutomationException;
}

package com.brivanex.oms.amendorder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import oracle.communications.ordermanagement.model.order.CompensationType;

import org.apache.commons.lang3.Validate;

/**
 * Message that represents an order scheduled to be amended.
 */
public class AmendOrderMessage implements Serializable {

	private static final long serialVersionUID = -1735576799483454006L;

	/**
	 * Order ID of the order to be amended 
	 */
	private long orderID;

	/**
	 * Amendment order ID to be compensated
	 */
	private long amendmentOrderID;
	
	/** 
	 * Amendment creation activity ID to be compensated
	 */
	private long amendmentCreationHistID;
	
	/**
	 * The specific compensation ID associated with this message
	 */	
	private long compensationID;
	
	
	/**
	 * Name of the user that submitted the AmendOrder activity
	 */
	private String userName;
	
	/**
	 * Type of compensation requested for this order
	 * @see CompensationType
	 */
	
	private CompensationType.Type compensationType;
	
	/** 
	 * Indicates if this message represents an orchestration compensation
	 */
	private boolean orchestartionCompensation;
	
	
	/**
	 * Creates a new message for the given orderID.
	 * Requires that the given order ID is not invalid 
	 * Requires that the given compensationID is strictly positive
	 * @param orderID Order ID for which this message is intended
	 * @param compensationID Order of compensation associated with order ID 
	 */
	public AmendOrderMessage(long orderID, long amendmentOrderID, long amendmentCreationHistID, long compensationID, CompensationType.Type compensationType, final String userName ) {
		// -1 is treated as the invalid order ID; 0 is still accepted here.
		Validate.isTrue(orderID != -1L);
		// Must be at least 1; 0 or a negative value throws IllegalArgumentException.
		Validate.isTrue(compensationID > 0);
		// Null throws NullPointerException from Validate.
		Validate.notNull(compensationType);
		this.orderID = orderID;
		this.compensationID = compensationID;
		this.amendmentOrderID = amendmentOrderID;
		this.amendmentCreationHistID = amendmentCreationHistID;
		this.userName = userName;
		this.compensationType = compensationType;
		// This constructor always builds a non-orchestration message.
		this.orchestartionCompensation = false;
	} 
	
	/**
	 * Alternative constructor for orchestration compensation
	 */
	public AmendOrderMessage(long orderID, long amendmentOrderID, long amendmentCreationHistID, long compensationID, CompensationType.Type compensationType, final String userName, boolean orchestartionCompenstion ) {
		Validate.isTrue(orderID != -1L);
		// Only the orchestration constructor requires a valid amendment order ID.
		Validate.isTrue(amendmentOrderID != -1L);
		Validate.isTrue(compensationID > 0);
		Validate.notNull(compensationType);
		this.orderID = orderID;
		this.compensationID = compensationID;
		this.amendmentOrderID = amendmentOrderID;
		this.amendmentCreationHistID = amendmentCreationHistID;
		this.userName = userName;
		this.compensationType = compensationType;
		this.orchestartionCompensation = orchestartionCompenstion;
	}
	
		
	/**
	 * Obtains the order ID associted with this message
	 * @return Order ID associated with this message
	 */
	public long getOrderID() {
		return orderID;
	} 
	
	/**
	 * Obtains the Amendment Order ID associated with this message
	 * @return Amendment Order ID associated with this message
	 */
	public long getAmendmentOrderID() {
		return amendmentOrderID;
	} 
	
	/**
	 * Obtains the amendment creation history ID associated with this message
	 * @return Amendment creation history ID associated with this message
	 */
	public long getAmendmentCreationHistID() {
		return amendmentCreationHistID;
	} 
	
	/**
	 * Obtains the compensation order ID associated with this message
	 * @return Compensation order ID associated with this message
	 */
	public long getCompensationID() {
		return compensationID;
	}
	
	
	/**
	 * Obtains the name of the user that submitted the AmendOrder activity
	 * @return the user name
	 */
	public String getUserName() {
		return userName;
	}
	
	/**
	 * Obtains the compensation type associated with this message
	 * @return Compensation type associated with this message
	 */
	public CompensationType.Type getCompensationType() {
		return compensationType;
	}
	
	/**
	 * Returns<code>true</code> if this represents an execution of a orchestration
	 * compensation plan
	 * @see CompensationType
	 * @return <code>true</code> if this represents an execution of a compensation plan
	 */
	public boolean isOrchestrationCompensation(){
		return orchestartionCompensation;
	}

	/**
	 * Simple de-serializer that provides backwards compatibility for short field names.
	 * @param ois the object input stream to read from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
    private void readObject(ObjectInputStream ois) throws IOException, 
    ClassNotFoundException 
    {
    	final ObjectInputStream.GetField fields= ois.readFields();
      	// A missing field reads as 0, so 0 is used to detect a stream that was written with the
      	// older field names.
      	this.orderID = fields.get("orderID", 0L);
      	// A current-format message with order ID 0 would be read as old-format and lose its
      	// values; the constructors do not reject 0.
      	if (this.orderID == 0){
      		// old/short fields names
      		this.orderID = fields.get("a", 0L);
      		this.amendmentOrderID = fields.get("b", 0L);
      		this.amendmentCreationHistID = fields.get("c", 0L);
      		this.compensationID = fields.get("d", 0L);
      		this.userName = (String)fields.get("e", null);
      		this.compensationType = (CompensationType.Type)fields.get("f", null);
      		this.orchestartionCompensation = fields.get("g", false);
      	}else{
         	this.amendmentOrderID = fields.get("amendmentOrderID", 0L);
           	this.amendmentCreationHistID = fields.get("amendmentCreationHistID", 0L);
         	this.compensationID = fields.get("compensationID", 0L);
          	this.userName = (String)fields.get("userName", null);
          	this.compensationType = (CompensationType.Type)fields.get("compensationType", null);
          	this.orchestartionCompensation = fields.get("orchestartionCompensation", false);
      	}
    }

}

/*
 * Holds one order's cached details, including identifiers, priority, current and target states,
 * type and source, related amendment and compensation data, the order's DOM document, scheduling
 * dates and a domain id. The four constructors form a chain. Each narrower one delegates to the
 * next wider one and then sets the one extra field it takes, so only the widest form assigns
 * domainId directly. Most values are plain stored fields read back through getters. getCartridgeId
 * and isAmendmentEnabled read through to the held OrderTypeNSource, and hasQueuedAmendment works
 * out its answer from the compensation type and the two order ids.
 */
package com.brivanex.oms.handler.order.cache;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import java.util.Date;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;

import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Document;

public class CachedOrder
{
   // Order Details
   private long orderId;
   private String reference;
   private long remarkCount;
   private short priority;

   // Current and Target Order States.
   private OrderState.Type orderState;
   private OrderState.Type orderTargetState;

   // Related Order Ids and Types
   private OrderTypeNSource typeNSource;
   /**
    * Compared with orderId in hasQueuedAmendment, where a positive value is what signals a pending
    * amendment. It stays 0 unless a caller passes another value.
    */
   private long amendmentOrderId;
   private long amendmentHistId;
   private long compensationId;
   private CompensationType.Type compensationType;
   private String amendmentUsername;

   // Document
   private Document orderDocument;

   // Dates, duration and compensation stage
   private Date requestedDeliveryDate;
   private Date expectedStartDate;
   private GDuration expectedDuration;
   private Date expectedCompletionDate;
   private Date creationDate;
   private Date startDate;
   private CompensationStage.Type compensationStage;

   // These value will default to 0.
   private long domainId = 0;

   /**
    * The only constructor that takes domainId. Every other constructor ends up here with 0L for
    * it, so creationDate and startDate are left null unless a wider constructor sets them
    * afterwards.
    */
   public CachedOrder(final long orderId, final String reference, final long remarkCount, final short priority,
         final OrderState.Type orderState, final OrderState.Type orderTargetState, final OrderTypeNSource typeNSource,
         final long amendmentOrderId, final long amendmentHistId, final long compensationID,
         final CompensationType.Type compensationType, final String amendmentUsername, final Document orderDocument,
         final Date requestedDeliveryDate, final Date expectedStartDate, final GDuration expectedDuration,
         final Date expectedCompletionDate, final CompensationStage.Type compStage, final long domainId)
   {
      // Fields are assigned through their setters rather than directly, and in the same order as
      // the parameter list.
      setOrderId(orderId);
      setReference(reference);
      setRemarkCount(remarkCount);
      setPriority(priority);
      setOrderState(orderState);
      setOrderTargetState(orderTargetState);
      setOrderTypeNSource(typeNSource);
      setAmendmentOrderId(amendmentOrderId);
      setAmendmentHistId(amendmentHistId);
      setCompensationId(compensationID);
      setCompensationType(compensationType);
      setAmendmentUsername(amendmentUsername);
      setOrderDocument(orderDocument);
      setRequestedDeliveryDate(requestedDeliveryDate);
      setExpectedStartDate(expectedStartDate);
      setExpectedDuration(expectedDuration);
      setExpectedCompletionDate(expectedCompletionDate);
      setCompensationStage(compStage);
      setDomainId(domainId);
   }

   /**
    * Passes 0L as the domain id, which matches the field's declared default, so an order built
    * this way has domainId 0.
    */
   public CachedOrder(final long orderId, final String reference, final long remarkCount, final short priority,
         final OrderState.Type orderState, final OrderState.Type orderTargetState, final OrderTypeNSource typeNSource,
         final long amendmentOrderId, final long amendmentHistId, final long compensationID,
         final CompensationType.Type compensationType, final String amendmentUsername, final Document orderDocument,
         final Date requestedDeliveryDate, final Date expectedStartDate, final GDuration expectedDuration,
         final Date expectedCompletionDate, final CompensationStage.Type compStage)
   {
      this(orderId, reference, remarkCount, priority, orderState, orderTargetState, typeNSource, amendmentOrderId,
            amendmentHistId, compensationID, compensationType, amendmentUsername, orderDocument, requestedDeliveryDate,
            expectedStartDate, expectedDuration, expectedCompletionDate, compStage, 0L);
   }

   /**
    * Adds only the creation date on top of the 18-argument form, so startDate remains null and
    * domainId remains 0.
    */
   public CachedOrder(final long orderId, final String reference, final long remarkCount, final short priority,
         final OrderState.Type orderState, final OrderState.Type orderTargetState, final OrderTypeNSource typeNSource,
         final long amendmentOrderId, final long amendmentHistId, final long compensationID,
         final CompensationType.Type compensationType, final String amendmentUsername, final Document orderDocument,
         final Date requestedDeliveryDate, final Date expectedStartDate, final GDuration expectedDuration,
         final Date expectedCompletionDate, final CompensationStage.Type compStage, final Date creationDate)
   {
      this(orderId, reference, remarkCount, priority, orderState, orderTargetState, typeNSource, amendmentOrderId,
            amendmentHistId, compensationID, compensationType, amendmentUsername, orderDocument, requestedDeliveryDate,
            expectedStartDate, expectedDuration, expectedCompletionDate, compStage);
      // This runs after the chained call because Java requires this(...) to come first, and the
      // delegated constructor has no creation-date parameter.
      setCreationDate(creationDate);
   }

   /**
    * The widest chain, which runs 309, then 296, then 284, then 256. Once the inner calls return,
    * creationDate is set first and startDate last, while domainId stays 0.
    */
   public CachedOrder(final long orderId, final String reference, final long remarkCount, final short priority,
         final OrderState.Type orderState, final OrderState.Type orderTargetState, final OrderTypeNSource typeNSource,
         final long amendmentOrderId, final long amendmentHistId, final long compensationID,
         final CompensationType.Type compensationType, final String amendmentUsername, final Document orderDocument,
         final Date requestedDeliveryDate, final Date expectedStartDate, final GDuration expectedDuration,
         final Date expectedCompletionDate, final CompensationStage.Type compStage, final Date creationDate,
         final Date startDate)
   {
      this(orderId, reference, remarkCount, priority, orderState, orderTargetState, typeNSource, amendmentOrderId,
            amendmentHistId, compensationID, compensationType, amendmentUsername, orderDocument, requestedDeliveryDate,
            expectedStartDate, expectedDuration, expectedCompletionDate, compStage, creationDate);
      setStartDate(startDate);
   }

   /**
    * Private, and within this class it is called only from the constructor, so the compensation
    * stage cannot be changed after construction through this class's own methods.
    */
   private void setCompensationStage(final CompensationStage.Type compStage)
   {
      this.compensationStage = compStage;
   }

   protected void setOrderId(final long orderId)
   {
      this.orderId = orderId;
   }

   public long getOrderId()
   {
      return orderId;
   }

   protected void setRemarkCount(final long remarkCount)
   {
      this.remarkCount = remarkCount;
   }

   public long getRemarkCount()
   {
      return remarkCount;
   }

   protected void setReference(final String reference)
   {
      this.reference = reference;
   }

   public String getReference()
   {
      return reference;
   }

   protected void setPriority(final short priority)
   {
      this.priority = priority;
   }

   public short getPriority()
   {
      return priority;
   }

   protected void setOrderState(final OrderState.Type orderState)
   {
      this.orderState = orderState;
   }

   public OrderState.Type getOrderState()
   {
      return orderState;
   }

   protected void setOrderTargetState(final OrderState.Type orderTargetState)
   {
      this.orderTargetState = orderTargetState;
   }

   public OrderState.Type getOrderTargetState()
   {
      return orderTargetState;
   }

   protected void setOrderTypeNSource(final OrderTypeNSource typeNSource)
   {
      this.typeNSource = typeNSource;
   }

   public OrderTypeNSource getOrderTypeNSource()
   {
      return typeNSource;
   }

   protected void setAmendmentOrderId(final long amendmentOrderId)
   {
      this.amendmentOrderId = amendmentOrderId;
   }

   public long getAmendmentOrderId()
   {
      return amendmentOrderId;
   }

   protected void setAmendmentHistId(final long amendmentHistId)
   {
      this.amendmentHistId = amendmentHistId;
   }

   public long getAmendmentHistId()
   {
      return amendmentHistId;
   }

   /**
    * Public, unlike the protected setters for the other ids, so any caller can change the
    * compensation id after construction.
    */
   public void setCompensationId(final long compensationId)
   {
      this.compensationId = compensationId;
   }

   public long getCompensationId()
   {
      return compensationId;
   }

   protected void setAmendmentUsername(final String amendmentUsername)
   {
      this.amendmentUsername = amendmentUsername;
   }

   public String getAmendmentUsername()
   {
      return amendmentUsername;
   }

   protected void setOrderDocument(final Document orderDocument)
   {
      this.orderDocument = orderDocument;
   }

   public Document getOrderDocument()
   {
      return orderDocument;
   }

   /**
    * Reads straight through to the held OrderTypeNSource. If the order was built with a null
    * typeNSource, this throws NullPointerException.
    */
   public long getCartridgeId()
   {
      return typeNSource.getCartridgeId();
   }

   /**
    * Delegates to the type-and-source object through its getter, so it depends on typeNSource
    * being non-null just as getCartridgeId does.
    */
   public boolean isAmendmentEnabled()
   {
      return getOrderTypeNSource().isAmendable();
   }

   /**
    * Returns <code>true</code> if the order has a queued amendment, otherwise
    * <code>false</code>.
    * 
    * @return <code>true</code> if has a queued amendment,
    *         <code>false</code> otherwise.
    */
   public boolean hasQueuedAmendment()
   {
      // Calling equals on the constant keeps a null compensation type safe here: null is simply
      // not CANCEL and falls to the else branch.
      if (CompensationType.Type.CANCEL.equals(getCompensationType()))
      {
         // For a cancel, any positive amendment id counts, even one equal to the order's own id.
         // For example, orderId 5 with amendmentOrderId 5 returns true.
         if (amendmentOrderId > 0)
         {
            return true;
         }
      }
      else
      {
         // For any other compensation type, the amendment id must be positive and must also differ
         // from orderId. For example, orderId 5 with amendmentOrderId 7 gives true, 5 gives false
         // and 0 gives false.
         if (amendmentOrderId > 0 && !(orderId == amendmentOrderId))
         {
            return true;
         }
      }
      // Reached when amendmentOrderId is zero or negative, or when it is not a cancel and the
      // amendment id equals the order's own id.
      return false;
   }

   /**
    * Sets the compensation type.
    * 
    * @param compensationType {@link CompensationType.Type}
    */
   private void setCompensationType(final CompensationType.Type compensationType)
   {
      // Reached only from the constructor, so the type that hasQueuedAmendment tests is the one
      // fixed at construction.
      this.compensationType = compensationType;
   }

   /**
    * Returns the compensation/amendment type of the order.
    * 
    * @return {@link CompensationType.Type}
    */
   public CompensationType.Type getCompensationType()
   {
      return this.compensationType;
   }

   /**
    * Get the Order requested delivery date.
    */
   public Date getRequestedDeliveryDate()
   {
      return requestedDeliveryDate;
   }

   /**
    * Sets the order requested delivery date
    */
   public void setRequestedDeliveryDate(Date requestedDeliveryDate)
   {
      // The Date is stored as passed, so it is the same object the caller holds.
      this.requestedDeliveryDate = requestedDeliveryDate;
   }

   /**
    * Returns the expected start date.
    */
   public Date getExpectedStartDate()
   {
      return expectedStartDate;
   }

   /**
    * Sets the expected start date.
    */
   public void setExpectedStartDate(Date expectedStartDate)
   {
      this.expectedStartDate = expectedStartDate;
   }

   /**
    * Returns the expected duration.
    */
   public GDuration getExpectedDuration()
   {
      return expectedDuration;
   }

   /**
    * Sets the expected duration.
    */
   public void setExpectedDuration(GDuration expectedDuration)
   {
      this.expectedDuration = expectedDuration;
   }

   /**
    * Returns the expected completion date.
    */
   public Date getExpectedCompletionDate()
   {
      return expectedCompletionDate;
   }

   /**
    * Sets the expected completion date.
    */
   public void setExpectedCompletionDate(Date expectedCompletionDate)
   {
      this.expectedCompletionDate = expectedCompletionDate;
   }

   /**
    * Returns the creation date
    */
   public Date getCreationDate()
   {
      return creationDate;
   }

   /**
    * Sets the creation date,
    */
   public void setCreationDate(final Date creationDate)
   {
      // Public, so the creation date can also be set after building through a constructor that
      // does not take it, where it starts as null.
      this.creationDate = creationDate;
   }

   /**
    * Returns the start date.
    */
   public Date getStartDate()
   {
      return startDate;
   }

   /**
    * Sets the start date.
    */
   public void setStartDate(final Date startDate)
   {
      this.startDate = startDate;
   }

   /**
    * Returns the compensation stage.
    */
   public CompensationStage.Type getCompensationStage()
   {
      return this.compensationStage;
   }

   /**
    * This is 0 for any order built through one of the three shorter constructors, unless
    * setDomainId is called later.
    */
   public long getDomainId()
   {
      return domainId;
   }

   /**
    * Public and unchecked, so any long value is accepted, including 0 and negative values.
    */
   public void setDomainId(final long domainId)
   {
      this.domainId = domainId;
   }
}

/*
 * Base response carrying an order's notification history: the order and notification IDs, a
 * reference, the cartridge and a NotificationHistoryTable, each kept as a parameter. Only the
 * table getter checks the stored value's type itself before casting.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.lists.NotificationHistoryTable;
import com.brivanex.oms.request.BadParameterException;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * Response object that contains the notification history for a specific order.
 */
public class NotificationHistoryResponse extends BaseResponse
{
    public NotificationHistoryResponse() { super( "NOTIFICATION_HISTORY_RESPONSE" ); }

    public void setOrderID( long id ) { this.setParameter( "ORDER_ID", new Long( id ) ); }

    public Long getOrderID() throws BadParameterException
    {
        return this.getParameterAsLong( "ORDER_ID" );
    }

    public Long getNotificationID() throws BadParameterException { return this.getParameterAsLong( "NOTIFICATION_ID" ); }

    /**
     * The long is passed straight to setParameter and so autoboxed, whereas setOrderID wraps it
     * with new Long first.
     */
    public void setNotificationID( long notificationID ) { this.setParameter( "NOTIFICATION_ID", notificationID ); }

    public String getReference() throws BadParameterException
    {
        return this.getParameterAsString( "REFERENCE" );
    }

    public void setReference( String reference )
    {
        this.setParameter( "REFERENCE", reference );
    }

    public void setNotificationHistoryTable( NotificationHistoryTable notifHistTbl )
    {
        this.setParameter( "NOTIFICATION_HISTORY", notifHistTbl );
    }

    public NotificationHistoryTable getNotificationHistoryTable() throws BadParameterException
    {
        Object value = this.getParameter( "NOTIFICATION_HISTORY" );

        // isAssignableFrom on the runtime class accepts NotificationHistoryTable and any subclass;
        // any other stored type raises BadParameterException here instead of a ClassCastException
        // at the cast below.
        if ( !NotificationHistoryTable.class.isAssignableFrom( value.getClass() ) )
        {
            throw new BadParameterException( "Parameter: NOTIFICATION_HISTORY is not of type: NotificationHistoryTable" );
        }

        return ( NotificationHistoryTable ) value;
    }

    /**
     * Reads the cartridge through getParameterAsCartridge under CARTRIDGE, the same key the
     * order-processing responses here use.
     */
    public CartridgeDef getCartridge() throws BadParameterException
    {
        return this.getParameterAsCartridge( "CARTRIDGE" );
    }

    public void setCartridge( CartridgeDef cartridge )
    {
        this.setParameter( "CARTRIDGE", cartridge );
    }
}

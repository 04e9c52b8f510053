package oracle.communications.ordermanagement.orderjeopardy;

import java.io.Serializable;

/**
 * Generic Class which represents an event that should trigger a re-evaluation of an order jeopardy timer for an order
 * 
 * 
 */
public class OrderJeopardyTimerEvent implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /*
     * Order Id to which the event has occurred
     */
    private long orderId = -1;

    /*
     * ID of the event that was triggered on an order specific to a particular jeopardy timer
     */
    private String eventId = null;
    private long notificationId = -1;
    private long cartridgeId = -1;

    /**
     * Create a OrderJeopardyTimerEvent - initializes the orderId and eventId
     * 
     * @param orderId
     *            - Order Id for which the event has occurred
     * @param eventId
     *            - ID of the event, in the form "notificationId,cartridgeId"
     */
    public OrderJeopardyTimerEvent(final long orderId, final String eventId) {
        this.orderId = orderId;
        this.setEventId(eventId);
        // eventId must hold at least two comma-separated longs. For example, "42,7" gives
        // notification 42 and cartridge 7. A null eventId throws NullPointerException. A missing
        // part throws ArrayIndexOutOfBoundsException. A non-numeric part throws
        // NumberFormatException. Extra parts are ignored.
        String[] splits = eventId.split(",");
        this.notificationId = Long.parseLong(splits[0]);
        this.cartridgeId = Long.parseLong(splits[1]);
    }

    /**
     * get Order Id to which the event has occurred
     * 
     * @return
     *            - Order Id for which the event has occurred
     */
    public long getOrderId() {
        return orderId;
    }

    /**
     * Set Order Id to which the event has occurred
     * 
     * @param orderId
     *            - Order Id for which the event has occurred
     */
    public void setOrderId(final long orderId) {
        this.orderId = orderId;
    }

    /**
     * get ID of the event that was triggered.
     * 
     * @return - ID of the event.
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * set ID of the event that was triggered.
     * 
     * @param eventId
     *            - ID of the event.
     */
    public void setEventId(final String eventId) {
        this.eventId = eventId;
    }
    
    public void setNotificationId(final long notificationId) {
        this.notificationId = notificationId;
    }

    public long getNotificationId() {
        return notificationId;
    }
    
    public void setCartridgeId(final long cartridgeId) {
        this.cartridgeId = cartridgeId;
    }

    public long getCartridgeId() {
        return cartridgeId;
    }
    
    @Override
    public String toString() {
        // Only orderId and eventId are included. The prefix names the timer type, not this class.
        return "OrderJeopardyTimerSQLData : OrderId: " + getOrderId() + ", EventId: " + getEventId();
    }
}

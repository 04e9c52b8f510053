/*
 * Carries the details of an order milestone jeopardy as a Notification payload: the order,
 * notification history, view, the jeopardy date, and how often and how much the jeopardy has been
 * postponed, together with a timer event id. Every value is fixed in the constructor, and the
 * getters return the stored values. getDefinitionCartridge uses the component cartridge id to look
 * up the definition cartridge, not the cartridge id passed to the superclass.
 */
package oracle.communications.ordermanagement.eventengine;

import com.brivanex.oms.eventengine.Notification;
import com.brivanex.oms.model.MetaDataManager;

import java.util.Date;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * Notification for order milestone delays
 */
public class OrderJeopardyNotification extends Notification {

    private static final long serialVersionUID = 1L;
    private final long orderID;
    private final long notificationHistID;
    private final long componentCartridgeID;
    private final long orderViewID;
    private final Date jeopardyDate;
    private final int postponedCount;
    private final long postponedTotal;
    private final String timerEventId;

    /**
     * 
     * @param type notification type like a "Notification"
     * @param orderID
     * @param notificationID
     * @param notificationHistID
     * @param componentCartridgeID
     * @param orderViewID
     * @param jeopardyDate
     * @param postponedCount
     * @param postponedTotal
     * @param timerEventId
     */
    public OrderJeopardyNotification(String type, String notificationMnemonic, String user, long orderID,
            long notificationID, long notificationHistID, long cartridgeID, long componentCartridgeID, long orderViewID,
            Date jeopardyDate, int postponedCount, long postponedTotal, String timerEventId) {
        // The superclass takes the notification id before the user, so these arguments are
        // reordered from the constructor's own parameter list. cartridgeID goes only to the
        // superclass; componentCartridgeID is kept here.
        super(type, notificationMnemonic, notificationID, user, cartridgeID);

        this.orderID = orderID;
        this.notificationHistID = notificationHistID;
        this.componentCartridgeID = componentCartridgeID;
        this.orderViewID = orderViewID;
        this.jeopardyDate = jeopardyDate;
        this.postponedCount = postponedCount;
        this.postponedTotal = postponedTotal;
        this.timerEventId = timerEventId;
    }

    public final long getComponentCartridgeID() {
        return this.componentCartridgeID;
    }

    public final Date getJeopardyDate() {
        return this.jeopardyDate;
    }

    public final int getPostponedCount() {
        return this.postponedCount;
    }

    public final long getPostponedTotal() {
        return this.postponedTotal;
    }

    public final long getOrderId() {
        return this.orderID;
    }

    public final long getNotificationHistID() {
        return this.notificationHistID;
    }

    public final String getTimerEventId() {
        return this.timerEventId;
    }

    public final long getOrderViewID() {
        return this.orderViewID;
    }

    /**
     * The cartridge is fetched from metadata on each call rather than stored, so the result
     * depends on the metadata loaded at call time.
     */
    public final CartridgeDef getDefinitionCartridge() {
        return MetaDataManager.getMetaData().getCartridge(getComponentCartridgeID());
    }

}

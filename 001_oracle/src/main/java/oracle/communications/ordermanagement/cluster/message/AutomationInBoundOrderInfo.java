/*
 * Carries, as one serializable message, the identifiers of an inbound automation event for an
 * order: order, history, view, notification, automation, task, cartridge and context. Every field
 * is set once in the constructor, and only pluginName can change later. When the context id is 3,
 * getOrderJeopardyNotificationDetails parses the task mnemonic, as a semicolon-separated record,
 * into an inner details object.
 */
package oracle.communications.ordermanagement.cluster.message;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AutomationInBoundOrderInfo implements Serializable {
    private static final Log LOG = LogFactory.getLog(AutomationInBoundOrderInfo.class);

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 5509065469558568199L;
    private final long orderId;
    private long orderHistId = -1;
    private long viewId = 0;
    private long notificationId = 0;
    private final long automationId;
    private final String taskMnemonic;
    private final String notifName;
    private final int notifType;
    private final long notifHistId;
    private String correlationId = null;
    private String pluginName;
    private final long cartridgeId;
    private final String namespace;
    private final String version;
    private int ctxId = 0;

    /**
     * Many parameters share the type long, so arguments passed in the wrong order still compile.
     * Note that ctxId sits between correlationId and pluginName.
     */
    public AutomationInBoundOrderInfo(final long orderId, long orderHistId, long viewId, long notificationId,
        long automationId, String taskMnemonic, String notifName, int notifType, long notifHistId,
        String correlationId, final int ctxId, String pluginName, long cartridgeId, String namespace, String version) {
        this.orderId = orderId;
        this.orderHistId = orderHistId;
        this.viewId = viewId;
        this.notificationId = notificationId;
        this.automationId = automationId;
        this.taskMnemonic = taskMnemonic;
        this.notifName = notifName;
        this.notifType = notifType;
        this.notifHistId = notifHistId;
        this.correlationId = correlationId;
        this.ctxId = ctxId;
        this.pluginName = pluginName;
        this.cartridgeId = cartridgeId;
        this.namespace = namespace;
        this.version = version;
    }

    public long getOrderId() {
        return orderId;
    }

    public long getOrderHistId() {
        return orderHistId;
    }
    
    public long getViewId() {
        return viewId;
    }
    
    public long getNotificationId() {
        return notificationId;
    }

    public long getAutomationId() {
        return automationId;
    }

    public String getTaskMnemonic() {
        return taskMnemonic;
    }

    public String getNotifName() {
        return notifName;
    }

    public int getNotifType() {
        return notifType;
    }

    public long getNotifHistId() {
        return notifHistId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public int getCtxId() {
        return ctxId;
    }
    
    public String getPluginName() {
        return pluginName;
    }
    
    /**
     * pluginName is the only field that can change after construction.
     */
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getNamespace() {
        return namespace;
    }
    
    public String getVersion() {
        return version;
    }
    
    public long getCartridgeId() {
        return cartridgeId;
    }
    
    @Override
    public String toString() {
        // Each instance field is printed by reflection, so newly added fields appear without
        // changing this method.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Returns null when ctxId is not 3 or parsing fails. The mnemonic is parsed again on every
     * call; nothing is cached.
     */
    public OrderJeopardyNotificationDetails getOrderJeopardyNotificationDetails() {
        OrderJeopardyNotificationDetails ret = null;
        // context id 3 marks an order jeopardy notification
        if (ctxId == 3) {
            try {
                ret = new OrderJeopardyNotificationDetails(taskMnemonic);
            }
            catch (Exception x) {
                // Any parse failure is logged and swallowed: a null mnemonic, fewer than five
                // items or non-numeric text. The caller then receives null.
                LOG.error("Failing to context details of the order jeopardy notification [" + getNotificationId() + "] for order [" + getOrderId() + "].");
            }
        }
        return ret;
    }

    /**
     * As a non-static inner class, each instance holds a reference to its enclosing info object.
     * It does not implement Serializable.
     */
    public class OrderJeopardyNotificationDetails {

        private final long componentCartridgeId;
        private final int postponedCount;
        private final long postponedTotal;
        private final Date jeopardyDate;
        private final String timerEventId;


        /**
         * The expected format is
         * cartridgeId;postponedCount;postponedTotal;epochMillis;timerEventId. For example,
         * "7;2;30;5000;T1" gives cartridge 7, count 2, total 30, a date 5000 ms after the epoch
         * and timer "T1". Items after the fifth are ignored. Because split drops trailing empty
         * strings, "7;2;30;5000;" yields only four items and throws.
         */
        OrderJeopardyNotificationDetails(String details) {
        	String[] items = details.split(";");
            componentCartridgeId = Long.parseLong(items[0]);
            postponedCount = Integer.parseInt(items[1]);
            postponedTotal = Long.parseLong(items[2]);
            jeopardyDate = new Date(Long.parseLong(items[3]));
            timerEventId = items[4];
        }

        public long getComponentCartridgeId() {
            return componentCartridgeId;
        }

        public String getTimerEventId() {
            return timerEventId;
        }

        public Date getJeopardyDate() {
            return jeopardyDate;
        }

        public int getPostponedCount() {
            return postponedCount;
        }

        public long getPostponedTotal() {
            return postponedTotal;
        }
    }
}

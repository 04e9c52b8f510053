/*
 * Holds, as one serializable value, the order, notification, plug-in and task-state fields of an
 * inbound automation message, converting raw database codes into TaskExecutionMode and OrderState
 * types at construction. Only the plug-in name can be changed afterwards. When the context ID is
 * 3, the task mnemonic is reread as a semicolon-separated record and parsed into an
 * OrderJeopardyNotificationDetails on each request.
 */
package oracle.communications.ordermanagement.cluster.message;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.io.Serializable;
import java.util.Date;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Automation-related information that an inbound JMS message contains.
 *
 */
public final class AutomationInBoundOrderInfo implements Serializable {
    /**
     * The logger is static, so it is not part of the serialized form. It is used only to report
     * jeopardy-detail parse failures.
     */
    private static final Log LOG = LogFactory.getLog(AutomationInBoundOrderInfo.class);
	
	private static final long serialVersionUID = 5509065469558568199L;

	private final long orderId;
	/**
	 * Every field here with an initializer is also assigned by the only constructor, so these
	 * defaults never survive construction.
	 */
	private long orderHistId = -1;
	private long viewId = 0;
	private long notificationId = 0;
	
	private final long automationId;
	private final String taskMnemonic;
	private final String notifName;
	private final int notifType;
	private final long notifHistId;
	private String correlationId = null;
	/**
	 * Not final, unlike most identifiers here, since setPluginName may replace it after
	 * construction.
	 */
	private String pluginName;
	private final long cartridgeId;
	private final String namespace;
	private final String version;
	private int ctxId = 0;
	private long taskState = -1; 
	private TaskExecutionMode.Type taskExecMode;
	private OrderState.Type currentOrderState;
	private OrderState.Type targetOrderState;

	/**
	 * @param automationId
	 * @param orderId
	 * @param orderHistId
	 * @param viewId
	 * @param notificationId
	 * @param notifName
	 * @param notifType
	 * @param notifHistId
	 * @param correlationId
	 * @param ctxId
	 * @param pluginName
	 * @param cartridgeId
	 * @param namespace
	 * @param version
	 * @param taskState 
	 * @param currentOrderState 
	 * @param targetOrderState 
	 */

	public AutomationInBoundOrderInfo(
			long orderId, long orderHistId, long viewId, long notificationId,
			long automationId, String taskMnemonic, String notifName, int notifType, long notifHistId,
			String correlationId, int ctxId, String pluginName,
			long cartridgeId, String namespace, String version,
			long taskState, String dbExecMode,
			short currentOrderState, short targetOrderState) {
		super();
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
		this.taskState = taskState;
		// TaskExecutionMode.Type.valueOfDb maps the database-form string dbExecMode, and
		// OrderState.Type.valueOf maps the two short codes. Whatever those lookups do with an
		// unknown code therefore happens here, during construction.
		this.taskExecMode = TaskExecutionMode.Type.valueOfDb(dbExecMode);
		this.currentOrderState = OrderState.Type.valueOf(currentOrderState);
		this.targetOrderState = OrderState.Type.valueOf(targetOrderState);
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

	/**
	 * @return Automation notification ID.
	 */
	public long getNotificationId() {
		return notificationId;
	}

	/**
	 * @return Automation ID.
	 */
	public long getAutomationId() {
		return automationId;
	}
	
	/**
	 * @return Object name in auto order's view 
	 */
	public String getTaskMnemonic() {
		return this.taskMnemonic;
	}

	/**
	 * @return Automation notification name.
	 */
	public String getNotifName() {
		return notifName;
	}

	/**
	 * @return Automation notification type.
	 */
	public int getNotifType() {
		return notifType;
	}

	/**
	 * @return Automation notification history ID.
	 */
	public long getNotifHistId() {
		return notifHistId;
	}

	/**
	 * @return Automation correlation ID.
	 */
	public String getCorrelationId() {
		return correlationId;
	}
	
	public int getCtxId() {
		return ctxId;
	}

	/**
	 * @return Automation plug-in name that can handle the event.
	 */
	public String getPluginName() {
		return pluginName;
	}

	/**
	 * Allows plug-in name to be reset.
	 */
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	/**
	 * @return Automation plug-in namespace that can handle the event.
	 */
	public String getNamespace() {
		return this.namespace;
	}

	/**
	 * @return Automation plug-in version that can handle the event.
	 */
	public String getVersion() {
		return this.version;
	}

	public long getCartridgeId() {
		return this.cartridgeId;
	}
	
	public long getTaskState() {
		return taskState;
	}
	
	public TaskExecutionMode.Type getTaskExecutionMode() {
		return this.taskExecMode;
	}

	public OrderState.Type getCurrentOrderState() {
		return this.currentOrderState;
	}
	
	public OrderState.Type getTargetOrderState() {
		return this.targetOrderState;
	}


	@Override
	public String toString() {
		// Reflection lists each non-static, non-transient field of this object, so new fields
		// appear in the output without changes here.
		return ToStringBuilder.reflectionToString(this);
	}
	
	public OrderJeopardyNotificationDetails getOrderJeopardyNotificationDetails() {
		OrderJeopardyNotificationDetails ret = null;
		// Only context ID 3 yields details; any other ctxId returns null without parsing.
		if (this.ctxId == 3) {
			// Any parse failure is caught below and logged. Callers therefore get null both for
			// the wrong context and for a malformed or null mnemonic, and see no exception from
			// parsing.
			try {
				ret = new OrderJeopardyNotificationDetails(this.taskMnemonic);	
			}
			catch (Exception x) {
				LOG.error("Failing to context details of the order jeopardy notification [" + this.getNotificationId()
						+ "] for order [" + this.getOrderId() + "].");
			}
		}
		return ret;
	}
	
	/**
	 * A non-static inner class, so each instance keeps a reference to the
	 * AutomationInBoundOrderInfo that created it. It is not Serializable itself and is rebuilt
	 * from the mnemonic on every call.
	 */
	public class OrderJeopardyNotificationDetails {
		private final	long componentCartridgeId;
		private final	int	postponedCount;
		private final	long postponedTotal;
		private final   Date jeopardyDate;
		private final	String timerEventId;
		
		OrderJeopardyNotificationDetails(String details) {
			// Expects at least five fields in fixed order: cartridge ID, postponed count,
			// postponed total, jeopardy time in epoch milliseconds and timer event ID. For example
			// "12;2;300;5000;T1" gives cartridge 12, count 2, total 300, a Date 5000 ms after the
			// epoch and timer event "T1". Fields past the fifth are ignored.
			String[] items = details.split(";");
			
			this.componentCartridgeId = Long.parseLong(items[0]);
			this.postponedCount = Integer.parseInt(items[1]);
			this.postponedTotal = Long.parseLong(items[2]);
			this.jeopardyDate = new Date(Long.parseLong(items[3]));
			// String.split drops trailing empty strings, so "12;2;300;5000;" yields only four
			// items and fails here with an index error, which the caller turns into null.
			this.timerEventId = items[4];
		}
		
		public long getComponentCartridgeId() {
			return this.componentCartridgeId;
		}
		
		public String getTimerEventId() {
			return this.timerEventId;
		}
		
		public Date getJeopardyDate() {
			return this.jeopardyDate;
		}
		
		public int getPostponedCount() {
			return this.postponedCount;
		}
		
		public long getPostponedTotal() {
			return this.postponedTotal;
		}
	}
}

/*
 * Value object for one jeopardy notification occurrence, built from an order id and event id held
 * by OrderJeopardyTimerEvent. On top of those it carries notification history, cartridge, jeopardy
 * date, postponement counters, dispatch type, email flag, view, enable flag and two priorities.
 * The single dispatchType char decides which predicate is true: 'Y' dispatch, 'R' reschedule, 'B'
 * bypass. Any other char makes all three false. toString formats every field for logging.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import java.util.Date;

public class OrderJeopardyNotificationEvent extends OrderJeopardyTimerEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * These defaults are always overwritten, since the only constructor assigns every field.
	 */
	private long notificationHistId=-1;
	private long cartridgeId = 0L;
	private Date jeopardyDate;
	private long postponedCount = 0L;
	private long postponedTotal = 0L;
	private char dispatchType;
	private boolean isEmail = false;
	private long viewId = -1L;
	private boolean enable = true;   
	private long priority = 1L;
	private long orderPriority = 1L;    

	public OrderJeopardyNotificationEvent(long orderId, String eventId,
			long notificationHistId, long cartridgeId, Date jeopardyDate,
			long postponedCount, long postponedTotal, char dispatchType,
			boolean isEmail, long viewId, boolean enable, 
			long priority, long orderPriority) {
		super(orderId, eventId);
		this.notificationHistId = notificationHistId;
		this.cartridgeId = cartridgeId;
		this.jeopardyDate = jeopardyDate;
		this.postponedCount = postponedCount;
		this.postponedTotal = postponedTotal;
		this.dispatchType = dispatchType;
		this.isEmail = isEmail;
		this.viewId = viewId;
		this.enable = enable;
		this.priority = priority;
		this.orderPriority = orderPriority;        
	}

	public long getNotificationHistId() {
		return notificationHistId;
	}

	public void setNotificationHistId(long notificationHistId) {
		this.notificationHistId = notificationHistId;
	}

	/**
	 * Overrides the parent's cartridge accessors so the value lives in this class's field.
	 */
	@Override
	public long getCartridgeId() {
		return cartridgeId;
	}

	@Override
	public void setCartridgeId(long cartridgeId) {
		this.cartridgeId = cartridgeId;
	}

	public Date getJeopardyDate() {
		return jeopardyDate;
	}

	public void setJeopardyDate(Date jeopardyDate) {
		this.jeopardyDate = jeopardyDate;
	}

	public long getPostponedCount() {
		return postponedCount;
	}

	public void setPostponedCount(long postponedCount) {
		this.postponedCount = postponedCount;
	}

	public long getPostponedTotal() {
		return postponedTotal;
	}

	public void setPostponedTotal(long postponedTotal) {
		this.postponedTotal = postponedTotal;
	}

	/**
	 * The three dispatch predicates test one char, so at most one of them is true.
	 */
	public boolean isDispatchEvent() {
		return this.dispatchType == 'Y';
	}

	public boolean isReScheduleEvent() {
		return this.dispatchType == 'R';
	}

	public boolean isByPassEvent() {
		return this.dispatchType == 'B';
	}

	public char getDispatchType() {
		return dispatchType;
	}

	public void setDispatchType(char dispatchType) {
		this.dispatchType = dispatchType;
	}

	public boolean isEmail() {
		return isEmail;
	}

	public void setIsEmail(boolean isEmail) {
		this.isEmail = isEmail;
	}

	public long getViewId() {
		return viewId;
	}

	public void setViewId(long viewId) {
		this.viewId = viewId;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public long getPriority() {
		return priority;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	public long getOrderPriority() {
		return orderPriority;
	}

	public void setOrderPriority(long orderPriority) {
		this.orderPriority = orderPriority;
	}

	@Override
	public String toString() {
		// %tc prints the full date and time, and a null jeopardyDate prints as "null";
		// notificationId comes from the parent class.
		return String
				.format("OrderJeopardyNotificationEventSQLData : orderId=[%d], notificationId=[%d], notificationHistId=[%d], cartridgeId=[%d], jeopardyDate=[%tc], postponedCount=[%d], postponedTotal=[%d], DispatchEvent=[%b], RescheduleEvent=[%b], ByPassEvent=[%b], IsEmail=[%b], viewId=[%d], enable=[%b], priority=[%d], orderPriority=[%d]",
                        getOrderId(),getNotificationId(), getNotificationHistId(),
						getCartridgeId(), getJeopardyDate(), getPostponedCount(),
						getPostponedTotal(), isDispatchEvent(),
						isReScheduleEvent(), isByPassEvent(),isEmail(),getViewId(),
						isEnable(),getPriority(),getOrderPriority());
	}

}

package oracle.communications.ordermanagement.orderjeopardy;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A class which represents the jeopardy timer
 *
 *
 */
public class OrderJeopardyTimer implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 *  The jeopardy timer state
	 */
    public enum TimerState {
	  /**
	   * The timer is in the stopped state
	   */
	  STOPPED,
      /**
       * The timer is in the running state
       */
      RUNNING,
      /**
       * The timer is in the paused state
       */
      PAUSED,
      /**
       * The timer is in the postponed state
       */
      POSTPONED,
      /**
       * The timer is in the timedout state
       */
      TIMEDOUT;
    	/**
    	 * Get the timer state value
    	 *
    	 * @return the state of the timer in int
    	 */
        public int getId() {
            // The ordinal is the stored value, so reordering or inserting constants changes how
            // stored states are read.
            return ordinal();
        }

    	/**
    	 * Get the timer state value
    	 *
    	 * @return the state of the timer in int
    	 */
        public int value() {
            return this.getId();
        }
    }

    public enum Action {
    	/**
    	 * Create an order jeopardy timer
    	 */
    	  CREATE,
        /**
         * Change an order jeopardy timer. For example, its range
         */
        CHANGE,
        /**
         * Delete an order jeopardy timer
         */
        DELETE,
        /**
         * Keep an existing order jeopardy timer
         */
        KEEP;

        /**
         * Maps integer ids to actions. The keys must stay equal to each constant's ordinal,
         * because getId returns ordinal and valueOf(int) reads this map.
         */
        private static Map map = new HashMap<Integer, Action>();
        /**
         * Filled in but not read by any code in this class.
         */
        private static Map strmap = new HashMap<String, Action>();
        static {
           map.put(0, CREATE);
           map.put(1, CHANGE);
           map.put(2, DELETE);
           map.put(3, KEEP);

           strmap.put("CREATE", CREATE);
           strmap.put("CHANGE", CHANGE);
           strmap.put("DELETE", DELETE);
           strmap.put("KEEP", KEEP);

        }

        /**
         * Get the action id
         *
         * @return int id value
         */
        public int getId() {
            return ordinal();
        }

        /**
         * Get the action value
         *
         * @return int value
         */
        public int value() {
            return this.getId();
        }
        /**
         * Get the action enum based on the action value defined
         *
         * @param value the value defined in the enum
         * @return Action enum
         */
        public static Action valueOf(int value) {
        	// An unknown id throws IllegalArgumentException with no message. For example,
        	// valueOf(3) gives KEEP and valueOf(4) throws.
        	if(map.containsKey(value))
        		return (Action) map.get(value);
        	else throw new IllegalArgumentException();
        }
  }


    public enum ThresholdType {
    	/**
    	 * Represent the numeric data type
    	 */
        DEFAULT,
        /**
         * Represents the duration data type
         */
        DURATION,
        /**
         * Represents the datetime data type
         */
        DATETIME;

        public int getId() {
            return this.ordinal();
        }

        public int value() {
            return this.getId();
        }

        /**
         * The entries must follow the declaration order, because valueAsString indexes this array
         * by ordinal.
         */
        private static final String[] TYPE_STRINGS = { "DEFAULT", "DURATION", "DATETIME" };

        public String valueAsString() {
            return TYPE_STRINGS[this.getId()];
        }

        /**
         * Ids are ordinals: 0 gives DEFAULT, 1 DURATION, 2 DATETIME; any other id throws.
         */
        public static ThresholdType valueOf(int id) {
            if (id == DEFAULT.getId())
                return DEFAULT;
            else if (id == DURATION.getId())
                return DURATION;
            else if (id == DATETIME.getId())
                return DATETIME;
            else
                throw new IllegalArgumentException("Invalid Threshold enum value: " + id);
        }
    }

    /**
     * -1 serves as the default when no order id or notification id has been set.
     */
    private long orderId = -1;

    private String timerMnemonic = "";

    private Date timerStart = null;

    private Date jeopardyDate = null;

    private Date pauseStart = null;

    private long pauseTotal = 0;

    private long postponeTotal = 0;

    private long postponeCount = 0;

    private boolean dispatched = false;

    private Action action = null;
    private long notificationId = -1;



    public OrderJeopardyTimer(long orderId, String timerMnemonic, Date timerStart) {
        this.orderId = orderId;
        this.timerMnemonic = timerMnemonic;
        this.timerStart = timerStart;
    }


    /**
     * Get the order id for the order corresponding to this timer
     *
     * @return order id
     */
    public long getOrderId() {
        return orderId;
    }

    /**
     * Set the order id for the order corresponding to this timer
     * @param orderId as the order id
     */
    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }


    /**
     * Get timer mnemonic
     *
     * @return timerMnemonic
     */
    public String getTimerMnemonic() {
        return timerMnemonic;
    }

    /**
     * set timer mnemonic
     *
     * @param timerMnemonic as mnemonic name
     */
    public void setTimerMnemonic(String timerMnemonic) {
        this.timerMnemonic = timerMnemonic;
    }

    /**
     * Get the date when the timer was started
     *
     * @return Date as the timer start time
     */
    public Date getTimerStart() {
        return timerStart;
    }

    /**
     * Set the date when the timer was started
     *
     * @param timerStart as the timer start time
     */
    public void setTimerStart(Date timerStart) {
        this.timerStart = timerStart;
    }

    /**
     * Set jeopardy date
     *
     * @param timerEnd
     */
    public void setJeopardyDate(Date timerEnd) {
        this.jeopardyDate = timerEnd;
    }

    /**
     * Get the jeopardy date
     *
     * @return jeopardy date
     */
    public Date getJeopardyDate() {
        return jeopardyDate;
    }

    /**
     * Set pause start date
     *
     * @param pauseStart is pausing time
     */
    public void setPauseStart(Date pauseStart) {
        this.pauseStart = pauseStart;
    }

    /**
     * Get the pause start date
     *
     * @return  pause start date
     */
    public Date getPauseStart() {
        return pauseStart;
    }

    /**
     * Set the total pause time
     *
     * @param pauseTotal as the total pause time
     */
    public void setPauseTotal(long pauseTotal) {
        this.pauseTotal = pauseTotal;
    }

    /**
     * Get the total pause time
     *
     * @return the total time of pause
     */
    public long getPauseTotal() {
        return pauseTotal;
    }

    /**
     * Set the total postpone time
     *
     * @param postponeTotal as the total postpone time
     */
    public void setPostponeTotal(long postponeTotal) {
        this.postponeTotal = postponeTotal;
    }

    /**
     * Get the total postpone time
     *
     * @return the total time of postpone
     */
    public long getPostponeTotal() {
        return postponeTotal;
    }

    /**
     * Set the number of postpone
     *
     * @param postponeCount as the number of postpone
     */
    public void setPostponeCount(long postponeCount) {
        this.postponeCount = postponeCount;
    }

    /**
     * Get the number of postpone
     *
     * @return the number of postpone
     */
    public long getPostponeCount() {
        return postponeCount;
    }

    /**
     * declare if the order is dispatched
     *
     * @param dispatched as boolean
     */
    public void setDispatched(boolean dispatched) {
        this.dispatched = dispatched;
    }

    /**
     * return the status of the dispatched flag
     *
     * @return dispatched
     */
    public boolean isDispatched() {
        return dispatched;
    }

    /**
     * Set the notification id for the order corresponding to this timer
     *
     * @param notificationId as the notification id
     */
    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Get the notification id
     *
     * @return as the notification id
     */
    public long getNotificationId() {
        return notificationId;
    }

    /**
     * Set the action
     *
     * @param action as the action
     */
    public void setAction(int action) {
        // Stored as an int id; an id outside 0 to 3 throws IllegalArgumentException.
        this.action = Action.valueOf(action);
    }

    /**
     * Get the action
     *
     * @return as the action
     */
    public Action getAction() {
        return action;
    }

    /**
     * Clone the object
     */
    @Override
    public OrderJeopardyTimer clone() throws CloneNotSupportedException{
    	// This is a shallow copy, so the Date fields are shared with the original object.
    	OrderJeopardyTimer ojTimer = (OrderJeopardyTimer)super.clone();
    	// The action is set again by id, which resolves to the same enum constant.
    	if (action != null)
    		ojTimer.setAction(action.value());
    	return ojTimer;
    }

}

package oracle.communications.ordermanagement.util;

/**
 * Order priority levels, each mapped to a numeric priority value.
 */
public enum OrderPriority {

    /**
     * The values lie between 0 and 9, with DEFAULT in the middle.
     */
    LOWEST((short) 0),
    DEFAULT((short)5),
    HIGHEST((short) 9);

    private short priority;

    OrderPriority(short priority) {
        this.priority = priority;
    }

    public short value() {
        return this.priority;
    }

    @Override
    public String toString() {
        // Yields the numeric value, so DEFAULT prints as "5" and not as its name.
        return String.valueOf(priority);
    }

}

/*
 * Unchecked error for a history id that has no task yet; FlowPerpective catches it to defer a
 * record and retry it later. The histId stays null when the exception is built from a cause.
 */
package com.brivanex.oms.handler.order.cache.compensation;

public class FlowPerspectiveTaskNotFoundException extends RuntimeException {
    private Long histId;
    private static final long serialVersionUID = 4278211286287024343L;

    public FlowPerspectiveTaskNotFoundException(final String msg, final Long histId) {
        super(msg);
        setHistId(histId);
    }

    public FlowPerspectiveTaskNotFoundException(final Throwable cause) {
        super(cause);
    }

    private void setHistId(final Long histId) {
        this.histId = histId;
    }

    public Long getHistId() {
        return histId;
    }
}

package com.brivanex.oms.handler;

/**
 * thrown when the namespaces of the compared orders do not match
 */
public class NamespaceNotMatchException extends OrderComparisonException {
    public NamespaceNotMatchException(long sourceOrderID, long targetOrderID) {
        // Code 424; the message holds only both order IDs.
        super(424, sourceOrderID, targetOrderID);
    }
}

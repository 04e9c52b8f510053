/*
 * Asks for the next order at a task, narrowed by task mnemonic, states list, cartridge, order ID
 * and execution mode. getOrderID falls back to NO_ORDER_ID_VALUE when no order is set. isReadOnly
 * derives its answer from the ACCEPT flag, so setAccept(false) makes the request read-only.
 */
package com.brivanex.oms.request;

import java.util.List;

public class GetNextOrderAtTaskRequest extends BaseRequest {

    /**
     * Sentinel returned by getOrderID when ORDER_ID is absent or unreadable, so real order IDs
     * must differ from -1 for callers to tell the cases apart.
     */
    public static final long NO_ORDER_ID_VALUE = -1;

    public GetNextOrderAtTaskRequest(int clientType, String userID) {
        super(RequestNameKeys.GET_NEXT_ORDER_AT_TASK_REQUEST, userID, clientType);
    }

    public void setTask(String taskMnemonic) {
        setParameter("TASK", taskMnemonic);
    }

    public String getTask() throws BadParameterException {
        return getParameterAsString("TASK");
    }

    public void setStatesList(List statesList) {
        setParameter("STATES_LIST", statesList);
    }

    public List getStatesList() throws BadParameterException {
        return getParameterAsList("STATES_LIST");
    }

    public void setAccept(boolean accept) {
        setParameter("ACCEPT", accept);
    }

    public boolean getAccept() throws BadParameterException {
        return getParameterAsBoolean("ACCEPT");
    }

    public boolean hasAccept() {
        return hasParameter("ACCEPT");
    }

    public void setCartridgeID(long id) {
        setParameter("CARTRIDGE_ID", Long.valueOf(id));
    }

    public long getCartridgeID() throws BadParameterException {
        return getParameterAsLong("CARTRIDGE_ID");
    }

    public void setOrderID(long orderId) {
        setParameter("ORDER_ID", Long.valueOf(orderId));
    }

    public long getOrderID() throws BadParameterException {
        long orderId = NO_ORDER_ID_VALUE;

        // Any BadParameterException from the read is swallowed here, so this method never actually
        // throws despite its signature.
        try {
            orderId = getParameterAsLong("ORDER_ID");
        } catch (BadParameterException x) {
            // No order specified.
        }

        return orderId;
    }

    public void setExecutionMode(String executionMode) {
        setParameter("EXECUTION_MODE", executionMode);
    }

    public String getExecutionMode() throws BadParameterException {
        return getParameterAsString("EXECUTION_MODE");
    }

    public boolean hasExecutionMode() throws BadParameterException {
        return hasParameter("EXECUTION_MODE");
    }

    @Override
    public boolean isReadOnly() {
        // The false default covers both an absent ACCEPT and a failed read; for example, ACCEPT
        // false gives true and ACCEPT true gives false.
        boolean readOnly = false;

        if (hasParameter("ACCEPT")) {

            try {
                readOnly = getAccept() ? false : true;

            } catch (BadParameterException ignored) {
                // no-op
            }
        }

        return readOnly;
    }
}

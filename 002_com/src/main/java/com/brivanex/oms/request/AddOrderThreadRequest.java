/*
 * Holds the inputs for adding an order thread: an order ID, process, task and view mnemonics, an
 * optional process position and a list of node updates, all kept in the BaseRequest parameter map.
 * The rollback flag is kept in a plain field instead, so it does not appear in getParameters or
 * toString.
 */
package com.brivanex.oms.request;

import java.util.List;

public class AddOrderThreadRequest extends BaseRequest {

    public AddOrderThreadRequest(int clientType, String userID) {
        super(RequestNameKeys.ADD_ORDER_THREAD_REQUEST, userID, clientType);
    }

    /**
     * Defaults to true and, not being transient, is serialized with the request even though it
     * lives outside the parameter map.
     */
    private boolean isRollback = true;

    public void setOrderID(long id) {
        setParameter("ORDER_ID", new Long(id));
    }

    public long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }

    public void setProcessPositionMnemonic(String mnemonic) {
        setParameter("PROCESS_POSITION", mnemonic);
    }

    public String getProcessPositionMnemonic() throws BadParameterException {
        return getParameterAsString("PROCESS_POSITION");
    }

    /**
     * True only when a non-null mnemonic was stored, so callers can test before calling the
     * getter, which throws.
     */
    public boolean hasProcessPositionMnemonic() {
        return hasParameter("PROCESS_POSITION");
    }

    public void setProcessMnemonic(String mnemonic) {
        setParameter("PROCESS_MNEMONIC", mnemonic);
    }

    public String getProcessMnemonic() throws BadParameterException {
        return getParameterAsString("PROCESS_MNEMONIC");
    }

    public void setTaskMnemonic(String mnemonic) {
        setParameter("TASK_MNEMONIC", mnemonic);
    }

    public String getTaskMnemonic() throws BadParameterException {
        return getParameterAsString("TASK_MNEMONIC");
    }

    public void setViewMnemonic(String mnemonic) {
        setParameter("ORDER_VIEW_MNEMONIC", mnemonic);
    }

    public String getViewMnemonic() throws BadParameterException {
        return getParameterAsString("ORDER_VIEW_MNEMONIC");
    }

    public void setNodeUpdateList(List updateList) {
        setParameter("NODE_UPDATE_COLLECTION", updateList);
    }

    /**
     * The stored value must be a List at runtime, otherwise BadParameterException is thrown.
     */
    public List getNodeUpdateList() throws BadParameterException {
        return getParameterAsList("NODE_UPDATE_COLLECTION");
    }

    public void setisRollback(boolean isRollback) {
        this.isRollback = isRollback;
    }

    public boolean getisRollback() {
        return isRollback;
    }
}

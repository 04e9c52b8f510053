/*
 * Order list row whose flex header values are loaded on first access. getElements sends a
 * retrieval request while the values flag is false, and the package-private accessor and setter
 * let the loading code fill elements and mark the row without starting another load. The row keeps
 * its table and user for that request.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.request.RetrieveRowdataRequest;

import java.util.List;

import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.userinfo.UserInfo;

/**
 * Row for a order list database query, values are retrieved in a lazy fashion.
 */
public class LazyOrderListRow extends OrderListRow {
  private static final long serialVersionUID = -9196554793835177283L;

  private final OMSTable table;
  private final UserInfo user;
  /* True if server already retrieved order flex header values. */
  private boolean valuesRetrieved = false; 

  public LazyOrderListRow(long cartridgeId, long orderId, long histId, TaskExecutionMode.Type taskExecutionMode, long coordSetId, long orderTypeId,
      long orderSourceId, int remCount, UserState state, OMSTable table, UserInfo user) {
    super(cartridgeId, orderId, histId, taskExecutionMode, coordSetId, orderTypeId, orderSourceId, remCount, state);
    this.table = table;
    this.user = user;
  }

  /**
   * The loading proxy uses this method to read and replace placeholder elements; calling
   * getElements there would start a nested retrieval.
   */
  List<RowElement> getElementsNoLazyCheck() {
    return super.getElements();
  }

  @Override
  public List<RowElement> getElements() {
    // A failed request is rethrown unchecked with its cause, so callers of getElements never have
    // to handle a checked exception.
    if (!isValuesRetrieved()) { // retrieve the flex header values from the server
      RetrieveRowdataRequest req = new RetrieveRowdataRequest(user.getName(), 1, getTable(), this);
      try {
        RequestProcessorSupport.processRequest(req, this.user);
      } catch (Exception e) {
        throw new RuntimeException("Request to retrieve additional row data failed", e);
      }
    }

    return super.getElements();
  }

  /**
   * Set to true by the proxy once a row's values are stored.
   */
  void setValuesRetrieved(boolean valuesRetrieved) {
    this.valuesRetrieved = valuesRetrieved;
  }

  public boolean isValuesRetrieved() {
    return valuesRetrieved;
  }

  public OMSTable getTable() {
    return table;
  }
}

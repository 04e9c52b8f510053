/*
 * Worklist request that adds two filters, one on order ID and one on reference, each a
 * WorklistFilter stored as a parameter. The constructors pass straight to WorklistRequest with
 * either a client type or a list of flex headers.
 */
package com.brivanex.oms.request;

import java.util.List;

import oracle.communications.ordermanagement.workgroup.WorklistFilter;

public class FilterWorklistRequest extends WorklistRequest {

  public FilterWorklistRequest(String userName, int clientType) {
    super(userName, clientType);
  }

  public FilterWorklistRequest(String userName, List flexHeaders) {
    super(userName, flexHeaders);
  }

  public void setOrderIDFilter(WorklistFilter wf) {
    setParameter("ORDER_ID_FILTER", wf);
  }

  public WorklistFilter getOrderIDFilter() throws BadParameterException {
    // The stored value is cast to WorklistFilter on read; the reference filter getter works the
    // same way.
    return (WorklistFilter) getParameter("ORDER_ID_FILTER");
  }

  public void setReferenceFilter(WorklistFilter wf) {
    setParameter("REFERENCE_FILTER", wf);
  }

  public WorklistFilter getReferenceFilter() throws BadParameterException {
    return (WorklistFilter) getParameter("REFERENCE_FILTER");
  }

}

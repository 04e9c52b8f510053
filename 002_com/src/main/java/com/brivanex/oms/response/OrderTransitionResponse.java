/*
 * Abstract base for order transition responses. The order id and history id are stored as Long
 * entries in BaseResponse's parameter map under ORDER_ID and ORDER_HIST_ID. They are read back
 * through getParameterAsLong. Each subclass supplies its own response name to the constructor.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

/*
* Base class for order transition responses, such as ReceiveOrderResponse.
*/

public abstract class OrderTransitionResponse extends BaseResponse
{
  public OrderTransitionResponse(final String responseName)
  {
      super(responseName);
  }

  public void setOrderID(long id)
  {
      // The id is boxed so it can be stored in the parameter map.
      setParameter("ORDER_ID", new Long(id));
  }
  public Long getOrderID() throws BadParameterException
  {
      return getParameterAsLong("ORDER_ID");
  }

  public void setOrderHistID(long id)
  {
      setParameter("ORDER_HIST_ID", new Long(id));
  }

  public Long getOrderHistID() throws BadParameterException
  {
      return getParameterAsLong("ORDER_HIST_ID");
  }
}

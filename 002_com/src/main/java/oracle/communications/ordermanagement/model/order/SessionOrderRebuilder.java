/*
 * Rebuilds an order on request, possibly failing with remote, order management or bad-parameter
 * exceptions.
 */
package oracle.communications.ordermanagement.model.order;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.request.BadParameterException;

import java.rmi.RemoteException;

public interface SessionOrderRebuilder
{
    public Order rebuildOrder() throws RemoteException, OMSException, BadParameterException;
}

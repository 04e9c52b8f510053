/*
 * A serializable order view held in a session, exposing the underlying order, its validity and a
 * session-based web ID.
 */
package oracle.communications.ordermanagement.model.order;

import com.brivanex.oms.model.order.Order;

import java.io.Serializable;

public interface SessionOrder extends Order, Serializable
{
    public boolean isOrderValid();

    public Order getOrder();

    public long getSessionBaseWebId();

}

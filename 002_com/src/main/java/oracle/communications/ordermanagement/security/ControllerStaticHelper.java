/*
 * Builds GetOrderRequest objects for the XML client, fetching an order either by view ID or by
 * order history ID, and applies the same privilege bypass for the internal user in both cases.
 */
package oracle.communications.ordermanagement.security;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.GetOrderRequest;
import oracle.communications.ordermanagement.request.Request;

public class ControllerStaticHelper {

    /**
     * With assertions enabled, calling this constructor, even from a subclass, throws
     * AssertionError.
     */
    protected ControllerStaticHelper() {
        // instances of this class are disallowed
        assert false;
    }

    /** Creates a GetOrderRequest for fetching an order by view. */
    public static GetOrderRequest createGetOrderRequest(String pUserID, long pOrderID, long pViewID, boolean pAutoAccept) throws OMSException {
        GetOrderRequest req = new GetOrderRequest(Request.XML_CLIENT, pUserID);
        req.setOrderID(pOrderID);
        req.setViewID(pViewID);
        req.setAccept(pAutoAccept);
        // A case-insensitive match on "oms-internal" sets the bypass; a null pUserID throws
        // NullPointerException here.
        if (pUserID.equalsIgnoreCase("oms-internal"))
            req.setByPassPriviledge();
        return req;
    }

    /** Creates a GetOrderRequest for fetching an order. */
    public static GetOrderRequest createGetOrderRequest(String pUserID, long pOrderID, long pOrderHistID, boolean pAutoAccept, boolean pActiveThreadOnly,
            boolean setOrderChangeID, long orderChangeID) throws OMSException {
        GetOrderRequest req = new GetOrderRequest(Request.XML_CLIENT, pUserID);
        req.setOrderID(pOrderID);
        req.setOrderHistID(pOrderHistID);
        req.setActiveThreadOnly(pActiveThreadOnly);
        // Auto-accept is kept only for active-thread requests, so pAutoAccept true with
        // pActiveThreadOnly false sends false.
        req.setAccept(pActiveThreadOnly ? pAutoAccept : false);
        if (setOrderChangeID) {
            // The order change ID is sent only when setOrderChangeID is true; otherwise
            // orderChangeID is ignored.
            req.setOrderChangeId(orderChangeID);
        }
        if (pUserID.equalsIgnoreCase("oms-internal"))
            req.setByPassPriviledge();
        return req;
    }

}

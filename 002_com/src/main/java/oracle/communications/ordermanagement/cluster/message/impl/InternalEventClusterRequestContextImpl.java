/*
 * Clusterable request context built around one JMS message and a primary order id, optionally
 * carrying an internal event request either as an object or as an XML document. The primary id
 * plus any additional ids form the list of orders whose ownership the request needs. Callers see
 * that list read-only, while subclasses can append to it through addOrderIdRequiringOwnership. The
 * request objects are fetched by name through getObject and are transient, so they are not kept
 * when the context is serialized.
 */
package oracle.communications.ordermanagement.cluster.message.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.Message;

import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.request.InternalEventRequest;

import org.w3c.dom.Document;

public class InternalEventClusterRequestContextImpl implements ClusterRequestContext {

    private static final long serialVersionUID = 17057080511833763L;

    /**
     * The primary order id is always first; duplicates are not filtered, so passing the same id
     * twice lists it twice.
     */
    private final List<Long> orderIdsRequireOwnership;
    private final long orderId;
    private final Message rawMessage;

    public static final String INTERNAL_EVENT_REQUEST = "internalEventRequest";
    public static final String INTERNAL_EVENT_REQUEST_XML = "internalEventRequestXML";

    /**
     * Transient, so after deserialization both are null and getObject returns null for their keys.
     */
    private transient InternalEventRequest internalEventRequest = null;
    private transient Document internalEventRequestXML = null;

    protected InternalEventClusterRequestContextImpl(final long orderId,
                                                     final Message rawMessage, final long... additionalOrderIds) {
        // Sized to hold every id up front: for example, orderId 10 with additional ids 11 and 12
        // gives capacity 3 and the list [10, 11, 12].
        int arraySize = 1 + (additionalOrderIds == null ? 0 : additionalOrderIds.length);
        orderIdsRequireOwnership = new ArrayList<Long>(arraySize);
        orderIdsRequireOwnership.add(new Long(orderId));
        this.orderId = orderId;
        this.rawMessage = rawMessage;

        if (additionalOrderIds != null) {
            for (final long additionalOrderId : additionalOrderIds) {
                orderIdsRequireOwnership.add(new Long(additionalOrderId));
            }
        }
    }

    public InternalEventClusterRequestContextImpl(final long orderId, final Message rawMessage, final InternalEventRequest internalEventRequest) {
        this(orderId, rawMessage);
        this.internalEventRequest = internalEventRequest;
    }

    public InternalEventClusterRequestContextImpl(final long orderId, final Message rawMessage, final Document internalEventRequestXML) {
        this(orderId, rawMessage);
        this.internalEventRequestXML = internalEventRequestXML;
    }

    @Override
    public long getOrderId() {
        return orderId;
    }

    @Override
    public Object getObject(final String osmObjectName) {
        Object ret = null;
        if (osmObjectName.equals(INTERNAL_EVENT_REQUEST)) {
            ret = this.internalEventRequest;
        } else if (osmObjectName.equals(INTERNAL_EVENT_REQUEST_XML)) {
            ret = this.internalEventRequestXML;
        }
        return ret;
    }

    @Override
    public Message getMessage() {
        return rawMessage;
    }

    @Override
    public boolean isClusterable() {
        return true;
    }

    @Override
    public List<Long> getOrdersRequireOwnership() {
        // A live read-only view: later calls to addOrderIdRequiringOwnership show through it, and
        // writes through it throw UnsupportedOperationException.
        return Collections.unmodifiableList(orderIdsRequireOwnership);
    }

    protected void addOrderIdRequiringOwnership(final long orderId) {
        orderIdsRequireOwnership.add(Long.valueOf(orderId));
    }

    @Override
    public String getUnitOfOrderNameAsConfigured() {
        // Internal events have no configured unit of order
        return null;
    }
}

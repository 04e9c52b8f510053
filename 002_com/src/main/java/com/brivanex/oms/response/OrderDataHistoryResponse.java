/*
 * Holds the result of an order data history query as named parameters on the inherited response:
 * the order ID, an optional history ID and view, the view mnemonic, the cartridge and a raw list
 * of history entries. Callers fill it through the setters, and toActivityLogs reads the order ID
 * and the list back. It then walks each OrderDataHistoryNode tree recursively and flattens every
 * recorded change into an OrderDataHistoryLog. Entries of any other type in the list are ignored.
 * A BadParameterException while reading either parameter yields an empty set after a warning.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.response.activitylog.ActivityLog;
import oracle.communications.ordermanagement.response.activitylog.OrderDataHistoryLog;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Order Data History Response.
 */
public class OrderDataHistoryResponse extends BaseResponse 
implements ActivityLog<OrderDataHistoryLog> {

	private static final Log LOG = LogFactory.getLog(OrderDataHistoryResponse.class);
	
    public OrderDataHistoryResponse() {
        super("ORDER_DATA_HISTORY_RESPONSE");
    }
    
    public void setOrderID(long id) {
        // Stored boxed as a Long under ORDER_ID, the key getOrderID reads back.
        setParameter("ORDER_ID", new Long(id));
    }
    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }
    
    /**
     * @param id
     */
    public void setOrderHistID(long id) {
        setParameter("ORDER_HIST_ID", new Long(id));
    }
    public Long getOrderHistID() throws BadParameterException {
        return getParameterAsLong("ORDER_HIST_ID");
    }
    public boolean hasOrderHistID(){
    	// Lets callers check for an unset history ID before calling getOrderHistID, which declares
    	// BadParameterException.
    	return hasParameter("ORDER_HIST_ID");
    }
    
    
   /** Setter.
    * @param id
    */
   public void setViewID(long id) {
       // The long is autoboxed to Long here, which stores the same type as the explicit boxing in
       // setOrderID.
       setParameter("ORDER_VIEW_ID", id);
   }
   public Long getViewID() throws BadParameterException {
       return getParameterAsLong("ORDER_VIEW_ID");
   }
   public boolean hasViewID(){
   	return hasParameter("ORDER_VIEW_ID");
   }
    
    
    /**
     * @param orderHistoryList
     */
    public void setOrderHistoryList(List orderHistoryList) {
        // The list is raw; toActivityLogs converts only those elements that are
        // OrderDataHistoryNode instances.
        setParameter("ORDER_HISTORY_LIST", orderHistoryList);
    }

    public List getOrderHistoryList() throws BadParameterException { 
        return getParameterAsList("ORDER_HISTORY_LIST");
    }

    public void setViewMnemonic(String mnemonic) {
        setParameter("ORDER_VIEW_MNEMONIC",mnemonic);     
    }
    public String getViewMnemonic() throws BadParameterException { 
        return getParameterAsString("ORDER_VIEW_MNEMONIC");
    }
    
    public CartridgeDef getCartridge() throws BadParameterException { 
        return getParameterAsCartridge("CARTRIDGE");
    }
    
    public void setCartridge(CartridgeDef cartridge) {
         setParameter("CARTRIDGE", cartridge);
    }

	@Override
	public Set<OrderDataHistoryLog> toActivityLogs() {
		final Set<OrderDataHistoryLog> orderDataHistoryLogs = new HashSet<>();
		try {
			// Both reads happen before anything is added, so a BadParameterException from either
			// one leaves the result empty.
			final long orderId = getOrderID();
			final List orderHistoryList = getOrderHistoryList();
			for (final Object o : orderHistoryList) {
				// Elements of any other type are skipped without a warning.
				if (o instanceof OrderDataHistoryNode) {
					final Set<OrderDataHistoryLog> logs = toActivityLogs(orderId, (OrderDataHistoryNode)o);
					orderDataHistoryLogs.addAll(logs);
				}
			}
		} catch (final BadParameterException ex) {
			LOG.warn(String.format("Unable to retrieve orderId/orderHistoryList from OrderDataHistoryResponse... [%s]",
					ex.getMessage()));
		}
		return orderDataHistoryLogs;
	}
	
	/**
	 * Converts the change history of a node, and of its children, into activity logs.
	 * 
	 * @param orderId
	 * @param orderDataHistory
	 * @return
	 */
	private Set<OrderDataHistoryLog> toActivityLogs(final long orderId, final OrderDataHistoryNode orderDataHistory) {
        // A node with a null or empty change history yields an empty set and its children are not
        // visited, so changes below such a node are not reported.
        List<OrderDataHistoryChange> historyChanges = orderDataHistory.getChangeHistory();
        if (CollectionUtils.isEmpty(historyChanges)) {
            return Collections.emptySet();
        }
        Set<OrderDataHistoryLog> orderDataHistoryLogs = new HashSet<OrderDataHistoryLog>();
        for (OrderDataHistoryChange historyChange : historyChanges) {
            // Every log shares this node's field path; the time, value, action, user, task ID and
            // component node index come from the individual change.
            OrderDataHistoryLog orderDataHistoryLog =
                new OrderDataHistoryLog(orderId, historyChange.getChangeTime(), orderDataHistory.getFieldPath(), historyChange.getValue(),
                    historyChange.getAction(), historyChange.getUser(), historyChange.getTaskId(),
                    historyChange.getComponentNodeIndex());
            orderDataHistoryLogs.add(orderDataHistoryLog);
            // The child walk sits inside the change loop, so a node with two changes converts its
            // whole subtree twice; the HashSet keeps repeated logs once only when they compare
            // equal.
            List<OrderDataHistoryNode> children = orderDataHistory.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                for (OrderDataHistoryNode child : children) {
                    orderDataHistoryLogs.addAll(toActivityLogs(orderId, child));
                }
            }
        }
        return orderDataHistoryLogs;
    }
 
}

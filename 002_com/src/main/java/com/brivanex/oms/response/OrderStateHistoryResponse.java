/*
 * Carries an order's state transition history as named parameters on the inherited response and
 * turns it into OrderStateHistoryLog entries. toActivityLogs keeps only completed transitions,
 * sorts them by start date and walks them in order. It pairs each transition's state with the
 * state of the one before it, so the logs describe moves from one state to the next. A
 * BadParameterException while reading the order ID or the transition list is logged as a warning
 * and yields an empty set.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.BadParameterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.response.activitylog.ActivityLog;
import oracle.communications.ordermanagement.response.activitylog.OrderStateHistoryLog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderStateHistoryResponse extends BaseResponse 
implements ActivityLog<OrderStateHistoryLog> {

	private static final long serialVersionUID = 4564101984533705441L;

	private static final Log LOG = LogFactory.getLog(OrderStateHistoryResponse.class);
	
    public OrderStateHistoryResponse() {
        super("ORDER_STATE_HISTORY_RESPONSE");
    }
    
    public void setOrderID(long id) {
        setParameter("ORDER_ID", new Long(id));
    }
    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }
      
    /** Set a stateTransactionList property value.  It must be a List of OrderStateTransaction. */
    public void setStateTransactionList( List stateTransactionList ) {
        setParameter("STATE_TRANSACTION_LIST", stateTransactionList);
    }
    
    /** Get the stateTransactionList property value */
    @SuppressWarnings("unchecked")
    public List<OrderStateTransaction> getStateTransactionList() throws BadParameterException { 
        // Reads the list through the overload that also takes the element class
        // OrderStateTransaction.
        return getParameterAsList("STATE_TRANSACTION_LIST", OrderStateTransaction.class);
    }
    
    public CartridgeDef getCartridge() throws BadParameterException { 
        return getParameterAsCartridge("CARTRIDGE");
    }

    public void setCartridge(CartridgeDef cartridge) {
       setParameter("CARTRIDGE", cartridge);
    }	

	@Override
	public Set<OrderStateHistoryLog> toActivityLogs() {
		
		// Sort OrderStateTransactions by transition start date first
		final List<OrderStateTransaction> sortedOrderStateTransactionList = new ArrayList<>();
		
		try {
			final long orderId = getOrderID();
			final List<OrderStateTransaction> orderStateTransactionList = getStateTransactionList();
			for (final OrderStateTransaction orderStateTransaction : orderStateTransactionList) {
				// Only transitions that have completed are included
				if (orderStateTransaction.getTransitionCompletedDate() != null) {
					// The previous state is later taken from this filtered list, so an incomplete
					// transition never becomes the previous state of another.
					sortedOrderStateTransactionList.add(orderStateTransaction);
				}
			}
			
			// A null transition start date would cause an NPE here
			final Comparator <OrderStateTransaction>transitionStartDateComparator = new Comparator<OrderStateTransaction>() {
				@Override
				public int compare(final OrderStateTransaction stateChange1, final OrderStateTransaction stateChange2) {
					return( stateChange1.getTransitionStartDate().compareTo( stateChange2.getTransitionStartDate()));
				}
			};
			// Collections.sort is stable, so transitions with equal start dates keep their
			// original list order.
			Collections.sort( sortedOrderStateTransactionList, transitionStartDateComparator );
			
			final Set<OrderStateHistoryLog> orderStateHistoryLogs = new HashSet<>();
			// Null for the earliest completed transition, so its log has no previous state.
			OrderStateTransaction previousOrderStateTransaction = null;
			for (final OrderStateTransaction orderStateTransaction : sortedOrderStateTransactionList) {
				OrderState.Type previousOrderState = null;
				if (previousOrderStateTransaction != null) {
					// Example: transitions A (start 1, completed), B (start 2, not completed) and
					// C (start 3, completed) sort to A, C and produce logs null to A and A to C,
					// with B skipped.
					previousOrderState = OrderState.Type.valueAsType(previousOrderStateTransaction.getOrderState());
				}
				// Both ends of the pair are converted from their stored order state with
				// OrderState.Type.valueAsType.
				final OrderState.Type orderState = OrderState.Type.valueAsType(orderStateTransaction.getOrderState());
				final OrderStateHistoryLog orderStateHistoryLog =
						new OrderStateHistoryLog(orderId, previousOrderState, orderState, orderStateTransaction.getTransitionStartDate(),
							orderStateTransaction.getTransitionCompletedDate(), orderStateTransaction.getActualDuration(),
							orderStateTransaction.getUser(), orderStateTransaction.getReason());
				orderStateHistoryLogs.add(orderStateHistoryLog);
				// Updated after the log is added, so the next iteration sees this transition as
				// its predecessor.
				previousOrderStateTransaction = orderStateTransaction;
			}
			// Returned from inside the try; the empty set below is reached only through the catch.
			return orderStateHistoryLogs;
		} catch (final BadParameterException ex) {
			LOG.warn(String.format("Unable to retrieve orderId/taskTransitionList from OrderProcessingHistoryResponse... [%s]",
					ex.getMessage()));
		}
		return Collections.emptySet();
	}
}

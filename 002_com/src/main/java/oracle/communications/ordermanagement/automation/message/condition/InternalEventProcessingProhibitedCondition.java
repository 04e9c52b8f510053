/*
 * Decides whether the order's transaction policy forbids a task with the given execution mode for
 * the given user. It loads the cached order, asks the transaction helper to check the transaction,
 * and turns a not-allowed exception into a true result. Any other failure while loading or
 * checking propagates out of evaluate and leaves any earlier result unchanged.
 */
package oracle.communications.ordermanagement.automation.message.condition;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;

import java.sql.SQLException;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

/**
 * Condition implementation for evaluating whether processing of an internally-triggered task should not be allowed on the order.
 * 
 */
public class InternalEventProcessingProhibitedCondition extends AbstractCondition {

    private final long orderId;
    private final String user;
    private final TaskExecutionMode.Type taskExecutionMode;

    public InternalEventProcessingProhibitedCondition(final long orderId, final String user, final TaskExecutionMode.Type taskExecutionMode) {
        super("InternalEventProcessingProhibitedCondition");
        this.orderId = orderId;
        this.user = user;
        this.taskExecutionMode = taskExecutionMode;
    }

    @Override
    protected void evaluateCondition()
        throws Exception {
        setResult(isAcceptTaskProhibitedByPolicy());
    }

    private boolean isAcceptTaskProhibitedByPolicy()
        throws OMSException, SQLException {
        boolean isProhibited = true;
        final MetaData metaData = MetaDataManager.getMetaData();
        // The order is read through the order cache using this thread's XML data format factory,
        // and the user name is resolved to user info from the same metadata.
        final CachedOrder order = OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
                                                                  orderId);
        try {
            // The check reports refusal only by throwing OrderTransactionNotAllowedException, so
            // returning normally means the task is allowed and the result becomes false.
            OrderTransactionHelper.checkTransactionAllowed(order, this.taskExecutionMode,
                                                           metaData.getUserInfoManager().getUserInfo(this.user), true, false);
            isProhibited = false;
        } catch (final OrderTransactionNotAllowedException transEx) {
            isProhibited = true;
        }
        return isProhibited;
    }

}

/*
 * Filters an order list response down to the orders the user may see. After the list request fills
 * an OrderListResponse table, invokeCallback turns each row into an OrderSummaryInfo with a nested
 * TaskSummaryInfo and a map of flexible header values. It wraps the user ID and the user's
 * workgroups in a UserSummaryInfo and asks the OrderViewAccessProvider which order IDs to filter.
 * It then removes those rows from the response's table in place. This invokeCallback replaces the
 * single-order check inherited from OrderAccessHandler and does not call it.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FlexibleHeader;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.OrderListRow;
import com.brivanex.oms.model.lists.RowElement;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderListResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.Callback;
import com.brivanex.oms.security.OrderSummaryInfo;
import com.brivanex.oms.security.OrderViewAccessNotAllowedException;
import com.brivanex.oms.security.OrderViewAccessProvider;
import com.brivanex.oms.security.TaskSummaryInfo;
import com.brivanex.oms.security.UserSummaryInfo;
import com.brivanex.oms.security.WorkgroupInfo;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for handlers that return order summary info
 */
public abstract class OrderSummaryAccessHandler extends OrderAccessHandler {

    /**
     * Every date column is formatted to text and then parsed back with this pattern. A value in
     * any other shape raises ParseException, which ends the whole check.
     */
    static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss z";
    Log log = LogFactory.getLog(OrderSummaryAccessHandler.class);

    /**
     * Protected default constructor
     */
    protected OrderSummaryAccessHandler() {
    }

    /**
     * When the provider returns null or an empty collection, every row stays. A denial is logged
     * as a warning and rethrown with the provider's own message. Any other failure, such as a cast
     * or date-parse error, becomes "Order summary access check failed".
     */
    @Override
    protected void invokeCallback(Request request, Response response, String callbackName,
            Callback callback) throws OMSException, BadParameterException {
        try {
            Collection<String> filteredOrderIDs = callbackOrderViewSummary(request, response,
                    (OrderViewAccessProvider) callback);
            if (filteredOrderIDs != null && filteredOrderIDs.size() > 0) {
                for (String filteredOrder : filteredOrderIDs) {
                    OrderListResponse listResponse = (OrderListResponse) response;
                    OMSTable table = listResponse.getTable();
                    // Each ID the provider returned is handed to removeRow on the response's own
                    // table. The caller therefore receives the trimmed table.
                    table.removeRow(filteredOrder);
                }
            }
        } catch (OrderViewAccessNotAllowedException e) {
            log.warn(e.getLocalizedMessage(), e);
            throw new OMSException(e.getLocalizedMessage(), e);
        } catch (Exception ex) {
            log.error(ex.getLocalizedMessage(), ex);
            throw new OMSException("Order summary access check failed", ex);
        }
    }

    /**
     * Builds the provider's input from the response table and the requesting user. Workgroups come
     * from MetaDataManager.getMetaData() directly, not from the handler's getMetaData(). The
     * returned collection holds the order IDs whose rows are to be dropped.
     */
    protected Collection<String> callbackOrderViewSummary(Request request, Response response,
            OrderViewAccessProvider callback) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("callback called for a request:" + request.getRequestName() + ", callback:"
                    + callback.getClass().getName());
        }
        OrderViewAccessProvider orderViewAccessProvider = (OrderViewAccessProvider) callback;
        final OrderListResponse res = (OrderListResponse) response;
        OMSTable table = res.getTable();
        // The summaries keep the table's row order.
        Collection<OrderSummaryInfo> orders = extractOrderSummariesInfo(table);
        Set<Workgroup> wkgs = MetaDataManager.getMetaData().getWorkgroupManager()
                .getWorkgroupSet(request.getUserID());
        Collection<WorkgroupInfo> coll = new ArrayList<WorkgroupInfo>();
        // Each workgroup is reduced to its mnemonic and description for the provider.
        for (Workgroup workgroup : wkgs) {
            WorkgroupInfo w = new WorkgroupInfo(workgroup.getMnemonic(), workgroup.getDescription());
            coll.add(w);
        }
        UserSummaryInfo userSummaryInfo = new UserSummaryInfo(request.getUserID(), coll);
        Collection<String> filteredOrders = orderViewAccessProvider.checkOrderSummaryAccess(
                userSummaryInfo, orders);
        return filteredOrders;
    }

    private Collection<OrderSummaryInfo> extractOrderSummariesInfo(OMSTable table)
            throws OMSException, ParseException {
        // One summary is built per row. Each summary is added to the list before it is filled and
        // is then filled through the same reference.
        Collection<OrderSummaryInfo> orders = new ArrayList<OrderSummaryInfo>(table.getRows().size());
        final Iterator iterRow = table.getRows().iterator();
        while (iterRow.hasNext()) {
            final OrderSummaryInfo orderSummaryInfo = new OrderSummaryInfo();
            final TaskSummaryInfo taskSummaryInfo = new TaskSummaryInfo();
            final Map<String, String> flexHeaderFields = new HashMap<String, String>();
            orders.add(orderSummaryInfo);
            OrderListRow row = (OrderListRow) iterRow.next();
            List rowElements = row.getElements();
            // A new format factory is created for each row.
            XMLDataFormatFactory formatFactory = new XMLDataFormatFactory();
            // The row's order-history ID is stored on the task info as a decimal string.
            taskSummaryInfo.setOrderHistId(String.valueOf(row.getOrderHistoryID()));
            final Iterator iter = rowElements.iterator();
            while (iter.hasNext()) {
                RowElement rowElement = (RowElement) iter.next();
                Header header = rowElement.getHeader();
                // The value is first formatted as text by the formatter for its data type. Dates
                // are parsed back from that text below.
                DataFormat format = formatFactory.createDataFormat(header.getDataType().getType());
                String value = format.format((DataValue) rowElement.getValue());
                // Fixed headers are handled by their fixed-type code, and codes with no case are
                // skipped. Headers that are neither fixed nor flexible are ignored.
                if (header instanceof FixedHeader) {
                    // fixed header type codes
                    switch (((FixedHeader) header).getFixedType()) {
                    // Code 0 holds the order ID as formatted text.
                    case 0:
                        orderSummaryInfo.setOrderId(value);
                        break;
                    // For code 4 and the other date codes, an empty value leaves the date unset
                    // rather than failing. Text that does not fit DATETIME_FORMAT throws
                    // ParseException.
                    case 4:
                        Date orderCreationDate = null;
                        if (!StringUtil.isEmpty(value)) {
                            orderCreationDate = I18NResources.getDateFormat(
                                    DATETIME_FORMAT, true).parse(value);
                            orderSummaryInfo.setOrderCreationDate(orderCreationDate);
                        }
                        break;
                    // Code 20 feeds the order completion date.
                    case 20:
                        if (!StringUtil.isEmpty(value)) {
                            Date orderCompletionDate = I18NResources.getDateFormat(DATETIME_FORMAT,
                                    true).parse(value);
                            orderSummaryInfo.setOrderCompletedDate(orderCompletionDate);
                        }
                        break;
                    // Codes 6 through 10 fill order-level text fields directly: status, reference,
                    // priority, source and type.
                    case 6:
                        orderSummaryInfo.setProcessStatus(value);
                        break;
                    case 7:
                        orderSummaryInfo.setReference(value);
                        break;
                    case 8:
                        orderSummaryInfo.setPriority(value);
                        break;
                    case 9:
                        orderSummaryInfo.setOrderSource(value);
                        break;
                    case 10:
                        orderSummaryInfo.setOrderType(value);
                        break;
                    // Codes 11, 12, 13, 3 and 25 go to the task info rather than the order
                    // summary.
                    case 11:
                        taskSummaryInfo.setTaskState(value);
                        break;
                    case 12:
                        if (!StringUtil.isEmpty(value)) {
                            Date taskStartDate = I18NResources.getDateFormat(DATETIME_FORMAT, true)
                                    .parse(value);
                            taskSummaryInfo.setTaskStartDate(taskStartDate);
                        }
                        break;
                    case 13:
                        taskSummaryInfo.setTaskMnemonic(value);
                        break;
                    // Code 2 feeds the expected order completion date, and code 3 below feeds the
                    // expected task completion date.
                    case 2:
                        if (!StringUtil.isEmpty(value)) {
                            Date orderExpectedCompletionDate = I18NResources.getDateFormat(
                                    DATETIME_FORMAT, true).parse(value);
                            orderSummaryInfo.setExpectedOrderCompletionDate(orderExpectedCompletionDate);
                        }
                        break;
                    case 3:
                        if (!StringUtil.isEmpty(value)) {
                            Date expextedTaskCompletionDate = I18NResources.getDateFormat(DATETIME_FORMAT,
                                    true).parse(value);
                            taskSummaryInfo.setExpectedTaskCompletionDate(expextedTaskCompletionDate);
                        }
                        break;
                    // Codes 21 to 24 carry cartridge name, cartridge version, order state and
                    // target order state.
                    case 21:
                        orderSummaryInfo.setCartridgeName(value);
                        break;
                    case 22:
                        orderSummaryInfo.setCartridgeVersion(value);
                        break;
                    case 25:
                        taskSummaryInfo.setExecutionMode(value);
                        break;
                    case 23:
                        orderSummaryInfo.setOrderState(value);
                        break;
                    case 24:
                        orderSummaryInfo.setTargetOrderState(value);
                        break;
                    // Code 26 feeds the grace-period expiry, parsed like the other dates.
                    case 26:
                        if (!StringUtil.isEmpty(value)) {
                            Date gracePeriodExpiry = I18NResources.getDateFormat(DATETIME_FORMAT, true)
                                    .parse(value);
                            orderSummaryInfo.setExpectedGracePeriodCompletionDate(gracePeriodExpiry);
                        }
                        break;
                    default:
                        break;
                    }
                } else if (!StringUtil.isEmpty(value) && header instanceof FlexibleHeader) {
                    flexHeaderFields.put(header.getMnemonicPath().toString(), value);
                }

            }
            // The flexible headers and task info are attached only after every element of the row
            // has been read.
            orderSummaryInfo.setFlexibleHeaders(flexHeaderFields);
            orderSummaryInfo.setTaskInfo(taskSummaryInfo);
        }
        return orders;
    }

}

/*
 * Filters an order list response through a pluggable access provider. invokeCallback passes the
 * response to callbackOrderViewSummary. That method turns every table row into an OrderSummaryInfo
 * with nested task info and flexible header values, wraps the user's workgroups in a
 * UserSummaryInfo, and asks the provider which order IDs to hide. invokeCallback then removes
 * those rows from the table. Separately, a static cache keyed by user ID and concrete handler
 * class lets subclasses register the proxy of a running query and cancel it when the same user
 * issues another request.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.OrderListRow;
import com.brivanex.oms.model.lists.RowElement;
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
import com.tangosol.net.CacheFactory;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class OrderSummaryAccessHandler extends OrderAccessHandler {
	/**
	 * Every date header value is parsed back into a Date with this pattern, so the string produced
	 * by the header's DataFormat must match it. If it does not, ParseException escapes and
	 * invokeCallback rethrows it as OMSException.
	 */
	static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss z";
	private static final Log log = LogFactory.getLog(OrderSummaryAccessHandler.class);

	/**
	 * Being static, it is shared by all subclasses and instances; getStatementKey limits it to one
	 * entry per user per concrete class. Values are SoftReferences, so a stored proxy may already
	 * be cleared by the garbage collector when read back.
	 */
	private static final Map<MultiKey, SoftReference<AbstractProxy>> REQUEST_STATEMENT_CACHE =
        CacheFactory.getCache("osm-local-simple-no-expiry-" + OrderSummaryAccessHandler.class.getName()
			 + "-statementCache");

	protected OrderSummaryAccessHandler() {
	}

	/* (non-Javadoc)
	 * @see com.brivanex.oms.handler.OrderAccessHandler#invokeCallback(com.brivanex.oms.request.Request, com.brivanex.oms.response.Response, java.lang.String, com.brivanex.oms.security.Callback)
	 */
	protected void invokeCallback(Request request, Response response, String callbackName, Callback callback ) throws OMSException, BadParameterException {
		// Every failure is logged at warn and rethrown as OMSException with the same localized
		// message. This covers a refusal from the provider, a ParseException from row extraction
		// and a ClassCastException from a non-list response; both catch branches act the same way.
		try {
			Collection<String> filteredOrderIDs = callbackOrderViewSummary(request, response, (OrderViewAccessProvider) callback);
			// A null or empty result from the provider leaves the table unchanged.
			if ((filteredOrderIDs  != null) && (filteredOrderIDs.size() > 0)) {
				for (String filteredOrder: filteredOrderIDs) {
					OrderListResponse listResponse = (OrderListResponse) response;
					OMSTable table = listResponse.getTable();
					// Rows are removed by the order ID string the provider returned, one call per
					// ID.
					table.removeRow(filteredOrder);
				}
			}
		} catch (OrderViewAccessNotAllowedException e) {
			log.warn(e.getLocalizedMessage(), e);
			throw new OMSException(e.getLocalizedMessage(), e);
		} catch (Throwable ex) {
			log.warn(ex.getLocalizedMessage(), ex);
			throw new OMSException(ex.getLocalizedMessage(), ex);
		}

	}

	/**
	 * Returns the provider's result: the order IDs that invokeCallback will strip from the table.
	 * The response must be an OrderListResponse, or the cast fails.
	 */
	protected Collection<String> callbackOrderViewSummary(Request request, Response response, OrderViewAccessProvider callback) throws Exception {
		if (log.isDebugEnabled()) {log.debug("callback called for a request:"+request.getRequestName() + ", callback:" + callback.getClass().getName());}
		OrderViewAccessProvider orderViewAccessProvider = callback;
		OrderListResponse res = (OrderListResponse) response;
		OMSTable table = res.getTable();
		Collection<OrderSummaryInfo> orders = extractOrderSummariesInfo(table);

		// get workgroup set
		Set<Workgroup> wkgs = MetaDataManager.getMetaData().getWorkgroupManager().getWorkgroupSet(request.getUserID());
		// Each of the requesting user's workgroups becomes a WorkgroupInfo of mnemonic and
		// description. A user with no workgroups yields an empty collection rather than null.
		Collection<WorkgroupInfo> coll = new ArrayList<WorkgroupInfo>();
		for (Workgroup workgroup : wkgs) {
			WorkgroupInfo w = new WorkgroupInfo(workgroup.getMnemonic(), workgroup.getDescription());
			coll.add(w);
		}
		UserSummaryInfo userSummaryInfo = new UserSummaryInfo(request.getUserID(), coll);

		return orderViewAccessProvider.checkOrderSummaryAccess(userSummaryInfo, orders);
	}

	/**
	 * Produces one OrderSummaryInfo per row, in row order. Each element's value is rendered to a
	 * string by a DataFormat chosen from its header's data type. Fixed headers are routed by type
	 * code into order or task fields, and flexible headers go into a map. Other headers are
	 * ignored.
	 */
	private Collection<OrderSummaryInfo> extractOrderSummariesInfo(OMSTable table) throws OMSException, ParseException{
		Collection<OrderSummaryInfo> orders = new ArrayList<OrderSummaryInfo>(table.getRows().size());
		Iterator iterRow = table.getRows().iterator();
		while (iterRow.hasNext()) {
			OrderSummaryInfo orderSummaryInfo = new OrderSummaryInfo();
			TaskSummaryInfo taskSummaryInfo = new TaskSummaryInfo();
			Map<String, String> flexHeaderFields = new HashMap<String, String>();
            // The object is added before it is filled; the later setters mutate this same
            // instance, so the list holds the completed summary.
            orders.add(orderSummaryInfo);
			OrderListRow row = (OrderListRow) iterRow.next();
			List rowElements = row.getElements();
			XMLDataFormatFactory formatFactory = new XMLDataFormatFactory();
			Date orderExpectedCompletionDate;
			Date orderCreationDate;
			Date orderCompletionDate;
	        Date expextedTaskCompletionDate;
	        Date taskStartDate;
	        Date gracePeriodExpiry;

			// order ID, ordersource, ordertype, orderstate, orderpriority
			taskSummaryInfo.setOrderHistId(String.valueOf(row.getOrderHistoryID()));
			Iterator iter = rowElements.iterator();
			while (iter.hasNext()) {
				RowElement rowElement = (RowElement) iter.next();
				Header header = rowElement.getHeader();
                DataFormat format = formatFactory.createDataFormat(header.getDataType().getType());
				String value = format.format((DataValue) rowElement.getValue());
				// Fixed non-date fields receive the value even when it is empty. Flexible headers
				// with an empty value are dropped entirely.
				if (header instanceof FixedHeader) {
					// cases are the fixed header type codes
					int t = ((FixedHeader)header).getFixedType();
					switch (t) {
					case FixedHeaderDataType.ORDER_ID: orderSummaryInfo.setOrderId(value); break;
					case FixedHeaderDataType.REFERENCE: orderSummaryInfo.setReference(value); break;
					case FixedHeaderDataType.ORDER_SOURCE: orderSummaryInfo.setOrderSource(value); break;
					case FixedHeaderDataType.ORDER_TYPE: orderSummaryInfo.setOrderType(value); break;
					case FixedHeaderDataType.ORDER_STATE: orderSummaryInfo.setOrderState(value); break;
					case FixedHeaderDataType.PRIORITY: orderSummaryInfo.setPriority(value); break;
					case FixedHeaderDataType.PROCESS_STATUS: orderSummaryInfo.setProcessStatus(value); break;
			        case FixedHeaderDataType.ORDER_CREATION_DATE: 
						// Date cases skip empty values and leave the field unset. A non-empty
						// value that fails to parse aborts extraction of the whole table, not just
						// this row.
						orderCreationDate = null;
						if (!StringUtil.isEmpty(value)) {
							orderCreationDate = I18NResources.getDateFormat(DATETIME_FORMAT, true).parse(value);
							orderSummaryInfo.setOrderCreationDate(orderCreationDate);
						}
						break;
			        case FixedHeaderDataType.ORDER_EXPECTED_COMPLETION_DATE: 
						if (!StringUtil.isEmpty(value)) {
							orderExpectedCompletionDate = I18NResources.getDateFormat(DATETIME_FORMAT, true).parse(value);
							orderSummaryInfo.setExpectedOrderCompletionDate(orderExpectedCompletionDate);
						} 
			        	break;
			        case FixedHeaderDataType.ORDER_COMPLETION_DATE: 
						if (!StringUtil.isEmpty(value)) {
							orderCompletionDate = I18NResources.getDateFormat(DATETIME_FORMAT, true).parse(value);
							orderSummaryInfo.setOrderCompletedDate(orderCompletionDate);
						}
			        	break;
			        case FixedHeaderDataType.NAMESPACE_DESCRIPTION: orderSummaryInfo.setCartridgeName(value); break;
			        case FixedHeaderDataType.VERSION: orderSummaryInfo.setCartridgeVersion(value); break;
			        case FixedHeaderDataType.TARGET_ORDER_STATE: orderSummaryInfo.setTargetOrderState(value); break;
			        case FixedHeaderDataType.TASK_DESCRIPTION: taskSummaryInfo.setTaskMnemonic(value); break;
			        case FixedHeaderDataType.TASK_EXPECTED_COMPLETION_DATE:
						if (!StringUtil.isEmpty(value)) {
			        		expextedTaskCompletionDate = I18NResources.getDateFormat(DATETIME_FORMAT, true).parse(value);
			        		taskSummaryInfo.setExpectedTaskCompletionDate(expextedTaskCompletionDate);
						}
			        	break; 
			        case FixedHeaderDataType.TASK_EXECUTION_MODE: taskSummaryInfo.setExecutionMode(value);
			        	break;
			        case FixedHeaderDataType.TASK_STATE: taskSummaryInfo.setTaskState(value);
			        	break;
			        case FixedHeaderDataType.TASK_STARTED_DATE:
						if (!StringUtil.isEmpty(value)) {
			        		taskStartDate = I18NResources.getDateFormat(DATETIME_FORMAT, true).parse(value);
			        		taskSummaryInfo.setTaskStartDate(taskStartDate);
						}
			        	break;
			        case FixedHeaderDataType.GRACE_PERIOD_EXPIRY:
						if (!StringUtil.isEmpty(value)) {
				        	gracePeriodExpiry = I18NResources.getDateFormat(DATETIME_FORMAT, true).parse(value);
				        	orderSummaryInfo.setExpectedGracePeriodCompletionDate(gracePeriodExpiry);
						}
			        	break;
				    // Fixed types with no case here, such as unknown codes, are silently ignored.
				    default:
					}
				} else if (!StringUtil.isEmpty(value) && header instanceof FlexibleHeader) {
					// Keyed by the header's mnemonic path; if two flexible headers share a path,
					// the later element overwrites the earlier one.
					flexHeaderFields.put(header.getMnemonicPath().toString(), value);
				}
			}
			orderSummaryInfo.setFlexibleHeaders(flexHeaderFields);
			// Every order gets a task summary, even when no task headers were present; its order
			// history ID is always set from the row.
			orderSummaryInfo.setTaskInfo(taskSummaryInfo);
		}
		return orders;
	}

	/**
	 * Pairs the user ID with the runtime class name. Two different subclasses therefore keep
	 * separate entries for one user, while two instances of the same subclass share one entry.
	 */
	protected MultiKey getStatementKey(String userID) {
		return new MultiKey(userID, this.getClass().getName());
	}
	
	/**
	 * Does nothing when no entry exists or the soft reference has been cleared. Otherwise it
	 * cancels the stored proxy's statement but leaves the entry in place; removing it is left to
	 * removeStatementCacheEntry.
	 */
	protected void cancelPreviousRequest(String userID) throws SQLException {
        // get softReference - if not exist return
		SoftReference<AbstractProxy> proxyRef = REQUEST_STATEMENT_CACHE.get(getStatementKey(userID));
		if ( proxyRef != null ) {
			AbstractProxy cancelProxy = proxyRef.get();
			if (cancelProxy != null ) { cancelProxy.cancelStatement();}
		}
	}

	/**
	 * Replaces any earlier entry for this user and class, so only the latest registered proxy can
	 * be cancelled.
	 */
	protected void addStatementCacheEntry(String userID, AbstractProxy proxy) {
		REQUEST_STATEMENT_CACHE.put(getStatementKey(userID), new SoftReference<AbstractProxy>(proxy));
	}

	protected void removeStatementCacheEntry(String userID) {
		REQUEST_STATEMENT_CACHE.remove(getStatementKey(userID));
	}
	
}

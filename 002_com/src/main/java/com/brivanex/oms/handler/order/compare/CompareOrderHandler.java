/*
 * Serves a compare-order request by loading two orders and reporting how their data differs.
 * process reads the source and target order IDs from the request, loads each order from the cache,
 * and looks up the root template node for the target order's type and source. It then walks both
 * order documents with an XMLOrderComparisonVisitor and returns a response holding both orders and
 * that visitor. The request fields must be filled before the orders are loaded. Parameter errors
 * become ParameterException, and SQL errors while loading become OMSException naming the order ID.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CompareOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.CompareOrderResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompareOrderHandler extends AbstractHandlerEJB {

	private static final Log log = LogFactory.getLog(CompareOrderHandler.class);

	/**
	 * Per-request state: getCompareOrderRequestParameters overwrites these fields on each call,
	 * before getCachedOrder reads the IDs.
	 */
	private CompareOrderRequest compareOrderReq;

	private CompareOrderResponse compareOrderRes;

	private long sourceOrderID;

	private long targetOrderID;

	private String userName;

	UpdateOrderHandlerEJB updateHandler = null;

	private static final int[] ORDER_NOT_FOUND_ERRORCODES = {20012, 20011};

	@Override
	public Response process(Request request) throws OMSException, ProxyException {
		return compareOrder(request);
	}

	private Response compareOrder(Request request) throws OMSException, ProxyException {
		try {
			getCompareOrderRequestParameters(request);
			CachedOrder sourceOrder = getCachedOrder(sourceOrderID);
			CachedOrder targetOrder = getCachedOrder(targetOrderID);

			// The template is chosen from the target order alone, so the source document is walked
			// against the target's template.
			OrderTypeNSource orderTypeNSource = targetOrder.getOrderTypeNSource();

			OrderTemplates ot = MetaDataManager.getMetaData().getOrderTemplates();
			OrderTemplateNode rootOrderTemplateNode = ot.findMasterOrderTemplateNode(orderTypeNSource.getOrderType(), orderTypeNSource.getOrderSource(), 0L, "T");

			// The visitor collects differences while the helper walks both documents; the same
			// object is then stored in the response as the result.
			XMLOrderComparisonVisitor dataDifferences = new XMLOrderComparisonVisitor();
			OrderComparisonHelper.compareOrders(rootOrderTemplateNode, sourceOrder.getOrderDocument(), targetOrder.getOrderDocument(), dataDifferences);

			compareOrderRes = new CompareOrderResponse();

			compareOrderRes.setSourceOrder(sourceOrder);
			compareOrderRes.setTargetOrder(targetOrder);
			compareOrderRes.setDataDifferences(dataDifferences);

			return compareOrderRes;
		} catch (BadParameterException bpe) {
			log.error(bpe.getMessage(), bpe);
			throw new ParameterException(bpe.getMessage());
		}
	}

	private void getCompareOrderRequestParameters(Request request) throws BadParameterException {
		// The cast throws ClassCastException if the handler is given any other request type.
		compareOrderReq = (CompareOrderRequest) request;
		sourceOrderID = compareOrderReq.getSourceOrderID();
		targetOrderID = compareOrderReq.getTargetOrderID();

		userName = request.getUserID();
		log.info("CompareOrderRequest username = " + userName);
	}

	private CachedOrder getCachedOrder(long orderID) throws OMSException {
		try {
			return OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
		} catch (SQLException x) {
			log.error(x.getMessage(), x);
			// The order ID is added to the message so that a failed load shows which of the two
			// orders failed.
			throw new OMSException("Error loading order [" + orderID + "]", x);
		}
	}

}

/*
 * Builds the point-of-no-return view of an order as one XML document. getOrderforPONR compares the
 * order's template-driven data twice against the previous revision, once from the cached order and
 * once from the current revision. It then wraps a response header, the order's data root and both
 * differences in a GetOrder.Response element. getOrderDocForPonr parses that text into a DOM and,
 * with debug logging on, also writes it to a file. Both methods are static and keep no state
 * between calls.
 */
package com.brivanex.oms.handler.util;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.XMLOrderComparisonVisitor;
import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.CreationTask;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.GetOrderResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OrderForPonrHelper {

	private final static Log LOG = LogFactory.getLog(OrderForPonrHelper.class);

	/**
	 * A parse failure surfaces as an OMSException wrapping the SAXException. The debug dump is
	 * best effort: a failed write is only logged, and the parsed document is still returned.
	 */
	public static   org.w3c.dom.Document getOrderDocForPonr(final MetaData metadata,
			final CachedOrder cachedOrder, Document previousRevision,
			Document currentRevision, long orderHistID, String userName, long orderID) throws OMSException {

		StringBuilder ponrOrder = getOrderforPONR(metadata,cachedOrder,previousRevision,currentRevision, orderHistID,userName);
		org.w3c.dom.Document ponrDocument=null;
		
		try {
			ponrDocument=XMLHelper.parseText(ponrOrder, true, false, false);
			if (LOG.isDebugEnabled()) {
				// The file name comes from orderID, so order 42 gives PONR_42.xml, resolved
				// against the process working directory; a later call for the same order
				// overwrites the earlier dump.
				final File poNRDoc = new File("PONR_" + orderID + ".xml");
				try (FileWriter writer = new FileWriter(poNRDoc)) {
					writer.write(XMLHelper.prettyPrintXML(ponrDocument));
					LOG.debug("PONR document is available at: " + poNRDoc.getAbsolutePath());
				} catch (IOException e) {
					LOG.error(e);
				}
			}

			return ponrDocument;
		} catch (SAXException e) {
			throw new OMSException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns the unparsed text so callers can parse it themselves. orderHistID is only copied
	 * into the response header, and userName is only passed on when the current order is loaded.
	 */
	public static StringBuilder getOrderforPONR(final MetaData metadata,
			final CachedOrder cachedOrder, Document previousRevision,
			Document currentRevision, long orderHistID, String userName) throws OMSException {

		StringBuilder builder = new StringBuilder();
		final OrderTypeNSource orderTypeNSource = cachedOrder.getOrderTypeNSource();

		final OrderTemplates ot = metadata.getOrderTemplates();
		// The root template node for this order type and source, looked up with 0L as the version
		// argument, drives both comparisons below.
		final OrderTemplateNode rootOrderTemplateNode = ot.findMasterOrderTemplateNode(orderTypeNSource.getOrderType(),
				orderTypeNSource.getOrderSource(), 0L, MasterOrderTemplateNode.Type.ROOT.getTypeCode());

		List<ViewTemplate> creationViews = ((CreationTask) orderTypeNSource.getCreationTask())
				.getViews(orderTypeNSource);
		// More than one creation view counts as ambiguous and is rejected, as is an empty list,
		// so get(0) below always has exactly one view to read.
		if (creationViews.size() != 1) {
			throw new ParameterException("Creation view not specified for task '" + orderTypeNSource.getCreationTask()
					+ "' " + "for order definition '" + orderTypeNSource + "'");
		}

		final ViewTemplate creationView = creationViews.get(0);
		// The order view template is built for the single creation view and given to both
		// comparison visitors.
		final OrderViewTemplate orderViewTemplate = metadata.getOrderViewTemplate(creationView,
				orderTypeNSource.getOrderType(), orderTypeNSource.getOrderSource());

		final XMLOrderComparisonVisitor dataDifferences = new XMLOrderComparisonVisitor(orderViewTemplate);
		// First difference set: the cached order document against the previous revision, captured
		// as XML text before the second visitor runs.
		OrderComparisonHelper.compareOrders(rootOrderTemplateNode, cachedOrder.getOrderDocument(), previousRevision,
				dataDifferences);
		final String diff = dataDifferences.getOrderDataXML().toString();
		//To Obtain revision differences:
		final XMLOrderComparisonVisitor revDataDifferences = new XMLOrderComparisonVisitor(orderViewTemplate);
		// A fresh visitor is used so the revision differences do not mix with the ones already
		// collected.
		OrderComparisonHelper.compareOrders(rootOrderTemplateNode, currentRevision, previousRevision,
				revDataDifferences);
		final String revDiff = revDataDifferences.getOrderDataXML().toString();

		// The order is loaded without order data, and only its state is read from it for the
		// header; the other header fields come from the cached order.
		final Order tmpOrder = OrderViewAndData.getCurrentOrder(OrderCacheManager.NO_ORDER_DATA_FORMAT, metadata, cachedOrder.getOrderId(),userName);
		final GetOrderResponse res=new GetOrderResponse();
		res.setOrderID(cachedOrder.getOrderId());
		res.setOrderHistID(orderHistID);
		res.setOrderSource(orderTypeNSource.getOrderSource());
		res.setOrderType(orderTypeNSource.getOrderType());
		res.setState(tmpOrder.getState());
		res.setCurrentOrderState(cachedOrder.getOrderState());
		res.setTargetOrderState(cachedOrder.getOrderTargetState());
		res.setReference(cachedOrder.getReference());
		res.setPriority(cachedOrder.getPriority());
		res.setCartridge(metadata.getCartridge(cachedOrder.getCartridgeId()));
		builder.append("<GetOrder.Response>");
		// A BadParameterException here is logged and not rethrown, so the revision section and
		// closing tag are still appended after whatever part of the header and data was written.
		try {
		XMLProcessorUtil.appendOrderProcessingResponseAsXMLElement(builder, res);
		final Element copDataRoot = XMLProcessorUtil.getOrderDataRootNode(cachedOrder.getOrderDocument()); 
		builder.append( XMLHelper.asXML(copDataRoot));
		}catch(BadParameterException ex) {
			LOG.error(ex);
		}

		// Appends both revisions with their difference sets, diff from the cached order and
		// revDiff from the current revision, inside the same wrapper element.
		XMLProcessorUtil.appendXMLElement(builder, previousRevision, diff, currentRevision, revDiff);
		builder.append("</GetOrder.Response>");
		return builder;

	}

}

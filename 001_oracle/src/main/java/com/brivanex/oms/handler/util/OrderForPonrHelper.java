/*
 * Builds the XML document used at a point of no return. It combines the order's header fields, its
 * current order data and two difference sets into one GetOrder.Response element. getOrderforPONR
 * runs two comparisons through XMLOrderComparisonVisitor instances, both built from the order's
 * single creation view template. The first compares the cached order document with
 * previousRevision, and the second compares currentRevision with previousRevision.
 * getOrderDocForPonr takes the resulting text and parses it into a DOM Document. When debug
 * logging is on, it also writes a pretty-printed copy to disk, and it turns parse failures into
 * OMSException.
 */
package com.brivanex.oms.handler.util;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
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

    private static final Log LOG = LogFactory.getLog(OrderForPonrHelper.class);

    /**
     * The response text is built first and then parsed. orderID is used only to name the debug
     * file, so it does not change the returned document.
     */
    public static Document getOrderDocForPonr(final MetaData metadata, final CachedOrder cachedOrder, final Document previousRevision, final Document currentRevision, final long orderHistID, final String userName, final long orderID) throws OMSException {
        final StringBuilder ponrOrder = getOrderforPONR(metadata, cachedOrder, previousRevision, currentRevision, orderHistID, userName);
        Document ponrDocument = null;
        try{
            ponrDocument = XMLHelper.parseText(ponrOrder, true, false, false);
            if (LOG.isDebugEnabled()) {
                // The path is relative, so it resolves against the JVM working directory. For
                // example, orderID 42 gives PONR_42.xml, and a later call for the same id
                // overwrites that file.
                final File file = new File("PONR_" + orderID + ".xml");
                try {
                    final FileWriter output = new FileWriter(file);
                    output.write(XMLHelper.prettyPrintXML(ponrDocument));
                    LOG.debug("PONR document is available at: " + file.getAbsolutePath());
                    output.close();
                } catch (IOException e) {
                    // A failure while writing the debug copy is only logged, so the parsed
                    // document is still returned.
                    LOG.error(e);;
                }
            }
            return ponrDocument;
        } catch (SAXException e) {
            // Only XML parse errors reach this point, and the original exception is kept as the
            // cause.
            throw new OMSException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns unparsed XML text so callers can append to it or parse it. The order data root is
     * taken from the cached order document, while the revisions and both differences are appended
     * after it.
     */
    public static StringBuilder getOrderforPONR(final MetaData metadata, final CachedOrder cachedOrder,
            final Document previousRevision, final Document currentRevision, final long orderHistID, final String userName)
            throws OMSException {

        StringBuilder builder = new StringBuilder();        
        OrderTypeNSource orderTypeNSource = cachedOrder.getOrderTypeNSource();
        
        OrderTemplates ot = metadata.getOrderTemplates();

        // The root master template node is the starting point for both comparisons below.
        OrderTemplateNode rootOrderTemplateNode = ot.findMasterOrderTemplateNode(orderTypeNSource.getOrderType(), orderTypeNSource.getOrderSource(), 0l, MasterOrderTemplateNode.Type.ROOT.getTypeCode());
        
        List<ViewTemplate> creationViews = ((CreationTask)orderTypeNSource.getCreationTask()).getViews(orderTypeNSource);
        // More than one creation view is rejected, because a single view template must drive both
        // comparisons.
        if (creationViews.size() > 1) {
            throw new ParameterException("Creation view not specified for task '" + orderTypeNSource.getCreationTask() + "' for order definition '" + orderTypeNSource + "'");
        }
        ViewTemplate creationView = creationViews.get(0);

        OrderViewTemplate orderViewTemplate = metadata.getOrderViewTemplate(creationView, orderTypeNSource.getOrderType(), orderTypeNSource.getOrderSource());
        XMLOrderComparisonVisitor dataDifferences = new XMLOrderComparisonVisitor(orderViewTemplate);

        OrderComparisonHelper.compareOrders(rootOrderTemplateNode, cachedOrder.getOrderDocument(), previousRevision, dataDifferences);

        String diff = dataDifferences.getOrderDataXML().toString();

        // A second visitor keeps the revision differences apart from those already collected in
        // dataDifferences.
        XMLOrderComparisonVisitor revDataDifferences = new XMLOrderComparisonVisitor(orderViewTemplate);

        // Uses the same root node and view template as the first comparison, so the two difference
        // sets line up.
        OrderComparisonHelper.compareOrders(rootOrderTemplateNode, currentRevision, previousRevision, revDataDifferences);

        String revDiff = revDataDifferences.getOrderDataXML().toString();

        // The order is reloaded only to read its state. The current and target states and the
        // other header fields come from cachedOrder.
        Order tmpOrder = OrderViewAndData.getCurrentOrder(0, metadata, cachedOrder.getOrderId(), userName);
        GetOrderResponse res = new GetOrderResponse();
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
        // Output order is the opening tag, the response header element, the order data root, both
        // revisions with their differences, and then the closing tag.
        builder.append("<GetOrder.Response>");
        try {
            XMLProcessorUtil.appendOrderProcessingResponseAsXMLElement(builder, res);
            Element copDataRoot = XMLProcessorUtil.getOrderDataRootNode(cachedOrder.getOrderDocument());
            builder.append(XMLHelper.asXML(copDataRoot));
        } catch (BadParameterException ex) {
            LOG.error(ex);
        }
        XMLProcessorUtil.appendXMLElement(builder,previousRevision, diff, currentRevision, revDiff);
        builder.append("</GetOrder.Response>");
        
        return builder;
    }

}

/*
 * Streams an order tree as SAX events inside an UpdateOrder.Response element, reusing the
 * traversal, attribute handling and naming of its parent visitor. Only parse differs. The wrapper,
 * update header elements and remarks are emitted whenever an order is present, with no separate
 * flag. No xmlns:xsi declaration and no compensated task elements are written.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.order.cache.jboss.JBossOrderCacheManager;
import com.brivanex.oms.handler.viewremark.ViewRemarkHelper;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.order.dom.OrderElement;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAXUpdateOrderVisitor extends SAXOrderVisitor {

    public SAXUpdateOrderVisitor(DataFormatFactory formatFactory, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes) {
        // With no order, parse emits only the traversed tree, without the response wrapper or
        // remarks.
        super(formatFactory, filteredNodes, pivotNodes);
    }

    public SAXUpdateOrderVisitor(DataFormatFactory formatFactory, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes, String userName, Order order) {
        // The parent's GetOrder flag is passed as false; it has no effect because parse is
        // overridden here and does not read it.
        super(formatFactory, filteredNodes, pivotNodes, false, userName, order);
    }

    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        ContentHandler contentHandler = getContentHandler();
        Order order = getOrder();
        if (contentHandler != null) {
            contentHandler.startDocument();
            contentHandler.startPrefixMapping("", "urn:com:metasolv:oms:xmlapi:1");

            try {
                // The wrapper and update header elements are written whenever an order was
                // supplied.
                if (order != null) {
                    contentHandler.startElement("urn:com:metasolv:oms:xmlapi:1", "UpdateOrder.Response",
                            "UpdateOrder.Response", getNodeAttributes());
                    OrderElement.sendUpdateOrderHeaderElements(getOrder(), contentHandler);
                }

                // As in the parent, the root recorded on the first visit is written as _root, here
                // inside the wrapper.
                JBossOrderCacheManager.visitNode(getRootVisitorGroupNode(), getRootViewNode(), this);

                if (order != null) {
                    if (getOrder().getRemarkCount() > 0) {
                        Collection<Remark> remarks = new ArrayList<Remark>();
                        // Remarks are loaded for the stored user name and order id only when the
                        // order has any; the helper's resources are closed in finally.
                        ViewRemarkHelper viewRemarkHelper = new ViewRemarkHelper(MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(getUserName()), MetaDataManager.getMetaData(), order.getOrderId());
                        try {
                            viewRemarkHelper.processGetRemarks(remarks, MetaDataManager.getMetaData());
                            OrderElement.sendRemarkElements(getContentHandler(), remarks);
                        } catch (ProxyException px) {
                            throw px;
                        } catch (SQLException sqlx) {
                            throw sqlx;
                        } finally {
                            try {
                                viewRemarkHelper.closeResources();
                            } catch (ProxyException e) {
                                // failures while releasing resources are ignored
                            }
                        }
                    }
                    contentHandler.endElement("urn:com:metasolv:oms:xmlapi:1", "UpdateOrder.Response", "UpdateOrder.Response");
                }
            } catch (Exception e) {
                // Failures, including the rethrown ProxyException and SQLException, become a
                // SAXException with the original message and cause, and the closing document
                // events are then skipped.
                throw new SAXException(e.getMessage(), e);
            }
            contentHandler.endPrefixMapping("");
            contentHandler.endDocument();
        }
    }
}

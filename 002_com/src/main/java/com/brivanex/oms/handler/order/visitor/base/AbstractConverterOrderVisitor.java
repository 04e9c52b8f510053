/*
 * Base for visitors that turn order node values into XML text and hold the node filters and
 * pivot-node map for the walk. The formatters pick a formatter by the view node's type code: two
 * codes are routed through the format factory's OMS date shift and then a date-time or date
 * formatter, one code goes through a numeric formatter that also sees the view node, and every
 * other code is formatted and escaped as text. Any failure while formatting is logged and rethrown
 * as ViewVisitAbortedException carrying the mnemonic path and value.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDataFormat;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDateFormat;
import com.brivanex.oms.model.datadictionary.XMLDateTimeFormat;
import com.brivanex.oms.model.datadictionary.XMLNumericFormat;
import com.brivanex.oms.view.visitor.ViewVisitAbortedException;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractConverterOrderVisitor implements OrderVisitor {

    private static final Log LOG = LogFactory.getLog(AbstractConverterOrderVisitor.class);

    /**
     * Scratch buffer shared by the String-returning date formatters, which clear it before each
     * use; an instance therefore holds per-call state, and the returned String is a copy taken
     * from it.
     */
    private final StringBuilder formatBuff = new StringBuilder();

    private DataFormatFactory formatFactory;

    /**
     * Lookup for isInstanceLocked; may be the same map object as filteredNodes, as chosen in the
     * constructor.
     */
    private final Map<Long, Collection<Long>> pivotNodes;

    private final Map<Long, Collection<Long>> filteredNodes;

    public AbstractConverterOrderVisitor(final DataFormatFactory formatFactory, final Map<Long, Collection<Long>> filteredNodes,
            final Map<Long, Collection<Long>> pivotNodes) {
        setFormatFactory(formatFactory);
        // An empty filter with a non-empty pivot map makes the pivot map serve as the filter too:
        // filteredNodes null and pivotNodes {7=[1,2]} leave both fields on that one map. Otherwise
        // both are stored as given, nulls included.
        if (MapUtils.isEmpty(filteredNodes) && MapUtils.isNotEmpty(pivotNodes)) {
            this.filteredNodes = pivotNodes;
            this.pivotNodes = pivotNodes;
        } else {
            this.filteredNodes = filteredNodes;
            this.pivotNodes = pivotNodes;
        }
    }

    /**
     * Only a pivot collection status of exactly 1 reports the instance as locked; every other
     * status returns false.
     */
    protected boolean isInstanceLocked(Long nodeId, Long nodeIndex) {
        int nodePivotCollectionStatus = OrderViewAndData.getNodePivotCollectionStatus(getPivotNodes(), nodeId, nodeIndex);
        if (nodePivotCollectionStatus == 1) {
            return true;
        }

        return false;
    }

    private void setFormatFactory(DataFormatFactory formatFactory) {
        this.formatFactory = formatFactory;
    }

    public DataFormatFactory getFormatFactory() {
        return formatFactory;
    }

    protected Map<Long, Collection<Long>> getPivotNodes() {
        return pivotNodes;
    }

    protected String formatTextNode(XMLDataFormat formatter, Object value) {
        return formatter.formatAndEscape(value);
    }

    protected void formatTextNode(XMLDataFormat formatter, Object value, Appendable orderDataXML) {
        formatter.formatAndEscape(value, orderDataXML);
    }

    protected String formatDateTimeNode(Date value) {
        formatBuff.setLength(0);
        formatDateTimeNode(value, formatBuff);

        return formatBuff.toString();
    }

    protected void formatDateTimeNode(Date value, Appendable orderDataXML) {
        // The formatter is fetched from the factory on every call and cast, so the factory has to
        // return an XMLDateTimeFormat for this code.
        XMLDateTimeFormat formatter = (XMLDateTimeFormat) XMLDataFormatFactory.getDataFormat(11);
        formatter.formatDate(value, orderDataXML);
    }

    protected String formatDateNode(Date value) {
        formatBuff.setLength(0);
        formatDateNode(value, formatBuff);

        return formatBuff.toString();
    }

    protected void formatDateNode(Date value, Appendable orderDataXML) {
        XMLDateFormat formatter = (XMLDateFormat) XMLDataFormatFactory.getDataFormat(3);
        formatter.formatDate(value, orderDataXML);
    }

    /**
     * Streaming twin of formatValueNode(ViewNode, Object) that writes into appendTo instead of
     * building a String. For the two date codes the value's toString() is shifted by the format
     * factory, which then has to be a DataBaseFormatFactory. Only the numeric branch maps a null
     * node or null value to an empty string.
     */
    protected void formatValueNode(ViewNode viewNode, VisitorValueNode valueNode, Appendable appendTo) {
        try {
            XMLDataFormat formatter = XMLDataFormatFactory.getDataFormat(viewNode.getType());
            if (viewNode.isType(11)) {
                DataBaseFormatFactory dbformatFactory = (DataBaseFormatFactory) getFormatFactory();
                formatDateTimeNode(dbformatFactory.shiftOMSDateTime((valueNode.getValue()).toString()), appendTo);
            } else if (viewNode.isType(3)) {
                DataBaseFormatFactory dbformatFactory = (DataBaseFormatFactory) getFormatFactory();
                formatDateNode(dbformatFactory.shiftOMSDateTime((valueNode.getValue()).toString()), appendTo);
            } else if (viewNode.isType(6)) {
                if (valueNode == null || valueNode.getValue() == null) {
                    ((XMLNumericFormat) formatter).formatAndEscape("", viewNode, appendTo);
                } else {
                    ((XMLNumericFormat) formatter).formatAndEscape(valueNode.getValue().toString(), viewNode, appendTo);
                }
            } else {
                formatTextNode(formatter, valueNode.getValue(), appendTo);
            }

        } catch (Throwable x) {
            // Everything thrown above, cast failures included, is logged once here and wrapped, so
            // callers see only ViewVisitAbortedException.
            String message = "Error serializing order data to xml. path[" + viewNode.getMnemonicPath().toString() + "]" + " value[" + valueNode.getValue() + "]";
            LOG.error(message, x);
            throw new ViewVisitAbortedException(message, x);
        }
    }

    protected String formatValueNode(ViewNode viewNode, VisitorValueNode valueNode) {

        return formatValueNode(viewNode, valueNode == null ? null : valueNode.getValue());
    }

    /**
     * Same type routing as the Appendable overload but returns the text; the date branches reuse
     * formatBuff through formatDateTimeNode and formatDateNode.
     */
    public String formatValueNode(ViewNode viewNode, Object valueNode) {
        try {
            XMLDataFormat formatter = XMLDataFormatFactory.getDataFormat(viewNode.getType());
            String valueXML;
            if (viewNode.isType(11)) {
                DataBaseFormatFactory dbformatFactory = (DataBaseFormatFactory) getFormatFactory();
                valueXML = formatDateTimeNode(dbformatFactory.shiftOMSDateTime(valueNode.toString()));
            } else if (viewNode.isType(3)) {
                DataBaseFormatFactory dbformatFactory = (DataBaseFormatFactory) getFormatFactory();
                valueXML = formatDateNode(dbformatFactory.shiftOMSDateTime(valueNode.toString()));
            } else if (viewNode.isType(6)) {
                // ObjectUtils.toString turns a null value into an empty string before numeric
                // formatting.
                valueXML = ((XMLNumericFormat) formatter).formatAndEscape(ObjectUtils.toString(valueNode, ""), viewNode);
            } else {
                valueXML = formatTextNode(formatter, valueNode);
            }
            return valueXML;
        } catch (Throwable x) {
            String message = "Error serializing order data to xml. path[" + viewNode.getMnemonicPath().toString() + "]" + " value[" + valueNode + "]";
            LOG.error(message, x);
            throw new ViewVisitAbortedException(message, x);
        }
    }

    /**
     * Returns null by default, as does the index filter below.
     */
    @Override
    public Set<String> getCurrentLevelMnemonicFilters() {

        return null;
    }

    @Override
    public Set<Long> getCurrentLevelIndexFilters() {

        return null;
    }

    /**
     * By default children are requested in index order.
     */
    @Override
    public boolean visitNodesInIndexOrder() {

        return true;
    }

    /**
     * Returns the map chosen in the constructor, which may be the pivot map.
     */
    @Override
    public Map<Long, Collection<Long>> getFilteredNodes() {
        return filteredNodes;
    }
}

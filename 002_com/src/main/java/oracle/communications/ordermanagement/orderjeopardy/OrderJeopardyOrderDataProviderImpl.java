/*
 * Reads single values from an order and converts them to durations (Long) or dates. The path
 * methods fetch one node by mnemonic field path. The expression methods load the cached order's
 * XML document and evaluate an XQuery string against it. Every public method catches any
 * exception, logs it and returns null, so callers must read null as missing or unparsable.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.util.FieldPath;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;

import java.sql.SQLException;
import java.util.Date;

import oracle.communications.ordermanagement.handler.AbstractOrderProviderImpl;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.rule.impl.BaseXMLRuleContext;
import oracle.communications.ordermanagement.util.DateUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Implement {@link OrderJeopardyOrderDataProvider} which is used to read the individual data values of an order.
 *
 */
public class OrderJeopardyOrderDataProviderImpl extends AbstractOrderProviderImpl implements OrderJeopardyOrderDataProvider {

	private static final Log LOG = LogFactory.getLog(OrderJeopardyOrderDataProviderImpl.class);

	@Override
	public Long getOrderDataDuration(long orderId, String mnemonicPath) {
		// Declared outside the try so the catch can log the raw value.
		String valueString = null;
		try {
			// A null node value becomes the text "null", which parseLong rejects, so a missing
			// node also ends in the catch and returns null.
			valueString = String.valueOf(getNodeValue(orderId, mnemonicPath));

			// Only a plain integer string parses: "3600" gives 3600, while "3600.0" or " 3600"
			// throws and yields null.
			return Long.parseLong(valueString);
		} catch(Exception e){
			LOG.error("Failed to get order data duration for orderId: " + orderId + "; path=" + mnemonicPath + "; value=" + valueString);
			return null;
		}
	}

	@Override
	public Date getOrderDataDateTime(long orderId, String mnemonicPath) {
		String valueString = null;
		try {
			valueString = String.valueOf(getNodeValue(orderId, mnemonicPath));
			// A string that does not match DateUtil's shared format throws ParseException, which
			// is caught below.
			return DateUtil.getSimpleDateFormat().parse(valueString);
		} catch(Exception e){
			LOG.error("Failed to get order data datetime for orderId: " + orderId + "; path=" + mnemonicPath + "; value=" + valueString);
			return null;
		}
	}

	/**
	 * Wraps OMS and SQL failures in an OMSException naming the order and path. The public callers
	 * then catch it and return null.
	 */
	private Object getNodeValue(long orderId, String mnemonicPath) throws OMSException{
		try {
			final FieldPath path = new FieldPath(mnemonicPath);
			return OrderViewAndData.getNodeValue(MetaDataManager.getMetaData(), orderId, path);
		} catch (OMSException|SQLException e) {
			throw new OMSException("Failed to retrieve node value for order: " + orderId + " by " + mnemonicPath, e);
		}
	}

	@Override
	public Long getOrderDataExpressionDuration(long orderId, String xqueryExpression) {
		try {
			final Node root = getOrderDocument(orderId);

			// The result comes back as a string, so numeric and date results are parsed
			// afterwards.
			final String valueString = XQueryHelper.evaluateString(xqueryExpression,  new BaseXMLRuleContext(), root, null, null);

			// Covers both null and "": it returns null without an error log, unlike a parse
			// failure.
			if(StringUtils.isEmpty(valueString)){
				return null;
			}

			return Long.parseLong(valueString);
		} catch(Exception e){
			LOG.error("Failed to retrieve duration for order: " + orderId + " due to " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Loads the order through the order cache, using the factory from
	 * getThreadLocalXMLDataFormatFactory, and returns its DOM document as the XQuery root. SQL
	 * errors become OMSException.
	 */
	private Node getOrderDocument(long orderID) throws OMSException {
		CachedOrder xmlOrder;
		try {
			xmlOrder = OrderViewAndData.getCachedOrder(
					MetaDataManager.getMetaData(),
					XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderID);
			return xmlOrder.getOrderDocument();
		} catch (SQLException e) {
			throw new OMSException("Failed to retrieve order: " + orderID + " due to " + e.getMessage(), e);
		}
	}

	@Override
	public Date getOrderDataExpressionDateTime(long orderId, String xqueryExpression) {
		String valueString = null;
		try {
			final Node root = getOrderDocument(orderId);

			valueString = XQueryHelper.evaluateString(xqueryExpression,  new BaseXMLRuleContext(), root, null, null);
			// An empty result returns null quietly, before parse can throw and log.
			if(StringUtils.isEmpty(valueString)){
				return null;
			}

			return DateUtil.getSimpleDateFormat().parse(valueString);
		} catch(Exception e){
			LOG.error("Failed to parse a DateTime value for orderId: " + orderId + "; value=" + valueString + " due to " + e.getMessage(), e);
			return null;
		}
	}
}

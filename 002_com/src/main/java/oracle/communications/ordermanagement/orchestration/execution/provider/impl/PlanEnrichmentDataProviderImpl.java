/*
 * Reads order data for plan enrichment from the order cache: the root data instance, its
 * ControlData child, and the order's target state. getRootDataInstance chooses the data source.
 * When the cached order is amending in the reverse compensation stage, it uses the revision before
 * the last submission; otherwise it uses the current order. getControlDataInstance builds on that
 * root and fails with a rendering of the whole hierarchy when ControlData is missing. Debug
 * logging turns the earlier revision into pretty-printed XML with a view walker.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.util.FieldPath;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.view.visitor.ViewVisitor;
import com.brivanex.oms.view.visitor.base.DefaultViewWalker;
import com.brivanex.oms.view.visitor.base.StringBuilderViewVisitor;
import com.brivanex.oms.view.visitor.base.XmlStringViewVisitor;

import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.orchestration.execution.provider.PlanEnrichmentDataProvider;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class PlanEnrichmentDataProviderImpl implements PlanEnrichmentDataProvider {
	
	
	private static final Log LOG = LogFactory.getLog(PlanEnrichmentDataProviderImpl.class);
	

	@Override
	public DataInstance getControlDataInstance(long orderId) throws OMSException {
		// The root comes from getRootDataInstance, so during a reverse-stage amendment ControlData
		// is read from the earlier revision, not from the latest order data.
		DataInstance rootDi = getRootDataInstance(orderId);

		DataInstance controlDataInstance = rootDi.findChild(new FieldPath("ControlData"));
		if (controlDataInstance != null) {
			return controlDataInstance;
		}
		// The message carries the full hierarchy rendered by StringBuilderViewVisitor, so a log
		// shows which nodes the view did contain.
		throw new IllegalStateException(
				"Order " + orderId + " view does not contain control data: " + dataInstanceHierarchyAsString(rootDi));
	}

	@Override
	public OrderState.Type getCurrentOrderState(long orderId) throws OMSException {
		MetaData metaData = MetaDataManager.getMetaData();
		try {
			CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(metaData,
					XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId);
			// This returns the cached target state, not the getOrderState value that
			// getRootDataInstance tests.
			return cachedOrder.getOrderTargetState();
		} catch (SQLException e) {
			// The SQLException is wrapped so callers only have to handle OMSException.
			throw new OMSException("Error in getCurrentOrderState:", e);
		}
	}

	public DataInstance getRootDataInstance(long orderId) throws OMSException {
		MetaData metaData = MetaDataManager.getMetaData();
		try {
			CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(metaData,
					XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId);

			// All three tests must hold. The null check keeps equals from being called on a
			// missing stage. For example, an AMENDING order with no compensation stage takes the
			// else branch and gets the latest data.
			if ((cachedOrder.getOrderState().equals(OrderState.Type.AMENDING))
					&& (cachedOrder.getCompensationStage() != null)
					&& (cachedOrder.getCompensationStage()
							.equals(CompensationStage.Type.REVERSE))) {

				// Get the order data from last revision before ordersubmitted/ordermodified
				DataInstance rootInstance = OrderViewAndData.getLatestBeforeLastSubmittedAsDataInstance(metaData,orderId);

				// The guard skips the XML rendering and parsing entirely when debug output is off.
				if (LOG.isDebugEnabled()) {
					logLatestBeforeRevisionData(rootInstance);
				}
				return rootInstance;
			} else {
				// Get the latest order data
				return this.getOrder(orderId).getRootDataInstance();		
			}
		} catch (SQLException | ParserConfigurationException e) {
			throw new OMSException("Error in getRootDataInstance:", e);
		}
	}
		
	/**
	 * Loads the current order through OrderViewAndData, passing the format value and the null user
	 * name exactly as written.
	 */
	Order getOrder(long orderId) throws OMSException {
		int orderDataFormat = 2;
		MetaData metaData = MetaDataManager.getMetaData();
		String userName = null;
		return OrderViewAndData.getCurrentOrder(orderDataFormat, metaData, orderId, userName);
	}

	private String dataInstanceHierarchyAsString(DataInstance di) {
		ViewVisitor stringBuilder = new StringBuilderViewVisitor();
		DefaultViewWalker.getInstance().visitView(di, stringBuilder);
		return stringBuilder.toString();
	}

	private void logLatestBeforeRevisionData(DataInstance root) {
		try {
			// The XML string is parsed and re-serialised only so it prints indented. A
			// SAXException is logged rather than thrown, so a logging problem never fails the data
			// lookup.
			LOG.debug("getLatestBeforeLastSubmittedAsDataInstance:" + XMLHelper
					.prettyPrintXML(XMLHelper.parseText(toLogRepresentation(root)).getDocumentElement()));
		} catch (SAXException e) {
			LOG.error("Error in printLatestBeforeRevisionData:", e);
		}
	}

	/**
	 * Returns null for a null instance; otherwise it walks the view into an XML string.
	 */
	private static String toLogRepresentation(DataInstance di) {
		if (di != null) {
			ViewVisitor viewToXmlConverter = new XmlStringViewVisitor();
			DefaultViewWalker.getInstance().visitView(di, viewToXmlConverter);
			return viewToXmlConverter.toString();
		}
		return null;
	}

}

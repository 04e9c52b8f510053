/*
 * Holds the inputs of one task compensation (metadata, the unfinished compensation item, target
 * order id, compensation id, format factory and cartridge id) plus a completed flag that
 * subclasses set. It runs stored-procedure proxies that either create a compensating task or
 * complete a task without compensation. It also loads, once per instance, two documents for the
 * compensated hist seq id: the expected ("compensator") one and the compensated one. compareOrders
 * walks both over the order's master template node and feeds the differences to a caller's
 * visitor. Concrete starters supply start().
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.CompleteTaskWithNoCompensation;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.dataaccesslayer.StoredProcedureProxy;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.OrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.XMLOrderComparisonVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.dom.NoNodeIndexLSFilter;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.util.Environment;
import com.brivanex.oms.util.xml.XMLHelper;

import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public abstract class AbstractTaskCompensationStarter implements TaskCompensationStarter {
	private static final Log log = LogFactory.getLog(AbstractTaskCompensationStarter.class);

	/**
	 * Both document caches are filled on first use and never reset, so an instance serves a single
	 * order and hist seq id.
	 */
	private Document compensatedOrderDoc;
	
	private Document compensatorOrderDoc;
		
	/**
	 * Cached master template node for the target order's type and source.
	 */
	private OrderTemplateNode rootOrderTemplateNode;

	private MetaData metaData;
		
	private UnfinishedCompensationItem compensationCandidate;
	
	private long targetOrderID;
	
	private long compensationID;

	private XMLDataFormatFactory factory;

	private long cartridgeID;

	/**
	 * False from construction; only the package-level setTaskCompleted() turns it on, and nothing
	 * turns it back off.
	 */
	private boolean taskCompleted;
	
	AbstractTaskCompensationStarter( MetaData metaData,  
									 UnfinishedCompensationItem compensationCandidate,
									 long targetOrderID,
									 long compensationID,
									 XMLDataFormatFactory factory,
									 long cartridgeID
								   ) {
		this.setMetaData(metaData);
		this.setCompensationCandidate(compensationCandidate);
		this.setTargetOrderID(targetOrderID);
		this.setCompensationID(compensationID);
		this.setFactory(factory);
		this.setCartridgeID(cartridgeID);
		this.setTaskCompleted(false);
	}
	
	public abstract void start() throws TaskCompensationStartException;
	
	/**
	 * Only executes the proxy; closing stays with the caller, as createCompensationTask in the
	 * external subclass does in its finally block.
	 */
	void createCompensationTask ( StoredProcedureProxy taskProxy ) throws TaskCompensationStartException {
		if( log.isDebugEnabled() ) {
			log.debug( 
				"Creating " + getCompensationCandidate().executionMode +
				" compensating task for order[" + getTargetOrderID() + "] histId[" +
				getCompensationCandidate().histId +
				"]"
			);
		}
		try {
			taskProxy.execute();
		} catch( ProxyException proxyEx ) {
			throw new TaskCompensationStartException( proxyEx );
		}
	}

	/**
	 * Owns and closes its proxy, logging rather than throwing if close fails.
	 */
	void completeTaskWithNoCompensation ( long targetOrderID, long histSeqID) throws TaskCompensationStartException {
		CompleteTaskWithNoCompensation taskProxy = 
			new CompleteTaskWithNoCompensation(
				targetOrderID,
				histSeqID
		);
		try {
			if( log.isDebugEnabled() ) {
				log.debug( 
					"completed task that does require compensation for order[" + targetOrderID + "] histSeqId[" +
					histSeqID +
					"]"
						);
			}
			taskProxy.execute();
		} catch( ProxyException proxyEx ) {
			throw new TaskCompensationStartException( proxyEx );
		} finally {
			try {
				if( taskProxy != null ) {
					taskProxy.close();
				}
			} catch( Exception x ) {
				log.warn(
						"Cannot close " + CompleteTaskWithNoCompensation.class.getName() + 
						  " while building compenstaion plan for order[" + targetOrderID +
						  "] compensationId[" + getCompensationID() + "]", x);
			}
		}
	}

	/**
	 * Loads both documents first so the cached fields are set before any comparison; a SQL or
	 * parser error becomes InternalErrorException. The orderView argument is not read here.
	 */
	void compareOrders(MetaData metadata, long orderID, long compensatedHistSeqID, 
				OrderComparisonVisitor orderVisitor, OrderViewTemplate orderView)
				throws InternalErrorException, OMSException {
						
		try {
			getCompensatorOrderDoc( metadata, orderID, compensatedHistSeqID);
			getCompensatedOrderDoc( metadata, orderID, compensatedHistSeqID);
			
		} catch (SQLException x) {
			throw new InternalErrorException("Error retrieving compensated data for order[" + orderID + "]", x);
		} catch (ParserConfigurationException x) {
			log.error("Error retrieving order[" + orderID + "]", x);
			throw new InternalErrorException("Error retrieving compensated data for order[" + orderID + "]", x);
		} 
		// In debug mode a separate XML visitor runs an extra comparison just for logging, so the
		// caller's visitor still sees exactly one pass.
		if( log.isDebugEnabled() ) {
			XMLOrderComparisonVisitor xmlVisitor = new XMLOrderComparisonVisitor();
			OrderComparisonHelper.compareOrders( getRootOrderTemplateNode(), 
				this.compensatorOrderDoc, 
				this.compensatedOrderDoc, 
				xmlVisitor
			);
			try {
				log.debug( "compensatedOrderDoc" + Environment.LINE_SEPARATOR +
					XMLHelper.prettyPrintXML(
							XMLHelper.asXML( this.compensatedOrderDoc, new NoNodeIndexLSFilter()) ) 
				);
				log.debug( "compensatorOrderDoc" + Environment.LINE_SEPARATOR +
						   XMLHelper.prettyPrintXML(
							XMLHelper.asXML( this.compensatorOrderDoc, new NoNodeIndexLSFilter()) ) 
						 );
				log.debug( "deltas" + Environment.LINE_SEPARATOR +
						   XMLHelper.prettyPrintXML( xmlVisitor.getOrderDataXML().toString() ) 
						 );
			} catch ( Exception e ) {
				// debug output only; failures are ignored
			}
		}
		// The caller's visitor receives the differences between the expected and compensated
		// documents.
		OrderComparisonHelper.compareOrders(
				getRootOrderTemplateNode(), 
				this.compensatorOrderDoc,
				this.compensatedOrderDoc, 
				orderVisitor);
	}
		
	void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}
	
	MetaData getMetaData() {
		return metaData;
	}
			
	void setCompensationCandidate(UnfinishedCompensationItem compensationCandidate) {
		this.compensationCandidate = compensationCandidate;
	}
	
	UnfinishedCompensationItem getCompensationCandidate() {
		return this.compensationCandidate;
	}
	
	void setFactory(XMLDataFormatFactory factory) {
		this.factory = factory;
	}
	
	XMLDataFormatFactory getFactory() {
		return this.factory;
	}

	void setCartridgeID(long cartridgeID) {
		this.cartridgeID = cartridgeID;
	}
	
	long getCartridgeID() {
		return this.cartridgeID;
	}
	
	TaskExecutionMode.Type getExecutionMode() {
		return getCompensationCandidate().executionMode;
	}

	void setTargetOrderID(long targetOrderID) {
		this.targetOrderID = targetOrderID;
	}
	
	long getTargetOrderID() {
		return this.targetOrderID;
	}
	
	private void setTaskCompleted(boolean taskCompleted) {
		this.taskCompleted = taskCompleted;
	}
	
	void setTaskCompleted() {
		this.setTaskCompleted(true);
	}
	
	public boolean isTaskCompleted() {
		return this.taskCompleted;
	}

	void setCompensationID(long compensationID) {
		this.compensationID = compensationID;
	}
	
	long getCompensationID() {
		return this.compensationID;
	}

	/**
	 * Looked up once from the order's type and source through the metadata's order templates.
	 */
	protected OrderTemplateNode getRootOrderTemplateNode() throws OMSException {
		if( rootOrderTemplateNode == null ) {
			OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(getTargetOrderID());
			OrderTemplates ot = getMetaData().getOrderTemplates();
			rootOrderTemplateNode = ot.findMasterOrderTemplateNode(
											typeNSource.getOrderType(), 
											typeNSource.getOrderSource(),
											0,
											"T" );
		}
		return rootOrderTemplateNode;
	}

	/**
	 * The arguments matter only on the first call; later calls return the cached document whatever
	 * ids are passed.
	 */
	protected Document getCompensatorOrderDoc( MetaData metadata, long orderId, long compensatedHistSeqID) 
			throws OMSException, SQLException, ParserConfigurationException {
		if (compensatorOrderDoc == null) {
			compensatorOrderDoc = OrderViewAndData.getContemporaryExpectedDocument(metadata, orderId, 
					compensatedHistSeqID);
			if( log.isDebugEnabled() ) {
				log.debug("compensatorOrderDoc:" + XMLHelper.prettyPrintXML(compensatorOrderDoc));
			}
		}
		return compensatorOrderDoc;
	}
	
	/**
	 * Same caching rule as getCompensatorOrderDoc: filled once from the compensated-document
	 * lookup, then reused.
	 */
	protected Document getCompensatedOrderDoc( MetaData metadata, long orderId, long compensatedHistSeqID) 
			throws OMSException, SQLException, ParserConfigurationException {
		if( compensatedOrderDoc == null ) {
			compensatedOrderDoc = OrderViewAndData
				  .getCompensatedDocument(metadata, orderId, compensatedHistSeqID);
			if( log.isDebugEnabled() ) {
				log.debug("compensatedOrderDoc:" + 
						XMLHelper.prettyPrintXML(compensatedOrderDoc));
			}
		}
		return compensatedOrderDoc;
	}
}

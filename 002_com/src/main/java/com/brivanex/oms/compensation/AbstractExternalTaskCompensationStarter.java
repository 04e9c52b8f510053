/*
 * Supports compensation of tasks whose compensation action comes from a subclass. It picks the
 * action from the legacy generic task type when one exists and otherwise from the model Task. An
 * inner rule-context base exposes the order id, process and task names, and the historical,
 * current and diff order documents, all built from the outer starter's state.
 * createCompensationTask builds a stored-procedure proxy from the unfinished compensation item and
 * runs it through the base class. It then either auto-completes the new task with a given status
 * or sends automation events, and always closes the proxy. The Task, view and order view template
 * are each looked up once and cached on the instance.
 */
package com.brivanex.oms.compensation;

import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.CreateCompensatingTaskProxy;
import com.brivanex.oms.handler.completeorder.CompleteOrderHandlerEJB;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.XMLOrderComparisonVisitor;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.jsp.exceptions.XMLAPIException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.jsp.xmlapi.GetOrderProcessor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.response.GetOrderResponse;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import oracle.communications.ordermanagement.compensation.CompensationAction;
import oracle.communications.ordermanagement.compensation.CompensationStrategyRuleContext;
import oracle.communications.ordermanagement.compensation.impl.AbstractCompensationContextImpl;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class AbstractExternalTaskCompensationStarter extends
		AbstractTaskCompensationStarter {

	private static final Log log = LogFactory.getLog(AbstractExternalTaskCompensationStarter.class);

	/**
	 * Stored by setCompensationContext for subclasses; reads go through the abstract
	 * getCompensationContext.
	 */
	protected CompensationStrategyRuleContext compensationContext;

	/**
	 * Lazily filled by getViewTemplate, getTask and getOrderViewTemplate; null until first use.
	 */
	private ViewTemplate view;
	private Task task;
	private com.brivanex.oms.model.order.OrderViewTemplate orderView;

	AbstractExternalTaskCompensationStarter( MetaData metaData, UnfinishedCompensationItem compensationCandidate,
			long targetOrderID, long compensationID, XMLDataFormatFactory factory, long cartridgeID ) {
		super(metaData, compensationCandidate, targetOrderID, compensationID, factory, cartridgeID);
	}

	/**
	 * The legacy lookup wins; the Task overload is used only when the legacy provider gives no
	 * GenericTaskType for the candidate's task id.
	 */
	protected CompensationAction getCompensationAction() throws TaskCompensationStartException {
		CompensationAction compensationAction = null;
		GenericTaskType taskType = getTaskType();
		if( taskType != null ) {
			compensationAction = getCompensationAction(taskType);
		} else {
			compensationAction = getCompensationAction(getTask());
		}
		return compensationAction;
	}

	protected abstract CompensationAction getCompensationAction(GenericTaskType taskType) 
						throws TaskCompensationStartException;
	
	protected abstract CompensationAction getCompensationAction(Task task);
	
	protected void setCompensationContext(CompensationStrategyRuleContext compensationContext) {
		this.compensationContext = compensationContext;
	}
	
	protected abstract CompensationStrategyRuleContext getCompensationContext() throws OMSException;
	
	/**
	 * Non-static, so every getter reads the enclosing starter's target order, candidate item and
	 * metadata; checked failures are rethrown as RuntimeException.
	 */
	abstract protected class AbstractExternalCompensationContextImpl
		extends AbstractCompensationContextImpl {

		/**
		 * Obligatory constructor
		 */
		public AbstractExternalCompensationContextImpl() {
			super();
		}
	
		public long getOrderId() {
			return getTargetOrderID();
		}
	
		public String getProcessName() {
			return getProcess().getMnemonic();
		}
	
		public String getTaskName() {
			return getTask().getMnemonic();
		}
	
		/**
		 * Snapshot at the candidate's histId; the outer getCompensatedOrderDoc caches it, so
		 * repeated calls return the same Document.
		 */
		public Document getHistoricalOrderDataAsDOM() {
			try {
				return getCompensatedOrderDoc(getMetaData(), getTargetOrderID(), getCompensationCandidate().histId);
			} catch (OMSException e) {
				throw new RuntimeException(e);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
	
		/**
		 * Not cached here, so each call reads the current document again.
		 */
		public Document getCurrentOrderDataAsDOM() {
			try {
				return OrderViewAndData.getCurrentDocumentForCompensationTask(getMetaData(), getTargetOrderID(),
							getCompensationCandidate().histId, true, null);
				
			} catch (OMSException e) {
				throw new RuntimeException(e);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
	
		/**
		 * Compares the expected (compensator) document against the historical one over the root
		 * template node, with the visitor limited by the order view template; the visitor's XML
		 * text is then parsed into a fresh Document.
		 */
		public Document getDataChangesAsDOM() {
			try {
				XMLOrderComparisonVisitor dataDifferences =
					new XMLOrderComparisonVisitor(getOrderViewTemplate());
				OrderComparisonHelper.compareOrders(
							getRootOrderTemplateNode(),
							getCompensatorOrderDoc(getMetaData(), getTargetOrderID(), getCompensationCandidate().histId),
							getHistoricalOrderDataAsDOM(), dataDifferences);
				Document diff = XMLHelper.parseText(dataDifferences.getOrderDataXML().toString());
				if (log.isDebugEnabled()) {
					log.debug("Diff:" + XMLHelper.prettyPrintXML(diff));
				}
				return diff;
			} catch (OMSException e) {
				throw new RuntimeException(e);
			} catch (SAXException e) {
				throw new RuntimeException(e);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
	
	
		private long getOrderHistoryId() {
			return getCompensationCandidate().getHistId();
		}
		
		private Document getOrderAsDom() {
			Document orderAsDom = null;
			try {
				// -1 means "no order change id"; createGetOrderRequest leaves the change id unset
				// for that value.
				Source orderSource = getOrderAsSource(DOMSource.class, -1); 
				orderAsDom = XQueryHelper.buildDocumentAsDom(orderSource);
			} catch (Exception e) {
				log.error("Unable to parse order data to DOM [" + e.getMessage() + "].", e);
			}
			return orderAsDom;
		}
			
		/**
		 * Unlike the no-argument variant, which logs and returns null, this one rethrows the
		 * failure.
		 */
		private Document getOrderAsDom(long orderChangeId) {
			Document orderDocument = null;
			try {
				Source orderSource = getOrderAsSource(DOMSource.class, orderChangeId); 
				orderDocument = XQueryHelper.buildDocumentAsDom(orderSource);
			} catch (Exception e) {
				log.error("Unable to parse order data to DOM [" + e.getMessage() + "].", e);
				throw new RuntimeException(e.getMessage(), e);
			}
			return orderDocument;
		}
			
		/**
		 * Only the class name is used, as the source type requested from XQueryHelper.
		 */
		private Source getOrderAsSource(Class<DOMSource> sourceClass, long orderChangeId) throws Exception {
			StringBuffer orderData = getOrderByHistIdAsXML(getOrderId(), 
														getOrderHistoryId(), orderChangeId);
			return XQueryHelper.toSource(orderData, sourceClass.getName());
		}
		
		/**
		 * Runs a GetOrder request in-process as the oms-internal user and formats the response as
		 * XML text.
		 */
		private StringBuffer getOrderByHistIdAsXML(long orderId, long histId, long orderChangeId)
					throws RemoteException, XMLAPIException, OMSException {
			GetOrderRequest request = createGetOrderRequest("oms-internal", orderId, histId, orderChangeId);
			GetOrderResponse response = (GetOrderResponse)RequestProcessorSupport.processRequest(
																		request, "oms-internal");
			GetOrderProcessor processor = new GetOrderProcessor();
			return processor.formatResponseAsStringBuffer(response);
		}
	
		private GetOrderRequest createGetOrderRequest(String userId, long orderId, long histId, long orderChangeId) {
			GetOrderRequest request = new GetOrderRequest(
					0, userId);
			request.setOrderID(orderId);
			request.setOrderHistID(histId);
			request.setAccept(false);
			
			// Only a real change id narrows the request; -1 fetches without one.
			if( orderChangeId != -1) {
				request.setOrderChangeId(orderChangeId);
			} 
			
			// Privilege checks are skipped only for the oms-internal user, which is the id this
			// class passes.
			if (userId.equalsIgnoreCase("oms-internal")) {
				request.setByPassPriviledge();
			}
			return request;
		}
	
	}
	
	/**
	 * Resolved once from the view template id plus the order's type and source ids; the first call
	 * also triggers getViewTemplate and its Task lookup.
	 */
	protected OrderViewTemplate getOrderViewTemplate() throws OMSException {
		if( orderView == null ) {
			OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(this.getTargetOrderID());
			orderView = getMetaData().getOrderViewTemplate(getViewTemplate().getID(), 
								typeNSource.getOrderType().getID(),
								typeNSource.getOrderSource().getID());
		}
		return orderView;
	}

	/**
	 * Uses the Task's view for the order's type and source, so getTask must resolve; cached after
	 * the first call.
	 */
	protected ViewTemplate getViewTemplate() throws OMSException {
		if( view == null ) {
			OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(this.getTargetOrderID());
			view = getTask().getView(typeNSource);
			getMetaData().getOrderViewTemplate(view.getID(), 
								typeNSource.getOrderType().getID(),
								typeNSource.getOrderSource().getID());
		}
		return view;
	}

	/**
	 * Cached by the candidate's task id and task type string from the first call.
	 */
	protected Task getTask() {
		if( task == null ) {
			task = getMetaData().getTask( getCompensationCandidate().taskID,
										  getCompensationCandidate().TaskTypeAsString()
										);
		}
		return task;
	}

	/**
	 * Not cached: each call queries the legacy provider. A null result sends getCompensationAction
	 * down the Task path.
	 */
	protected GenericTaskType getTaskType() {
		GenericTaskType task = null;
			task = (GenericTaskType)
					getMetaData().getLegacyTaskProvider().getTask( getCompensationCandidate().taskID );
		return task;
	}

	/**
	 * Keyed by the candidate's processID; getProcessName in the context reads its mnemonic.
	 */
	protected com.brivanex.oms.model.order.Process getProcess() {
		return getMetaData().getProcesses().get( getCompensationCandidate().processID );
	}
	
	/**
	 * An autoCompleteStatusID of -1 means no auto-completion: automation events are sent instead.
	 * The target position is passed as -1.
	 */
	void createCompensationTask(long autoCompleteStatusID) throws TaskCompensationStartException {
		long histSeqID = getCompensationCandidate().histId;
		CreateCompensatingTaskProxy taskProxy = new CreateCompensatingTaskProxy(
				histSeqID,
				getTargetOrderID(), //targetOrderID,
				this.getCompensationCandidate().processID,
				this.getCompensationCandidate().processPositionID,
				this.getCompensationCandidate().taskID,
				this.getCompensationCandidate().TaskTypeAsString(),
				this.getCompensationCandidate().userName,
				-1, //targetPositionID,
				this.getCompensationCandidate().coordSetID,
				this.getCartridgeID(),
				this.getCompensationCandidate().executionMode,
				autoCompleteStatusID 
		);

			try {

			// The base method runs the proxy and wraps a ProxyException in
			// TaskCompensationStartException.
			createCompensationTask(taskProxy);
			if(autoCompleteStatusID != -1) {
				// The proxy reports the hist seq id of the task it just created, and that task is
				// the one completed.
				autoCompleteTask(autoCompleteStatusID, taskProxy.getNewHistSeqID());
			} 
			else {
				try {
					// Any failure here stops the start: it is logged with order and hist ids and
					// rethrown as TaskCompensationStartException.
					AutomationEventInjector.sendEvents(taskProxy);
				} catch (Exception e) {
					log.error("Cannot send automation events. orderID[" + getTargetOrderID() + " histId[" + getCompensationCandidate().histId + "]", e);
					throw new TaskCompensationStartException(e);
				}
			}
		} finally {
			// Close runs on success and failure alike; a close error is only logged, so it never
			// replaces an exception already thrown.
			try {
				if( taskProxy != null ) {
					taskProxy.close();
				}
			} catch( Exception x ) {
				log.warn(
						"Cannot close " + CreateCompensatingTaskProxy.class.getName() + 
						  " while building compenstaion plan for order[" + getTargetOrderID() +
						  "] compensationId[" + getCompensationID() + "]", x);
			}
		}
	}

	/**
	 * Completes the new compensating task through CompleteOrderHandlerEJB as oms-internal, with
	 * the status looked up by id in metadata and workstream off; an OMSException becomes
	 * TaskCompensationStartException.
	 */
	private void autoCompleteTask(long autoCompleteStatusID, long taskHistSeqID) throws TaskCompensationStartException {
		CompleteOrderHandlerEJB completeOrderHandler = new CompleteOrderHandlerEJB();
		CompleteOrderRequest request = new CompleteOrderRequest(
				2,
				"oms-internal");
		request.setOrderID(getTargetOrderID());
		request.setOrderHistID(taskHistSeqID);
		request.setWorkstream(false);
		
		request.setStatus(getMetaData().getStatus(autoCompleteStatusID));
		
		// Identify request as compensation request
		request.setCompensationAction(getCompensationAction());
		try {
			completeOrderHandler.processRequest(request);
		} catch (OMSException omsEx) {
			throw new TaskCompensationStartException(omsEx);
		}
	}
}

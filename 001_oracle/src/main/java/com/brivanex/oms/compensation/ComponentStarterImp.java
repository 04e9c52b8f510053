/*
 * Starts one order component by looking up the orchestration manager for the target order and
 * asking it to start the stored component. The constructor stores every argument through
 * package-private setters. Of the stored values, start uses only targetOrderID and orderComponent;
 * the rest are kept for the package-level getters. Orchestration failures are rethrown as
 * ComponentStartException naming the component's key.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComponentStarterImp implements ComponentStarter {
	private static final Log log = LogFactory.getLog(ComponentStarterImp.class);

	private MetaData metaData;
	private UnfinishedCompensationItem compensationCandidate;
	private long targetOrderID;
	private long compensationID;
	private XMLDataFormatFactory factory;
	private long cartridgeID;
    private OrderComponent orderComponent;

	/**
	 * Package-private, so instances come from ComponentStarterFactory or from code in this
	 * package. No argument is validated or checked for null.
	 */
	ComponentStarterImp(MetaData metaData,
			            UnfinishedCompensationItem compensationCandidate,
			            long targetOrderId,
			            long compensationId,
			            XMLDataFormatFactory factory,
			            long cartridgeId, OrderComponent orderComponent) {
		
		setMetaData(metaData);
		setCompensationCandidate(compensationCandidate);
		setTargetOrderID(targetOrderId);
		setCompensationID(compensationId);
		setFactory(factory);
		setCartridgeID(cartridgeId);
		setOrderComponent(orderComponent);
	}

	@Override
	public void start() throws ComponentStartException {
		try
		{
            // The manager is looked up on every call from targetOrderID, so calling
            // setTargetOrderID before start changes which order's manager is used.
            OrchestrationManager orchestrationManager = AppServerOrchestrationPlanManagerFactory.getInstance(targetOrderID);
            orchestrationManager.startComponent(orderComponent);
		} catch(OrchestrationExecutionException e) {
			// Only OrchestrationExecutionException is translated, with the underlying exception
			// kept as the cause; runtime exceptions from the lookup or the start call propagate
			// unchanged.
			throw new ComponentStartException("Error in starting component:[" + orderComponent.getKey() + "]", e);
		}
	}

	/**
	 * @param metaData the metaData to set
	 */
	void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	/**
	 * @return the metaData
	 */
	MetaData getMetaData() {
		return metaData;
	}

	/**
	 * @param compensationCandidate the compensationCandidate to set
	 */
	void setCompensationCandidate(
			UnfinishedCompensationItem compensationCandidate) {
		this.compensationCandidate = compensationCandidate;
	}

	/**
	 * @return the compensationCandidate
	 */
	UnfinishedCompensationItem getCompensationCandidate() {
		return compensationCandidate;
	}

	/**
	 * @param factory the factory to set
	 */
	void setFactory(XMLDataFormatFactory factory) {
		this.factory = factory;
	}

	/**
	 * @return the factory
	 */
	XMLDataFormatFactory getFactory() {
		return factory;
	}

	/**
	 * @param cartridgeID the cartridgeID to set
	 */
	void setCartridgeID(long cartridgeID) {
		this.cartridgeID = cartridgeID;
	}

	/**
	 * @return the cartridgeID
	 */
	long getCartridgeID() {
		return cartridgeID;
	}
	
	/**
	 * @return type of execution mode
	 */
	TaskExecutionMode.Type getExecutionMode() {
		// Reads the executionMode field of the compensation item directly, so it throws
		// NullPointerException when no candidate has been set.
		return getCompensationCandidate().executionMode;
	}

	/**
	 * @param targetOrderID the targetOrderID to set
	 */
	void setTargetOrderID(long targetOrderID) {
		this.targetOrderID = targetOrderID;
	}

	/**
	 * @return the targetOrderID
	 */
	long getTargetOrderID() {
		return targetOrderID;
	}

	/**
	 * @param compensationID the compensationID to set
	 */
	void setCompensationID(long compensationID) {
		this.compensationID = compensationID;
	}

	/**
	 * @return the compensationID
	 */
	long getCompensationID() {
		return compensationID;
	}

    void setOrderComponent(OrderComponent orderComponent) {
        this.orderComponent = orderComponent;
    }

    OrderComponent getOrderComponent() {
        return orderComponent;
    }
}

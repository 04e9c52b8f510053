/*
 * Computes fulfillment state changes for one order through the fulfillment state provider and
 * turns each change into create or update records for order data nodes. processUpdates builds a
 * change log, enters the provider's order context with it, has the provider calculate states from
 * the plan and order data, and then sends each change, by its type, to a handler. Each handler
 * asks the provider for a node path and writes through processUpdate, which compares the new value
 * with the node's current value. The change log is kept in a field so callers can read it after
 * processing, and the provider's change events are sent last.
 */
package com.brivanex.oms.handler.order;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderDataInvalidException;
import com.brivanex.oms.model.order.DataInstance;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;

import java.util.Iterator;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerFulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateChangeLog;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class FulfillmentStateUpdater extends OrderUpdater
{

	private static final Log LOG = LogFactory.getLog(FulfillmentStateUpdater.class);

	/**
	 * Order type passed to every provider path lookup, so each node path written is resolved for
	 * this order type.
	 */
	private final EntityReferenceType entityOrderType;

	/**
	 * Used only as input to the provider's state calculation, together with the plan.
	 */
	private final Node orderDataNode;

	private final OrchestrationPlan plan;

	private final FulfillmentStateProvider fulfillmentStateProvider;

	/**
	 * Set by processUpdates or processOrphanOrderItemUpdates; null until one of them runs.
	 */
	private FulfillmentStateChangeLog fulfillmentStateChangeLog;

	/**
	 * Single message used to wrap every checked exception caught from state calculation and node
	 * updates.
	 */
	private static final String UPDATE_ERROR_MESSAGE = "Exception occured while creating UpdateNodeSQLData for Fulfillment State update.";
	public FulfillmentStateUpdater(Long orderId,  EntityReferenceType entityOrderType,  DataInstance rootDataInstanceNode,
			long orderHistID,  long viewID, String viewMnemonic,  UserInfo userInfo, OrchestrationPlan plan, Node orderDataNode)
	{
		// Only order id, root data instance, history id, view and user info are passed on; the
		// other parent arguments are null or false.
		super(orderId, rootDataInstanceNode, null, false, null, null, null, orderHistID, viewID, viewMnemonic, userInfo);
		this.entityOrderType = entityOrderType;
		this.orderDataNode = orderDataNode;
		// Comes from the static getInstance call rather than being passed in, so callers cannot
		// supply their own provider.
		this.fulfillmentStateProvider = AppServerFulfillmentStateProvider.getInstance();
		this.plan = plan;
	}

	public void processUpdates()
		throws OMSException
	{
		try
		{
			// The log is keyed by order id and user name, so getUserInfo() must return a non-null
			// value here.
			FulfillmentStateChangeLog changes = new FulfillmentStateChangeLog(getOrderId(), getUserInfo().getName());
			setFulfillmentStateChangeLog(changes);

			// The context must be entered with this log before the calculation below; the finally
			// block always exits it again.
			fulfillmentStateProvider.enterOrderContext(entityOrderType, changes);

			if (LOG.isDebugEnabled()) LOG.debug("Creating UpdateNodeSQLData for Fulfillment State Composition");

			fulfillmentStateProvider.calculateFulfillmentStates(plan, orderDataNode);

			// Reads the changes back from the provider's current context log, not from the local
			// variable.
			Iterator i = fulfillmentStateProvider.getOrderContextChangeLog().getOrderFulfillmentChanges().iterator();

			while (i.hasNext())
			{
				FulfillmentStateChangeLog.OrderFulfillmentChange change = (FulfillmentStateChangeLog.OrderFulfillmentChange)i.next();

				// Chooses a handler by the change's class; a change of none of the four tested
				// types is ignored.
				if (change instanceof FulfillmentStateChangeLog.OrderComponentOrderItemFulfillmentStateChange){
					processOrderItemComponentFulfillmentStateUpdate((FulfillmentStateChangeLog.OrderComponentOrderItemFulfillmentStateChange)change);
				}else if (change instanceof FulfillmentStateChangeLog.OrderItemFulfillmentStateChange){
					processOrderItemFulfillmentStateUpdate((FulfillmentStateChangeLog.OrderItemFulfillmentStateChange)change);
				}else if (change instanceof FulfillmentStateChangeLog.OrderFulfillmentStateChange){
					processOrderFulfillmentState((FulfillmentStateChangeLog.OrderFulfillmentStateChange)change);
				}else if (change instanceof FulfillmentStateChangeLog.OrderItemPoNRChange){
					processOrderItemPoNRUpdate((FulfillmentStateChangeLog.OrderItemPoNRChange)change);
				}
			}
			
			// Events are sent only after every change has been turned into node records; an
			// exception from a handler skips this step.
			fulfillmentStateProvider.sendFulfillmentStateChangeEvents(changes);
		}
		catch (OrchestrationPlanGeneratorException e)
		{
			throw new OMSException(UPDATE_ERROR_MESSAGE, e);
		}
		catch (SAXException e){
			throw new OMSException(UPDATE_ERROR_MESSAGE, e);
		}catch(XMLRuleException xe){
			throw new OMSException(UPDATE_ERROR_MESSAGE, xe);
		}
		finally
		{
			// Runs on success and on failure, so the provider does not stay in this order's
			// context after the call.
			fulfillmentStateProvider.exitOrderContext();
		}
	}

	/**
	 * Applies a change log built elsewhere, without entering an order context or calculating
	 * states; only item fulfillment state changes produce node records, and then events for the
	 * whole log are sent.
	 */
	public void processOrphanOrderItemUpdates( FulfillmentStateChangeLog changes)
		throws OMSException
	{
		try
		{
			setFulfillmentStateChangeLog(changes);
			
			for (FulfillmentStateChangeLog.OrderFulfillmentChange change : changes.getOrderFulfillmentChanges())
			{
				if (change instanceof FulfillmentStateChangeLog.OrderItemFulfillmentStateChange)
				{
					processOrderItemFulfillmentStateUpdate((FulfillmentStateChangeLog.OrderItemFulfillmentStateChange)change);
				}
			}

			fulfillmentStateProvider.sendFulfillmentStateChangeEvents(changes);
		}
		catch (OrchestrationPlanGeneratorException e)
		{
			throw new OMSException(UPDATE_ERROR_MESSAGE, e);
		}
		catch (SAXException e)
		{
			throw new OMSException(UPDATE_ERROR_MESSAGE, e);
		}
	}
	
	private void processOrderItemComponentFulfillmentStateUpdate( FulfillmentStateChangeLog.OrderComponentOrderItemFulfillmentStateChange change)
		throws OrchestrationPlanGeneratorException, OrderDataInvalidException, SAXException
	{
		FulfillmentState fulfillmentState = change.getNewFulfillmentState();

		// A NO_STATE change writes nothing, not even the component id.
		if (!FulfillmentState.NO_STATE.equals(fulfillmentState))
		{
			// get the order item
			OrderItem orderItem = change.getOrderItem();

			// set the fulfillment state
			String orderItemComponentFulfillmentStatePath =
				fulfillmentStateProvider.getOrderItemComponentFulfillmentStatePath(entityOrderType, orderItem);

			// The description is written only when the state path exists, so a missing state path
			// also skips the description.
			if (orderItemComponentFulfillmentStatePath != null && orderItemComponentFulfillmentStatePath.length() > 0)
			{
				processUpdate(orderItemComponentFulfillmentStatePath, fulfillmentState.getName());

				// set the fulfillment state description
				String orderItemComponentFulfillmentStateDescriptionPath =
					fulfillmentStateProvider.getOrderItemComponentFulfillmentStateDescriptionPath(entityOrderType, orderItem);

				if (orderItemComponentFulfillmentStateDescriptionPath != null &&
					orderItemComponentFulfillmentStateDescriptionPath.length() > 0)
				{
					processUpdate(orderItemComponentFulfillmentStateDescriptionPath, change.getStateDescription());
				}
			}

			String orderItemComponentKeyPath = 
				fulfillmentStateProvider.getOrderItemComponentIdPath(entityOrderType, orderItem);
			// set orderComponentId
			if (orderItemComponentKeyPath != null && orderItemComponentKeyPath.length() > 0){
				// The component's node index is stored as text; for example, index 3 becomes "3".
				processUpdate(orderItemComponentKeyPath, String.valueOf(change.getOrderComponent().getNodeIndex()));
			}
			
		}
	}

	private void processOrderItemFulfillmentStateUpdate( FulfillmentStateChangeLog.OrderItemFulfillmentStateChange change)
		throws OrchestrationPlanGeneratorException, OrderDataInvalidException, SAXException
	{
		FulfillmentState fulfillmentState = change.getNewFulfillmentState();

		// get the order item
		OrderItem orderItem = change.getOrderItem();

		// NO_STATE changes are skipped, the same as in the component handler.
		if (!FulfillmentState.NO_STATE.equals(fulfillmentState))
			{

			// set the fulfillment state
			String orderItemFulfillmentStatePath = fulfillmentStateProvider.getOrderItemFulfillmentStatePath(entityOrderType, orderItem);
			// Only a first state or a real transition is written: the same previous and new
			// state leaves the node untouched.
			if (change.getPreviousFulfillmentState() == null
			 || !change.getPreviousFulfillmentState().equals(change.getNewFulfillmentState()))
			{
				processUpdate(orderItemFulfillmentStatePath, fulfillmentState.getName());
			}
		}
	}

	private void processOrderItemPoNRUpdate( FulfillmentStateChangeLog.OrderItemPoNRChange change)
		throws OrchestrationPlanGeneratorException, OrderDataInvalidException, SAXException
	{
		// get the order item
		OrderItem orderItem = change.getOrderItem();

		// An empty PoNR writes nothing; otherwise a record is made only when the value differs
		// from the previous PoNR, compared null-safely.
		if (!"".equals(orderItem.getPoNR()))
		{
			if (!StringUtils.equals(orderItem.getPoNR(), change.getPreviousPoNR()))
			{
				// set the ponr
				String poNRPath = fulfillmentStateProvider.getOrderItemPoNRPath(entityOrderType, orderItem);
				// prefix the ponr with hard / soft
				StringBuffer poNRPrefix = new StringBuffer();
				if (orderItem.isHardPoNR())
				{
					poNRPrefix.append("[HARD]");
				}
				else
				{
					poNRPrefix.append("[SOFT]");
				}
				// Example: a hard PoNR of "X" is written as "[HARD]X", and a soft one as
				// "[SOFT]X".
				processUpdate(poNRPath, poNRPrefix + orderItem.getPoNR());
			}
		}
	}

	private void processOrderFulfillmentState( FulfillmentStateChangeLog.OrderFulfillmentStateChange change)
		throws OrderDataInvalidException, SAXException
	{
		FulfillmentState fulfillmentState = change.getNewFulfillmentState();

		// Unlike the item handlers, NO_STATE is not filtered here; only a null state is skipped.
		if (fulfillmentState != null)
		{
			// set the fulfillment state
			String orderFulfillmentStatePath = fulfillmentStateProvider.getOrderFulfillmentStateLocation(entityOrderType);
			processUpdate(orderFulfillmentStatePath, fulfillmentState.getName());
		}
	}

	
	/*
		Records a create of the node at the given path, or an update if its value changed.
		Returns the previous value, or null if the node was created or the value is null.
	*/
	private String processUpdate( String updatePath, String updateValue)
		throws OrderDataInvalidException, SAXException
	{
		// A null value skips the lookup and records nothing.
		if (updateValue != null)
		{
			// fetch the node at the path
			DataInstance updateDataInstance = null;

			try
			{
				updateDataInstance = findDataInstance(updatePath);
			}
			catch (OrderDataInvalidException odie)
			{
				// A failed lookup is treated like a missing node, so the value is created instead
				// of updated.
				if (LOG.isDebugEnabled()) LOG.debug("Data instances not yet created at path " + updatePath);
			}

			if (updateDataInstance == null)
			{
				// create
				addCreateNodeSQLData(updatePath, updateValue);
				return null;
			}
			else{  // update
				// Example: if the node holds "A" and the new value is "B", an update from A to B
				// is recorded and "A" is returned; if both are "A", nothing is recorded but "A" is
				// still returned.
				String oldValue = updateDataInstance.getDataValue().toString();

				if (!updateValue.equals(oldValue))
				{
					addUpdateNodeSQLData(updateDataInstance, oldValue, updateValue);
				}

				return oldValue;
			}
		}
		return null;
	}

	/**
	 * Returns the log from the most recent processing call, or null if neither processing method
	 * has run.
	 */
	public FulfillmentStateChangeLog getFulfillmentStateChangeLog()
	{
		return fulfillmentStateChangeLog;
	}

	private void setFulfillmentStateChangeLog( FulfillmentStateChangeLog fulfillmentStateChangeLog)
	{
		this.fulfillmentStateChangeLog = fulfillmentStateChangeLog;
	}
}

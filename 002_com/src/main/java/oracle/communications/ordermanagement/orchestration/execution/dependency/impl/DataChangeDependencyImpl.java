/*
 * Represents a completion dependency between two order components that is tied to a data change.
 * On top of what CompletionDependencyImpl keeps, it carries the keys of the blocking order items,
 * a data change node id, a transition name, a path id and the node's mnemonic path. Both
 * constructors pass the shared fields to the superclass and then set these extra fields. The extra
 * fields are final and are only read back through getters. copyFromCache hands out a clone, so
 * callers work on an object separate from the cached one.
 */
package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import java.util.Collection;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependencyItemDetail;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DataChangeDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;

public class DataChangeDependencyImpl extends CompletionDependencyImpl implements DataChangeDependency
{

	private static final long serialVersionUID = -1130276884908110558L;
	/**
	 * The collection is stored as the reference the caller passed, with no copy.
	 * getBlockingOrderItems returns that same collection, so later changes the caller makes to it
	 * show through here.
	 */
	private final Collection<OrderOrchestrationEntityKey> blockingOrderItems;
	private final long dataChangeNodeId;
	private final String transitionName;
	private final long pathId;
	private final String dataChangeNodeMnemonicPath;

	/**
	 * @param predecessor
	 * @param successor
	 * @param orderItemDetails
	 * @param blockingOrderItems
	 * @param dataChangeNodeId
	 * @param transitionName
	 * @param resolutionDelay
	 * @param pathId
	 * @param dataChangeNodeMnemonicPath
	 */
	public DataChangeDependencyImpl(OrderComponent predecessor, OrderComponent successor,
                                    Set<CompletionDependencyItemDetail> orderItemDetails,
                                    Collection<OrderOrchestrationEntityKey> blockingOrderItems,
                                    long dataChangeNodeId, //
									String transitionName, //
									DependencyResolutionDelay resolutionDelay,
                                    long pathId, String dataChangeNodeMnemonicPath) 
	{
		// A null delay is replaced by the ImmediateResolutionDelay singleton, so the superclass
		// never receives null and the dependency resolves without waiting.
		// DependencyResolutionDelayFactory.newInstance() returns that same singleton.
		super(predecessor, successor, orderItemDetails, resolutionDelay == null ? ImmediateResolutionDelay.getInstance() : resolutionDelay);
		this.blockingOrderItems = blockingOrderItems;
		this.dataChangeNodeId = dataChangeNodeId;
		this.transitionName = transitionName;
		this.pathId = pathId;
		this.dataChangeNodeMnemonicPath = dataChangeNodeMnemonicPath;
	}

	/**
	 * 
	 * @param id
	 * @param predecessor
	 * @param successor
	 * @param orderItemDetails
	 * @param blockingOrderItems
	 * @param dataChangeNodeId
	 * @param transitionName
	 * @param resolutionDelay
	 * @param state
	 * @param targetState
	 * @param targetExpectedTime
	 * @param pathId
	 * @param dataChangeNodeMnemonicPath
	 */
	public DataChangeDependencyImpl(long id, OrderComponent predecessor, //
								OrderComponent successor,
                                Set<CompletionDependencyItemDetail> orderItemDetails,
                                Collection<OrderOrchestrationEntityKey> blockingOrderItems, //
									long dataChangeNodeId, //
									String transitionName, //
									DependencyResolutionDelay resolutionDelay, //
									OrchestrationDependencyState state, //
									OrchestrationDependencyState targetState, //
									long targetExpectedTime,
                                    long pathId, String dataChangeNodeMnemonicPath) 
	{
		// This constructor restores a saved dependency. It also passes the saved id, state, target
		// state and target expected time to the superclass, and applies the same null-delay rule
		// as the other constructor.
		super(id, predecessor, successor, orderItemDetails, resolutionDelay == null ? ImmediateResolutionDelay.getInstance() : resolutionDelay, state, targetState, targetExpectedTime);
		this.blockingOrderItems = blockingOrderItems;
		this.dataChangeNodeId = dataChangeNodeId;
		this.transitionName = transitionName;
		this.pathId = pathId;
		this.dataChangeNodeMnemonicPath = dataChangeNodeMnemonicPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<OrderOrchestrationEntityKey> getBlockingOrderItems()
	{
		return blockingOrderItems;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getDataChangeNodeId()
	{
		return dataChangeNodeId;
	}

	@Override
	public long getPathId() {
		return pathId;
	}

	@Override
	public String getDataChangeNodeMnemonicPath() {
		return dataChangeNodeMnemonicPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTransitionName()
	{
		return transitionName;
	}

	@Override
	public OrderOrchestrationEntity copyFromCache()
	{
		try
		{
			// The checked CloneNotSupportedException is rethrown wrapped in a RuntimeException, so
			// callers of copyFromCache only ever see an unchecked failure.
			return (OrderOrchestrationEntity) this.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

}

/*
 * Keeps the lifecycle of a dependency: its resolution delay, current state, target state and the
 * time the target is expected. With the short constructor a dependency starts CREATED, with target
 * NO_STATE and target time 0. onWaiterStart asks the delay for its ready time and moves to DELAYED
 * with target RESOLVED at that time. onBlockerRelease then marks it RESOLVED.
 * isBlockingPredecessor and isReleased look only at the current state. The setters store states
 * exactly as given, so callers must follow the transitions allowed by
 * OrchestrationDependencyState.
 */
package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.impl.AbstractOrchestrationEntityImpl;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Base class for all dependency implementations. All dependencies carry a resolution delay,
 * a state and a target state.
 */
public abstract class AbstractOrchestrationDependencyImpl extends AbstractOrchestrationEntityImpl
    implements OrchestrationDependency {

  private static final long serialVersionUID = 8054398328659310063L;

  /**
   * The constructors never leave this null. getResolutionDelay, onWaiterStart and clone all call
   * methods on it.
   */
  private DependencyResolutionDelay resolutionDelay;
  
  private OrchestrationDependencyState state;

  private OrchestrationDependencyState targetState;

  /**
   * Milliseconds at which targetState is expected to be reached; the short constructor sets it to
   * 0.
   */
  private long targetExpectedTime;

  /**
   * Creates an {@link AbstractOrchestrationDependencyImpl}.
   */
  public AbstractOrchestrationDependencyImpl(OrderOrchestrationEntityKey key,
      DependencyResolutionDelay resolutionDelay) {
    this(key, resolutionDelay, OrchestrationDependencyState.CREATED, OrchestrationDependencyState.NO_STATE, 0 /* targetTime */);
  }
  
  
  /**
   * Creates an {@link AbstractOrchestrationDependencyImpl}.
   */
  public AbstractOrchestrationDependencyImpl(OrderOrchestrationEntityKey key,
      DependencyResolutionDelay resolutionDelay, OrchestrationDependencyState state, OrchestrationDependencyState targetState, long targetExpectedTime) {
    super(key);
    // A null delay becomes the shared immediate delay, so later calls on it need no null check.
    this.resolutionDelay = resolutionDelay == null ? ImmediateResolutionDelay.getInstance() : resolutionDelay;
    setState(state, targetState, targetExpectedTime);
  }

  @Override
  public DependencyResolutionDelay getResolutionDelay() {
    return resolutionDelay;
  }
  
  @Override
  public OrchestrationDependencyState getState() {
    return state;
  }

  @Override
  public OrchestrationDependencyState getTargetState() {
    return targetState;
  }
  
  @Override
  public long getTargetStateExpectedTime() {
    return targetExpectedTime;
  }
    
  /**
   * Changes only the current state, so the target state and target time keep their earlier values.
   * After onBlockerRelease, a dependency that went through onWaiterStart still shows target
   * RESOLVED and its time.
   */
  public void setState(OrchestrationDependencyState state) {
    this.state = state;
  }
  
  @Override
  public void setState(OrchestrationDependencyState state, OrchestrationDependencyState targetState, long targetExpectedTime) {
    setState(state);
    this.targetState = targetState;
    this.targetExpectedTime = targetExpectedTime;
  }
  
  @Override
  public void setResolutionDelay(DependencyResolutionDelay resolutionDelay) {
    this.resolutionDelay = resolutionDelay;
  }
  
  // Lifecycle methods for event handlers
  /**
   * {@inheritDoc}.
   */
  @Override
  public void onWaiterStart() {
    // Force the delay's times to be determined
    long resolutionTime = getResolutionDelay().computeTime();
    // The delay's ready time becomes the target time. For example, a delay ready at 5000 leaves
    // the state DELAYED, the target RESOLVED and the target time 5000.
    setState(OrchestrationDependencyState.DELAYED, OrchestrationDependencyState.RESOLVED, resolutionTime);
  }

  /** {@inheritDoc} */
  @Override
  public void onBlockerRelease() {
    setState(OrchestrationDependencyState.RESOLVED);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isBlockingPredecessor() {
    // Only RESOLVED stops blocking; CREATED, DELAYED, DELETED and NO_STATE all count as blocking.
    // A null state would throw a NullPointerException here.
    if(getState().equals(OrchestrationDependencyState.RESOLVED)) {
      return false;
    } else {
      return true;
    }
  }
  /** {@inheritDoc} */
  @Override
  public boolean isReleased() {
    // Return true if the dependency processing has started for this dependency
    if (getState().equals(OrchestrationDependencyState.DELAYED) ||
        getState().equals(OrchestrationDependencyState.RESOLVED)) {
      // Released means processing has begun, so only DELAYED and RESOLVED count. CREATED, DELETED
      // and NO_STATE are not released.
      return true;
    } else {
      return false;
    }
  }
  
    
  @Override
  public Object clone() throws CloneNotSupportedException {
    AbstractOrchestrationDependencyImpl cloneObj = (AbstractOrchestrationDependencyImpl) super.clone();
    // The copy gets its own delay through copyFromCache, so changing one object's delay fields
    // does not reach the other. The remaining fields come from super.clone.
    cloneObj.resolutionDelay = resolutionDelay.copyFromCache();
    return cloneObj;
  }
  
  
  public String toString() {
    return new ToStringBuilder(this)
      .appendSuper(super.toString())
      .append("resolutionDelay", getResolutionDelay())
      .append("state", getState())
      .append("targetState", getTargetState())
      .append("targetStateExpectedTime", getTargetStateExpectedTime())
      .toString();
  }
  
}

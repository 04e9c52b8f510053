/*
 * Holds the shared state of a dependency resolution delay: a computation state that starts as
 * PENDING, the ready and started times, and a duration. The time getters refuse to answer until
 * the state is COMPUTED. A subclass must fill readyTimeMillis and startedTimeMillis and then call
 * setState(State.COMPUTED) before anyone reads them. computeTime here only returns the ready time,
 * so on this base class it fails while still PENDING. equals, hashCode and toString read the raw
 * fields, so they work in either state.
 */
package oracle.communications.ordermanagement.orchestration.execution.dependency.impl;

import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.xmlbeans.GDuration;

/**
 * Abstract base class for dependency resolution delays. See
 * more about the time definitions in {@linkplain DependencyResolutionDelay}
 */
public abstract class AbstractDependencyResolutionDelay implements DependencyResolutionDelay {

  private static final long serialVersionUID = 2774920311605068146L;

  private State state;
  
  protected long readyTimeMillis;
  
  protected long startedTimeMillis;
  
  protected GDuration duration;
  
  /**
   * Package-private, so only classes in this package can extend it. Every new instance starts
   * PENDING, so the time getters fail until a subclass computes the times.
   */
  AbstractDependencyResolutionDelay() {
    // Start this partial DependencyResolutionDelay in the pending mode 
    setState(State.PENDING);
  }
  
  /**
   * Guards the time getters: any state other than COMPUTED, including null, fails this check with
   * the message below.
   */
  protected void validateComputedState() {
    Validate.isTrue(getState() == State.COMPUTED,
        "Time has not been computed.");
  }
  
  protected void setState(State state) {
    this.state = state;
  }

  public State getState() {
    return state;
  }
  
  
  public long getReadyTimeMillis() {
    validateComputedState();
    return readyTimeMillis;
  }

  public long getStartedTimeMillis() {
    validateComputedState();
    return startedTimeMillis;
  }
  
  public GDuration getDuration() {
    return duration;
  }

  /**
   * Only reads the ready time, so it succeeds only if a subclass has already reached COMPUTED or
   * overrides this method.
   */
  public long computeTime() {
    return getReadyTimeMillis();
  }
  
  

  /**
   * {@inheritDoc}
   */
  @Override
  public DependencyResolutionDelay copyFromCache() {
    try {
      // DependencyResolutionDelay extends Cloneable, so Object.clone gives a shallow copy: the
      // state and both times are copied by value, and the duration object is shared with the
      // original.
      return (DependencyResolutionDelay) clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
  

  @Override
  public boolean isMergeable() {
    // Every delay of this base type says it is mergeable, but the merge below keeps this delay as
    // it is and ignores the existing one.
    return true;
  }
  
  
  @Override
  public DependencyResolutionDelay mergeExistingResolutionDelay(DependencyResolutionDelay  existingResolutionDelay) {
    return this;
  }

  /**
   * State and the two times are compared directly by field, bypassing the getters that would throw
   * while PENDING. hashCode uses the same fields.
   */
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof AbstractDependencyResolutionDelay) {
      final AbstractDependencyResolutionDelay that = (AbstractDependencyResolutionDelay) obj;
      // The instanceof check is on the base class, so delays of different subclasses count as
      // equal when all four fields match. For example, two PENDING delays with zero times and
      // equal durations are equal.
      return new EqualsBuilder()
        .append(this.state, that.state)
        .append(this.startedTimeMillis, that.startedTimeMillis)
        .append(this.readyTimeMillis,   that.readyTimeMillis)
        .append(this.duration,          that.duration)
        .isEquals();
    } else {
      return false;
    }
  }
  
  public int hashCode() {
    return new HashCodeBuilder()
      .append(state)
      .append(startedTimeMillis)
      .append(readyTimeMillis)
      .append(duration)
      .toHashCode();
  }

  public String toString() {
    // The times come straight from the fields, not the getters, so printing a PENDING delay does
    // not throw.
    return new ToStringBuilder(this)
    .appendSuper(super.toString())
    .append("state", getState())
    .append("readyTimeMillis", readyTimeMillis)
    .append("startedTimeMillis", startedTimeMillis)
    .append("duration", getDuration())
    .toString();
  }
}

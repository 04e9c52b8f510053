package oracle.communications.ordermanagement.orchestration.execution.dependency;

import java.io.Serializable;

import oracle.communications.ordermanagement.orchestration.execution.dependency.valueobject.DependencyResolutionDelayValue;

import org.apache.xmlbeans.GDuration;

/**
 * Interface for delays on dependency resolutions.
 */
public interface DependencyResolutionDelay extends Cloneable, Serializable {
  
  /**
   * Default unknown time for the {@link DependencyResolutionDelay}'s.
   */
  long UNKNOWN_TIME_MILLIS = -1;

  /**
   * Gets the expected start time in milliseconds.
   * 
   * @return The expected start time in milliseconds.
   */
  long getStartedTimeMillis();

  /**
   * Gets the expected ready time in milliseconds.
   * 
   * @return The expected ready time in milliseconds.
   */
  long getReadyTimeMillis();

  /**
   * Gets the duration of the delay.
   * 
   * @return The duration of the delay
   */
  GDuration getDuration();
  
  /**
   * Computes the ready time of this {@link DependencyResolutionDelay}.
   * 
   * @return The ready time in milliseconds.
   */
  long computeTime();
  
  /**
   * Gets the {@link State} of this delay.
   * 
   * @return The {@link State} of this delay.
   */
  State getState();

  /**
   * Clones this delay. This is used when handing this delay back into the orchestration's caches.
   * 
   * @return A copy of this delay.
   */
  DependencyResolutionDelay copyFromCache();

  /**
   * Gets the persistent value object for this {@link DependencyResolutionDelay}.
   * 
   * @return The persistent value object for this {@link DependencyResolutionDelay}.
   */
  DependencyResolutionDelayValue getValueObject();

  /**
   * Checks whether this delay is mergeable.
   * @return Whether this delay is mergeable. 
   */  
  boolean isMergeable();
  
  /**
   * Attempts to merge this delay with the provided existing delay.
   * 
   * @param existingResolutionDelay 
   *          The delay to merge into this delay.
   * @return this DependencyResolutionDelay after merging. if no merge happens, 
   *          the returned object is the same as this.
   */
  DependencyResolutionDelay mergeExistingResolutionDelay(DependencyResolutionDelay existingResolutionDelay);

  /**
   * Enumeration holding whether this {@link DependencyResolutionDelay} has had its delay times computed.
   */
  public enum State {

    /**
     * Default state for a new {@link DependencyResolutionDelay}. This {@link DependencyResolutionDelay} instance does not
     * have its time computed.
     */
    PENDING,

    /**
     * This {@link DependencyResolutionDelay}'s times have been evaluated.
     */
    COMPUTED
  };

}

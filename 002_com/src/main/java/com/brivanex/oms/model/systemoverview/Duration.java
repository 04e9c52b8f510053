/*
 * Holds a duration as a long together with a flag saying whether it is schedule-based. The flag
 * stays false unless the two-argument constructor sets it.
 */
package com.brivanex.oms.model.systemoverview;

public class Duration {

  long duration = 0;

  boolean ifScheduleBased = false;

  public Duration(long aValue) {
    this.duration = aValue;
  }

  public Duration(long aValue, boolean aBoolean) {
    this.duration = aValue;
    this.ifScheduleBased = aBoolean;
  }

  public long getDuration() {
    return this.duration;
  }

  public boolean getIfScheduleBased() {
    return this.ifScheduleBased;
  }

  /**
   * Prints only the number and leaves the flag out.
   */
  public String toString() {
    return String.valueOf(duration);
  }
}

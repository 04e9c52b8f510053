package oracle.communications.ordermanagement.orchestration.execution.dependency.impl.valueobject;

import oracle.communications.ordermanagement.orchestration.execution.dependency.valueobject.DependencyResolutionDelayValue;

import org.apache.xmlbeans.GDuration;

/**
 * Fixed snapshot of a dependency resolution delay: its type, the time it is ready at and its
 * duration, which may be null for delays without one.
 */
public class DependencyResolutionDelayValueImpl implements DependencyResolutionDelayValue {

  private static final long serialVersionUID = 2747718400592389313L;

  /**
   * Kept in milliseconds exactly as given.
   */
  private final long readyTimeMillis;

  private final GDuration duration;

  private final Type type;

  public DependencyResolutionDelayValueImpl(long readyTimeMillis, GDuration duration, Type type) {
    this.readyTimeMillis = readyTimeMillis;
    // May be null. GDuration is immutable, so sharing it keeps the snapshot fixed.
    this.duration = duration;
    this.type = type;
  }

  @Override
  public long getReadyTimeMillis() {
    return readyTimeMillis;
  }

  @Override
  public GDuration getDuration() {
    return duration;
  }

  @Override
  public Type getType() {
    return type;
  }

}

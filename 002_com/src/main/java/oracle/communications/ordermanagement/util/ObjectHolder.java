package oracle.communications.ordermanagement.util;

/**
 * Mutable holder of one object, used to return a value out of a visitor or an anonymous class.
 *
 * @param <T> the type of the held object
 */
public class ObjectHolder<T> {

  private T object;

  /**
   * Starts empty (holding null).
   */
  public ObjectHolder() {
  }

  public ObjectHolder(final T object) {
    this.object = object;
  }

  public T getObject() {
    return object;
  }

  /**
   * Unlike replaceIfNotNull, this stores null too.
   */
  public void setObject(final T object) {
    this.object = object;
  }

  /**
   * Replaces the held object with the given one, unless the given one is null.
   */
  public void replaceIfNotNull(final T object) {
    // Lets a visitor keep the last non-null result it saw. A null never clears an earlier value.
    if (object != null) {
      this.object = object;
    }
  }
}

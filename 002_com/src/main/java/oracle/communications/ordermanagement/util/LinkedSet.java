package oracle.communications.ordermanagement.util;

import java.util.LinkedHashSet;

/**
 * A set that keeps its elements in insertion order; adding an element already present keeps its
 * first position.
 *
 * @param <E> the element type
 */
public class LinkedSet<E> extends LinkedHashSet<E> {

  private static final long serialVersionUID = 2384765020416338590L;

  /**
   * Starts empty with the LinkedHashSet defaults. There is no copy or capacity constructor.
   */
  public LinkedSet() {
    super();
  }
}

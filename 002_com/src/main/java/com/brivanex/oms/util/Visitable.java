package com.brivanex.oms.util;

/**
 * This interface describes how a visitable object behaves.
 * Visitable means some hierarchical structure
 * that must be iterated over by some type of visitor.
 */
public interface Visitable {

  /**
   * The implementation decides how to walk its own structure and which visitor methods to call.
   */
  void accept(Visitor visitor);

}

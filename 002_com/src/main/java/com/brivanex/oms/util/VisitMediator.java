package com.brivanex.oms.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class is a facade that provides a simpler mechanism for a client
 * to use the Visitor.
 */
public final class VisitMediator {
  private VisitMediator() {}

  /**
   * Every element must implement Visitable, or the cast throws ClassCastException.
   */
  public static final void visit(Collection visitables, Visitor visitor) {
    visit(visitables.iterator(), visitor);
  }

  public static final void visit(Iterator visitables, Visitor visitor) {
    while (visitables.hasNext()) {
      // The cast fails on the first element that is not Visitable, and the elements before it have
      // already been visited.
      Visitable visitable = (Visitable) visitables.next();
      visitable.accept(visitor);
    }
  }

  /**
   * Unlike visit, this takes any Object and needs no cast.
   */
  public static final void visitObjects(Iterator objects, ObjectVisitor visitor) {
    while (objects.hasNext()) {
      Object visitee = objects.next();
      visitor.visitObject(visitee);
    }
  }
  public static final void visitObjects(Collection objects, ObjectVisitor visitor) {
    visitObjects(objects.iterator(), visitor);
  }



}

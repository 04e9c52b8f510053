package oracle.communications.ordermanagement.entity.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a tree of entity nodes depth first: a node comes before its children, and children come
 * in the order they were added. The start node is the first node returned.
 */
public class EntityTreeNodeIterator<T extends EntityNode> implements Iterator<EntityTreeNode<T>> {

  /**
   * Nodes not yet returned, with the next one on top.
   */
  private final Deque<EntityTreeNode<T>> pending = new ArrayDeque<EntityTreeNode<T>>();

  public EntityTreeNodeIterator(EntityTreeNode<T> root) {
    // ArrayDeque rejects null, so a null root throws NullPointerException here.
    pending.push(root);
  }

  @Override
  public boolean hasNext() {
    return !pending.isEmpty();
  }

  @Override
  public EntityTreeNode<T> next() {
    if (pending.isEmpty()) {
      throw new NoSuchElementException();
    }
    EntityTreeNode<T> node = pending.pop();
    // Pushed last child first, so the first child is the next one popped.
    List<EntityTreeNode<T>> children = node.getChildren();
    // Example: children A, B, C are pushed C, B, A. A's own children land on top of B, so A's
    // whole subtree comes before B.
    for (int index = children.size() - 1; index >= 0; index--) {
      pending.push(children.get(index));
    }
    return node;
  }

  /**
   * The tree is only read through this iterator.
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException("remove");
  }
}

/*
 * Builds a tree of entity nodes in which each node also keeps a flat index of itself and of every
 * descendant added through addChild, so findTreeNode can search a whole subtree without walking
 * the children lists. addChild links the new node to its parent, then pushes it into the index of
 * that parent and of each ancestor up to the root.
 */
package oracle.communications.ordermanagement.entity.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EntityTreeNode<T extends EntityNode>  implements Iterable<EntityTreeNode<T>>{
  
  private T data;
  private EntityTreeNode<T> parent;
  private final List<EntityTreeNode<T>> children = new LinkedList<EntityTreeNode<T>>();
  private final List<EntityTreeNode<T>> treeIndex = new LinkedList<EntityTreeNode<T>>();
 
  public EntityTreeNode(T data) {
      this.data = data;
      this.treeIndex.add(this);
  }
 
  public EntityTreeNode<T> addChild(T child) {
    EntityTreeNode<T> childNode = new EntityTreeNode<T>(child);
    childNode.parent = this;
    this.children.add(childNode);
    registerChildForSearch(childNode);
    return childNode;
  }
 
  public boolean isRoot() {
      return parent == null;
  }
 
  public boolean isLeaf() {
      return children.isEmpty();
  }
 
  public int getLevel() {
      return this.isRoot() ? 0 : parent.getLevel() + 1;
  }
  
  
  /**
   * Walks up the parent chain: with root A and child B, calling B.addChild(C) adds C to B's index
   * and then to A's, so both can find C.
   */
  private void registerChildForSearch(EntityTreeNode<T> node) {
    treeIndex.add(node);
    if (parent != null) {
      parent.registerChildForSearch(node);
    }
  
  }
 
  /**
   * Linear scan in insertion order, so the node itself is checked before its descendants; returns
   * null when no indexed node has non-null data with that id.
   */
  public EntityTreeNode<T> findTreeNode(long id) {
    for(EntityTreeNode<T> element : treeIndex) {
      if (element != null && element.getData() != null) {
        long nodeId = element.getData().getId();
        if (nodeId == id)
          return element;
      }
    }
    return null;
  
  }
 
  @Override
  public String toString() {
    return data != null ? data.toString() : "[data null]";
  
  }

    @Override
    public Iterator<EntityTreeNode<T>> iterator() {
        return new EntityTreeNodeIterator<T>(this);
    }

  public List<EntityTreeNode<T>> getChildren() {
    return children;
  
  }

  public T getData() {
    return data;
  
  }

  public void setData(T data) {
    this.data = data;
  
  }

  public EntityTreeNode<T> getParent() {
    return parent;
  
  }

  public void setParent(EntityTreeNode<T> parent) {
    this.parent = parent;
  
  }




}

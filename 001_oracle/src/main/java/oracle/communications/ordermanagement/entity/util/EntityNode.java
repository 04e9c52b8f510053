package oracle.communications.ordermanagement.entity.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity in a hierarchy, known by its id, the id of its parent and the ids of its children.
 * The parent id is -1 until set.
 */
public class EntityNode {

  private final long id;

  /**
   * -1 marks a node whose parent was never set.
   */
  private long parentId = -1L;

  private final List<Long> children = new ArrayList<Long>();

  public EntityNode(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public long getParentId() {
    return parentId;
  }

  public void setParentId(long parentId) {
    this.parentId = parentId;
  }

  /**
   * The child ids in the order they were added.
   */
  public List<Long> getChildren() {
    // The live list: changes made through it change the node.
    return children;
  }

  public void addChildren(List<Long> childIds) {
    // Duplicates are kept, and the ids are appended in the order given.
    children.addAll(childIds);
  }
}

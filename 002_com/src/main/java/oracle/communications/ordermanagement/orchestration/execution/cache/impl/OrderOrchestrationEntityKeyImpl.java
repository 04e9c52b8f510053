/*
 * Value key for cached orchestration entities, where equality, hashing and ordering all use order
 * id, then node index, then type string. The hash is computed once in the constructor and again
 * when the key is deserialized, because the transient field comes back as zero. The custom
 * readObject accepts streams that use either the full field names or the names a, b and c.
 */
package oracle.communications.ordermanagement.orchestration.execution.cache.impl;

import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OrderOrchestrationEntityKeyImpl
  implements OrderOrchestrationEntityKey
{
  private static final long serialVersionUID = 969720359695278033L;
  private static final Log log = LogFactory.getLog(OrderOrchestrationEntityKeyImpl.class);
  private long orderID;
  private long nodeIndex;
  private String keyType;
  /**
   * Holds the cached hash. It is transient, so it is not written to the stream, which is why
   * readObject must recompute it.
   */
  private transient int hashCode;
  
  public OrderOrchestrationEntityKeyImpl(long orderID, long nodeIndex, String keyType)
  {
    this.nodeIndex = nodeIndex;
    this.orderID = orderID;
    this.keyType = keyType;
    this.hashCode = computeHashCode(orderID, nodeIndex, keyType);
  }
  
  public long getOrderID()
  {
    return orderID;
  }
  
  public long getNodeIndex()
  {
    return nodeIndex;
  }
  
  public String getKeyType()
  {
    return keyType;
  }
  
  public String toString()
  {
    // Shows orderID, nodeIndex and keyType only, because ReflectionToStringBuilder skips transient
    // fields by default and so leaves out hashCode.
    return ReflectionToStringBuilder.toString(this);
  }
  
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    // The class is final, so only another instance of this class can be equal. A different
    // OrderOrchestrationEntityKey implementation with the same values is not equal, even though
    // compareTo returns 0 for it.
    if (!(obj instanceof OrderOrchestrationEntityKeyImpl))
        return false;
      OrderOrchestrationEntityKeyImpl that = (OrderOrchestrationEntityKeyImpl)obj;
      return new EqualsBuilder()
      		.append(this.getOrderID(), that.getOrderID())
      		.append(this.getNodeIndex(), that.getNodeIndex())
      		.append(this.getKeyType(), that.getKeyType())
      		.isEquals();
  }
  
  private int computeHashCode(long orderID, long nodeIndex, String keyType)
  {
    return new HashCodeBuilder().append(orderID).append(nodeIndex).append(keyType).toHashCode();
  }
  
  public int hashCode()
  {
    return this.hashCode;
  }
 
  public final int compareTo(OrderOrchestrationEntityKey o)
  {
      OrderOrchestrationEntityKey otherKey = o;
    // Compares order id first, then node index, then type string. For example, (5, 2, "X") sorts
    // before (5, 3, "A") because node index decides before type is looked at. A null keyType sorts
    // before a non-null one.
    return new CompareToBuilder().append(getOrderID(), otherKey.getOrderID()).append(getNodeIndex(), otherKey.getNodeIndex()).append(getKeyType(), otherKey.getKeyType()).toComparison();
  }
  
  private void readObject(ObjectInputStream ois)
    throws IOException, ClassNotFoundException
  {
    ObjectInputStream.GetField fields = ois.readFields();
    // A missing orderID field yields the default 0L, which selects the a/b/c branch. A stream
    // whose orderID really is 0 also takes that branch.
    this.orderID = fields.get("orderID", 0L);
    // Streams written by older versions use the short field names
    if (this.orderID == 0L)
    {
      this.orderID = fields.get("a", 0L);
      this.nodeIndex = fields.get("b", 0L);
      this.keyType = ((String)fields.get("c", null));
    }
    else
    {
      this.orderID = fields.get("orderID", 0L);
      this.nodeIndex = fields.get("nodeIndex", 0L);
      this.keyType = ((String)fields.get("keyType", null));
    }
    // This must run after all three fields are set, since the hash covers all of them.
    this.hashCode = computeHashCode(this.orderID, this.nodeIndex, this.keyType);
    if (log.isDebugEnabled()) {
      log.debug("deserializing the OrderOrchestrationEntiryKeyImpl. Values of fields orderID: " + this.orderID + " nodeIndex: " + this.nodeIndex + " keyType: " + this.keyType);
    }
  }
}

/*
 * Immutable cache key for an orchestration entity, built from an order ID, a node index and a key
 * type string. Equality, hash code and ordering all use these three fields in the same order. Keys
 * therefore sort by order ID, then node index, then type, and equal keys compare as zero. The hash
 * is computed once in the constructor, since every field is final.
 */
package oracle.communications.ordermanagement.orchestration.execution.cache.impl;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public final class OrderOrchestrationEntityKeyImpl implements OrderOrchestrationEntityKey
{
    private static final long serialVersionUID = 969720359695278033L;
    
    private final long orderID;
    private final long nodeIndex;
    private final String keyType;
    /**
     * Caching the hash is sound only because all three inputs are final and never change after
     * construction.
     */
    private final int hashCode;
    
    public OrderOrchestrationEntityKeyImpl( long orderID, long nodeIndex, String keyType )
    {
        this.nodeIndex = nodeIndex;
        this.orderID = orderID;
        this.keyType = keyType;
        this.hashCode = computeHashCode( orderID, nodeIndex, keyType );
    }
    
    public long getOrderID(  )
    {     
        return orderID;
    }
       
    public long getNodeIndex( )
    {
        return nodeIndex;
    }
    
    public String getKeyType( ) 
    {
        return keyType;
    }
    
    public String toString( )
    {       
        // Prints every instance field by reflection, including the cached hashCode value.
        return ReflectionToStringBuilder.toString( this );       
    }
    
    public boolean equals( final Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        else if ( ! ( obj instanceof OrderOrchestrationEntityKeyImpl ) )
        {
            // This branch also catches null, since instanceof is false for null.
            return false;
        }
        else
        {
            final OrderOrchestrationEntityKeyImpl that = ( OrderOrchestrationEntityKeyImpl ) obj;
            // EqualsBuilder compares keyType with equals and treats two null key types as equal.
            return new EqualsBuilder( )
                .append( this.getOrderID(  ), that.getOrderID(  ) )
                .append( this.getNodeIndex(  ), that.getNodeIndex(  ) )
                .append( this.getKeyType(  ), that.getKeyType(  ) )
                .isEquals(  );
        }
    }
    
    private int computeHashCode( final long orderID, final long nodeIndex, final String keyType )
    {
        return new HashCodeBuilder( )
           .append( orderID )
           .append( nodeIndex )
           .append( keyType )
           .toHashCode(  );
    }
    
    public int hashCode( )
    {
        return hashCode;
    }
    
    public final int compareTo( final OrderOrchestrationEntityKey other )
    {
        final OrderOrchestrationEntityKey otherKey  = (OrderOrchestrationEntityKey) other;        
        // CompareToBuilder stops at the first non-zero field. For example, (5, 2, "A") against (5,
        // 3, "A") gives a negative result from the node index, and keyType is never looked at. A
        // null keyType sorts before a non-null one.
        return new CompareToBuilder()
          .append( getOrderID(  ), otherKey.getOrderID() )
          .append( getNodeIndex(  ), otherKey.getNodeIndex() )
          .append( getKeyType(  ), otherKey.getKeyType() )
          .toComparison(  );
    }

}

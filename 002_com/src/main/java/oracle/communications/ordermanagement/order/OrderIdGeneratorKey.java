/*
 * Identifies an order id generator by partitioning realm id and db instance. Both fields are final
 * and both take part in equals and hashCode, so two keys with the same pair are equal and hash
 * alike when used as map keys.
 */
package oracle.communications.ordermanagement.order;

import java.io.Serializable;

public final class OrderIdGeneratorKey
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long partitioningRealmId;
    private final int dbInstance;

    public OrderIdGeneratorKey( long partitioningRealmId, int dbInstance )
    {
        this.partitioningRealmId = partitioningRealmId;
        this.dbInstance = dbInstance;
    }

    public long getPartitioningRealmId()
    {
        return this.partitioningRealmId;
    }

    public int getDbInstance()
    {
        return this.dbInstance;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.dbInstance;
        // Folds the long realm id into an int by XOR-ing its upper and lower 32 bits, the same mix
        // that Long.hashCode uses.
        result = prime * result
                + (int) (this.partitioningRealmId ^ (this.partitioningRealmId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires an exact class match; the class is final, so no subclass instance can reach
        // this point.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        OrderIdGeneratorKey other = (OrderIdGeneratorKey) obj;
        if (this.dbInstance != other.dbInstance)
        {
            return false;
        }
        if (this.partitioningRealmId != other.partitioningRealmId)
        {
            return false;
        }
        return true;
    }
}

/*
 * Hands out order ids for one partitioning realm from a block reserved in the database, and
 * fetches a new block when the current one runs out. getNextOrderId draws ids under a shared read
 * lock using an atomic counter, so many threads can draw at once. When the id drawn passes the
 * block's end, reload takes the write lock, checks again, and lets load fetch a new block through
 * the proxy with retries. The counter, the block range and the db instance are shared state, and
 * load is the only place that replaces them.
 */
package oracle.communications.ordermanagement.order;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.createorder.GetAvailableOrderIdBlockProxy;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;

import org.apache.commons.lang3.Range;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderIdGenerator
{
    private static final Log LOG = LogFactory.getLog( OrderIdGenerator.class );
    /**
     * Retries allowed after the first failure, so load makes at most four attempts before it
     * throws.
     */
    private static final int MAX_RETRIES = 3;
    
    private final ReadWriteLock orderIdLock = new ReentrantReadWriteLock();

    /**
     * Next id to hand out; 0 means no block has been loaded yet, which isLoaded relies on.
     */
    private final AtomicLong nextOrderId = new AtomicLong( 0 );
    /**
     * Starts at (-1,-1), so the first getNextOrderId sees 0 > -1 and loads a block before it hands
     * out any id.
     */
    private Range<Long> orderIdBlockRange = Range.between( Long.valueOf(-1), Long.valueOf(-1) );
    private int dbInstance = 0;

    private long partitioningRealmId;
    private RealmType.Enum realmType;

    public OrderIdGenerator( long partitioningRealmId, RealmType.Enum realmType )
    {
        this.partitioningRealmId = partitioningRealmId;
        this.realmType = realmType;
    }

    public int getDBInstance() {
        return this.dbInstance;
    }

    public long getPartitioningRealmId() {
        return this.partitioningRealmId;
    }

    public RealmType.Enum getRealmType() {
        return this.realmType;
    }

    public long getNextOrderId() throws OMSException
    {
        long result;
        long maxOrderId;
        try
        {
            orderIdLock.readLock().lock();

            result = nextOrderId.get();
            maxOrderId = orderIdBlockRange.getMaximum();
        
            // Increments only while the counter is still inside the block, and the id actually
            // taken is checked again below. With block (100,199) and the counter at 199, two
            // threads can both pass this test: one gets 199 and the other 200, and the second
            // reloads instead of returning an id outside the block.
            if( result <= maxOrderId )
            {
                result = nextOrderId.getAndIncrement();
            }
        }
        finally
        {
            orderIdLock.readLock().unlock();
        }

        // Outside of the lock-hold
        if( result > maxOrderId )
        {
            // Runs after the read lock is released, because a ReentrantReadWriteLock cannot
            // upgrade a held read lock to the write lock. The recursive call then draws from the
            // new block.
            reload( false );
            return getNextOrderId();
        }
        return result;
    }
    

    public long getLatestOrderId()
    {
        // Reads -1 before any block is loaded.
        return nextOrderId.get() - 1;
    }

    public Range<Long> getOrderIdBlockRange()
    {
        return orderIdBlockRange;
    }

    public void tryReload( boolean forced )
    {
        tryReload( null, forced );
    }

    /**
     * Returns false instead of throwing when loading fails; forced fetches a new block even if the
     * current one is not used up.
     */
    public boolean tryReload( Map<Integer,Long> maxUsedOrderIds, boolean forced )
    {
        try {
            this.reload( maxUsedOrderIds, forced );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean isLoaded()
    {
        return this.nextOrderId.get() != 0;
    }

    private boolean needsReload()
    {
        return nextOrderId.get() > orderIdBlockRange.getMaximum();
    }

    private void reload( boolean forced ) 
        throws OMSException
    {
        this.reload( null, forced );
    }

    private void reload( Map<Integer,Long> maxUsedOrderIds, boolean forced ) 
        throws OMSException
    {
        // Exclusive lock while (re)loading
        try
        {
            this.orderIdLock.writeLock().lock();

            // Checked again under the write lock, so when several threads find the block
            // exhausted, only the first fetches a new one.
            if( forced || this.needsReload() )
            {
                if( LOG.isDebugEnabled() )
                {
                    LOG.debug( "Order id generator #" + this.partitioningRealmId 
                        + ": (Re)loading with forced=" + forced );
                }
                this.load( maxUsedOrderIds );
            }
        }
        finally
        {
            this.orderIdLock.writeLock().unlock();
        }
    }

    // NB, can only be called from within an exclusive lock
    private void load( Map<Integer,Long> maxUsedOrderIds ) 
            throws OMSException 
    {
        final long latestOrderId = this.getLatestOrderId();
        int retries = 0;

        while( true ) // Retry loop
        {
            // Get in a new block
            GetAvailableOrderIdBlockProxy orderIdProxy = 
                new GetAvailableOrderIdBlockProxy( this.partitioningRealmId );

            try
            {
                // If we have a reason to believe the current max order id has been used, pass it
                // along.
                if( latestOrderId > 0 || ( maxUsedOrderIds != null && !maxUsedOrderIds.isEmpty() ) )
                {
                    // The connected DB instance is queried, since dbInstance may not be initialized yet.
                    int connectedTo = getDBInstanceFromDB();
                    // The local last id is reported only if the block came from the instance this
                    // connection uses; otherwise 0 is reported, raised to the map's entry if there
                    // is one. Example: dbInstance 1, connected to 2, latestOrderId 500, map {2:
                    // 300} gives 300 for instance 2.
                    long maxUsedOrderById = this.dbInstance == connectedTo ? latestOrderId : 0L;

                    if( maxUsedOrderIds != null && maxUsedOrderIds.containsKey( connectedTo )  )
                    {
                        maxUsedOrderById = Math.max( maxUsedOrderById, maxUsedOrderIds.get( connectedTo ) );
                    }
                    orderIdProxy.setMaxUsedOrderId( connectedTo, maxUsedOrderById );
                }

                orderIdProxy.execute();
                
                // The instance, counter and range are replaced together under the write lock, so
                // getNextOrderId never pairs a counter from one block with another block's range.
                this.dbInstance = orderIdProxy.getDBInstance();

                this.nextOrderId.set( orderIdProxy.getNextAvailableOrderId() );
                this.orderIdBlockRange = Range.between( 
                    orderIdProxy.getFirstOrderId(), 
                    orderIdProxy.getLastOrderId() );
                
                LOG.info( "Order id generator #" + this.partitioningRealmId 
                    + ": Loaded order Id block ("
                    + orderIdBlockRange.getMinimum() + ", " + orderIdBlockRange.getMaximum()
                    + "). The next available order Id is "
                    + this.nextOrderId.get()
                    + "." );

                return;
            }
            catch( ProxyException t )
            {
                // The first three failures fall through to the one-second sleep and retry; the
                // fourth wraps the proxy error and throws it.
                if( ++retries > MAX_RETRIES )
                {
                    throw new OMSException( t.getMessage(), t );
                }
                
                LOG.warn( "Order id generator #" + this.partitioningRealmId
                    + ": Failed to retrieve to load order ID block from the DB; will retry",
                    t );
            }
            catch( RuntimeException t )
            {
                if( ++retries > MAX_RETRIES )
                {
                    throw t;
                }
                
                LOG.warn( "Order id generator #" + this.partitioningRealmId
                    + ": Failed to retrieve to load order ID block from the DB; will retry",
                    t );
            }
            finally
            {
                orderIdProxy.closeQuietly();
            }
            
            try
            {
                Thread.sleep( 1000L );
            }
            catch( InterruptedException e )
            {
                throw new OMSException( "Order id generator #" + this.partitioningRealmId
                    + ": Interrupted while trying to load order ID block from the DB", e );
            }
        }
    }
    
    /**
     * Asks the database session which instance the connection uses. SQL errors are wrapped as
     * ProxyException so that load counts them as retryable failures.
     */
    private static int getDBInstanceFromDB() throws ProxyException
    {
        DataProxy dProxy = new DataProxy();
        ResultSet rSet = null;
        try
        {
            dProxy.setSQLString( "select sys_context('USERENV', 'INSTANCE') from dual" );
            rSet = dProxy.execute();
            rSet.next();
            return rSet.getInt( 1 );
        }
        catch( SQLException e )
        {
            throw new ProxyException( e.getMessage(), e );
        }
        finally
        {
            try
            {
                dProxy.closeResultSet( rSet );
            }
            catch( Throwable ignored )
            {
                // Ignored
            }
            dProxy.closeQuietly();
        }
    }

}

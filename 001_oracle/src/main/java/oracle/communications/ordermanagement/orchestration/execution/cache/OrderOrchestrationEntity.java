package oracle.communications.ordermanagement.orchestration.execution.cache;

import java.io.Serializable;

/**
 * Represents an object that is cached and has to be enriched with the processing state.
 * 
 */
public interface OrderOrchestrationEntity extends Comparable< OrderOrchestrationEntity >,
    Cloneable, Serializable
{
    /**
     * Returns a key, that allows to identify this object in the cache.
     * 
     * @return a key
     */
    OrderOrchestrationEntityKey getKey( );

    /**
     * Called at the moment topology starts to wait for predecessor to release.
     * Can place in the cache any data required by the getState method to compute state.
     */
    void onWaiterStart( );

    /**
     * Called at the moment topology starts to release any predecessors.
     * Can place in the cache any data required by the getState method to compute state.
     */
    void onBlockerRelease( );

    /**
     * Indicates if this entity is a blocking predecessor.
     * 
     * @return ture if this entity is a blocking predecessor
     */
    boolean isBlockingPredecessor( );

    /**
     * Return true if entity is ready to be released, this moment has been reached
     * and released flag set to false.
     * 
     * @return true if entity is ready to be released.
     */
    boolean isReleased( );
    
    /**
     * Creates copy of this object to be stored in the cache.
     * 
     * @return cacheable object
     */
    OrderOrchestrationEntity copyFromCache( );

    /**
     * Compares this instance with the specified object and indicates if this instance is less than, equal to, 
     * or greater than the specified object.
     * 
     * @param other
     *            The object to be compared
     * @return A negative integer. zero, or a positive integer as this object is less than, equal to, or greater than the 
     *         specified object
     */
    int compareTo( OrderOrchestrationEntity other );

    /**
     * Indicates whether some other object is "equal to" this one.
     * 
     * @param obj
     *            The reference object with which to compare
     * @return true if this object is the same as the obj argument; otherwise, false
     */
    boolean equals( Object obj );

    /**
     * Returns a hash code value for this entity.
     * 
     * @return A hash code value for this entity
     */
    int hashCode( );
    
    /**
     * Marker type for entity state; it declares no members of its own.
     */
    interface State {}
}

package oracle.communications.ordermanagement.entity;

/**
 * This enum indicates all the operations supported by entity services.
 */
public enum EntityOperation {
    /**
     * NONE gives an explicit value when no operation is requested.
     */
    CREATE, GET, FIND, UPDATE, DELETE, REVISION, NONE
}

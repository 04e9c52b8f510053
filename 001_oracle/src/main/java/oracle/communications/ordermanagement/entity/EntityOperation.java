package oracle.communications.ordermanagement.entity;

/**
 * Operations that can be performed on entities.
 */
public enum EntityOperation {

    /**
     * A declared operation that an EntityService may accept or replace in determineOperation.
     */
    CREATE, GET, FIND, UPDATE

}

package com.brivanex.oms.automation;

/**
 * Interface for adding, removing or removing all correlation IDs 
 * for a correlated object.
 * 
 */

public interface Correlator {

    /**
     * Adds a correlation ID.
     *
     * @param correlationId correlation ID
     * @throws Exception  in case of an error
     */ 
    public void add(String correlationId) throws Exception;

    /**
     * Removes a correlation ID.
     *
     * @param correlationId correlation ID
     */ 
    public void remove(String correlationId);

    /**
     * Removes all correlations.
     */ 
    public void removeAll();
}

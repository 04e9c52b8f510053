package com.brivanex.oms.automation;

/**
 * Correlator implementation.
 * 
 */

public class CorrelatorImpl implements Correlator {
    /**
     * Added correlations are tied to the order data held by this context.
     */
    private final AutomationContext automationCtx;
    
    /**
     * Constructor initialises the correlator
     * with context data.
     * 
     * @param context automation context
     */ 
    public CorrelatorImpl(AutomationContext context) {
        automationCtx = context;
    }

    /**
     * Adds a correlation ID.
     *
     * @param correlationId correlation ID
     * @throws Exception  in case of error
     */ 
    @Override
    public void add(String correlationId)
    throws Exception {
        insertcorrelation(correlationId);
    }

    /**
     * Removes a correlation ID.
     *
     * @param correlationId correlation ID
     */ 
    @Override
    public void remove(String correlationId) {
    }

    /**
     * Removes all correlations.
     */ 
    @Override
    public void removeAll() {
    }

    /**
     * The proxy is always closed, even when execute fails; an exception from close propagates.
     */
    private void insertcorrelation(String correlationId)
    throws Exception {
        AddCorrelationProxy proxy = null;
        try {
            proxy = new AddCorrelationProxy(correlationId);
            proxy.setContextData(automationCtx);
            proxy.execute();
        } finally {
            if (proxy != null) {
                proxy.close();
            }
        }
    }
}

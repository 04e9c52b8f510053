package com.brivanex.oms.handler.transition;

/**
 * Loads the current orchestration plan of an order.
 */
public class LoadOrchestrationPlanProxy extends AbstractLoadOrchestrationPlanProxy
{
    /**
     * There are 20 placeholders: the order ID and the out parameters the base class registers by
     * name.
     */
    private static final String SQL = "begin  om_orchestration_pkg.get_orchestration_plan(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); end;";

    public LoadOrchestrationPlanProxy(long orderId) {
        super(orderId);
    }

    public LoadOrchestrationPlanProxy(long orderId, long compensationID) {
        super(orderId, compensationID);
    }

    @Override
    protected String formSQL() throws Exception
    {
        // The placeholder count must match the order ID plus the out parameters the base class
        // binds. Changing one side alone breaks the call.
        return SQL;
    }

    /**
     * Lets the base class create new proxies of this subclass, with or without a compensation ID.
     */
    @Override
    AbstractLoadOrchestrationPlanProxy getInstance(long orderId){
        return new LoadOrchestrationPlanProxy(orderId);
    }

    @Override
    AbstractLoadOrchestrationPlanProxy getInstance(long orderId, long compensationID){
        return new LoadOrchestrationPlanProxy(orderId, compensationID);
    }
}

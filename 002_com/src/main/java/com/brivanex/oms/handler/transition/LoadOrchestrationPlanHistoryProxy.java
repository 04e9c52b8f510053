/*
 * Reuses the base plan-loading proxy but calls the plan-history procedure, and reads one extra
 * output: the count of components added by a revision. Binding and reading each defer to the base
 * first and then handle that extra parameter. getInstance returns new proxies of this same type
 * for either constructor form.
 */
package com.brivanex.oms.handler.transition;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadOrchestrationPlanHistoryProxy extends AbstractLoadOrchestrationPlanProxy
{
    private static final Log LOG =
        LogFactory.getLog(LoadOrchestrationPlanHistoryProxy.class);
    private static final String SQL = "begin  om_orchestration_pkg.get_orchestration_plan_history(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); end;";

    private static final String _NEW_COMPONENTS_COUNT = "a_new_components_count";

    private long newComponentsCount;

    public LoadOrchestrationPlanHistoryProxy(long orderId) {
        super(orderId);
    }

    public LoadOrchestrationPlanHistoryProxy(long orderId, long compensationID) {
        super(orderId, compensationID);
    }

    /**
     * True only when the procedure reported a positive count. Until retrieveOutputValues runs the
     * field is 0, so this returns false.
     */
    public boolean hasNewComponentsAddedByRevision(){
        return newComponentsCount > 0;
    }

    @Override
    protected String formSQL() throws Exception
    {
        return SQL;
    }

    @Override
    AbstractLoadOrchestrationPlanProxy getInstance(long orderId){
        return new LoadOrchestrationPlanHistoryProxy(orderId); 
    }

    @Override
    AbstractLoadOrchestrationPlanProxy getInstance(long orderId, long compensationID){
        return new LoadOrchestrationPlanHistoryProxy(orderId, compensationID);
    }


    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException
    {
        super.prepareStatement(statement);
        // Registered after the base's own parameters. It is declared INTEGER but read back with
        // getLong.
        statement.registerOutParameter(_NEW_COMPONENTS_COUNT, Types.INTEGER);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
    {
        ResultSet rs = super.retrieveOutputValues(statement);
        setNewComponentCount(statement.getLong(_NEW_COMPONENTS_COUNT));
        return rs;
    }

    private void setNewComponentCount(long newComponentsCount)
    {
        this.newComponentsCount = newComponentsCount;
    }

}

/*
 * Records which amend do components are ready to start by calling
 * om_orchestration_pkg.set_start_ready_components with an order id and an array of component index
 * pairs. The static setOrderComponentReadyToStart builds the proxy, whose constructor turns each
 * OrderComponent into a StartReadyComponentSQLData holding its node index and base component
 * index. prepareStatement then wraps those in a StartReadyComponentsSQLData so the driver can pass
 * them as one collection argument. The call has no output parameters, so nothing is read back, and
 * the proxy is closed whether or not execution fails.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Proxy for setting order components entry after execution of amend do component
 */
public class SetStartReadyComponentProxy extends CallableProxy{
    private final static Log log = LogFactory.getLog(SetStartReadyComponentProxy.class);
    private static String SQL = "begin om_orchestration_pkg.set_start_ready_components(?,?);  end;";
    /**
     * Parameter positions match the two placeholders in SQL: 1 is the order id and 2 is the
     * component array.
     */
    private static final int ORDER_SEQ_ID = 1;
    private static final int AMEND_DO_COMPONENTS = 2;

    private final long orderId;
    /**
     * Filled only by the constructor; StartReadyComponentSQLData does not override equals, so the
     * set keeps one entry per input component even when two carry the same indexes.
     */
    private Collection<StartReadyComponentSQLData> amendDoComponentsSQLData = new HashSet<StartReadyComponentSQLData>();

    /** Constructor */
    public SetStartReadyComponentProxy(long orderId, Collection<OrderComponent> amendDoComponents) {
        super();
        this.orderId = orderId;
        Validate.notNull(amendDoComponents);
        for (OrderComponent comp : amendDoComponents) {
            amendDoComponentsSQLData.add(new StartReadyComponentSQLData(comp.getNodeIndex(), comp.getBaseComponentIndex()));
        }
        // Checked after conversion, so an empty input collection fails here with
        // IllegalArgumentException and no database call is made; a null collection has already
        // failed at notNull above.
        Validate.notEmpty(amendDoComponentsSQLData);
    }

    @Override
    protected String formSQL() {
        return SQL;
    }

    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException {
        StartReadyComponentsSQLData startReadyComponentsSQLData = new StartReadyComponentsSQLData(amendDoComponentsSQLData);
        statement.setLong(ORDER_SEQ_ID, orderId);
        statement.setObject(AMEND_DO_COMPONENTS, startReadyComponentsSQLData);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        return null;

    }

    /**
     * Set entry for components ready to start execution
     * @param orderId order id
     * @param amendDoComponents amend do components ready to start execution
     * @throws OrchestrationExecutionException
     */
    public static void setOrderComponentReadyToStart(long orderId, Collection<OrderComponent> amendDoComponents) throws OrchestrationExecutionException {
        SetStartReadyComponentProxy proxy = new SetStartReadyComponentProxy(orderId, amendDoComponents);
        try {
            proxy.execute();
        }
        catch (ProxyException x) {
            throw new OrchestrationExecutionException("Error starting system interaction.", x);
        }
        finally {
            try {
                proxy.close();
            }
            catch (ProxyException ex) {
                log.error("Error closing start system interaction proxy.", ex);
            }
        }
    }
}

/*
 * Starts an order component's system interaction in one PL/SQL block and collects the JMS events
 * and threads that the block produces. startOrderComponent is the only way to build the proxy: it
 * executes the call, hands the proxy to AutomationEventInjector.sendEvents, then closes it.
 * prepareStatement binds the two inputs and registers two array outputs, retrieveOutputValues
 * stores those arrays in fields, and the JMSEventsProxy getters return them, so the getters yield
 * null until the call has run.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.jdbc.OracleTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartExecutableComponentProxy extends CallableProxy implements JMSEventsProxy {

    private final static Log LOG = LogFactory.getLog(StartExecutableComponentProxy.class);

    /**
     * After start_system_interaction, the same block fetches OM_EVENT_PKG.GET_EVENTS and
     * OM_WF_API.GET_JMS_THREADS into the third and fourth placeholders, so both outputs come from
     * the same database call.
     */
    private static String SQL = "begin OM_WF_API.start_system_interaction(?,?);  ? := OM_EVENT_PKG.GET_EVENTS;  ? := OM_WF_API.GET_JMS_THREADS; end;";

    protected static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
    protected static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";

    private static final int _PROCESS_START_INFO = 1;
    private static final int _SYSTEM_INTERACTION_HIST_IDS = 2;
    private static final int _JMS_EVENTS = 3;
    private static final int _JMS_THREADS = 4;

    private final OrchestrationProcessSQLData processStartInfo;
    private final long systemInteractionHistId;

    private Array events;
    private Array threads;

    private StartExecutableComponentProxy(OrchestrationProcessSQLData processStartInfo, long systemInteractionHistId) {
        super();
        events = null;
        threads = null;

        this.processStartInfo = processStartInfo;
        this.systemInteractionHistId = systemInteractionHistId;
    }

    /**
     * Get the SQL
     */
    @Override
    protected String formSQL() {
        return SQL;
    }

    /**
     * Populate the statement into the current SQL
     * @param statement
     * @throws SQLException
     */
    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setObject(_PROCESS_START_INFO, processStartInfo);
        statement.setLong(_SYSTEM_INTERACTION_HIST_IDS, systemInteractionHistId);
        // Out arrays are registered with their Oracle collection type names so getArray can read
        // them after execution; these positions must stay in step with the placeholders in SQL.
        statement.registerOutParameter(_JMS_EVENTS, OracleTypes.ARRAY, JMS_EVENTS_SQLTYPE);
        statement.registerOutParameter(_JMS_THREADS, OracleTypes.ARRAY, JMS_THREADS_SQLTYPE);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        events = statement.getArray(_JMS_EVENTS);
        threads = statement.getArray(_JMS_THREADS);
        return null;
    }

    /**
     * Starts specified component.
     * @param processStartInfo process start information.
     * @param systemInteractionHistId system interaction history identifier.
     * @throws OrchestrationExecutionException thrown in case of errors.
     */
    public static void startOrderComponent(OrchestrationProcessSQLData processStartInfo, long systemInteractionHistId)
    throws OrchestrationExecutionException {
        StartExecutableComponentProxy proxy = new StartExecutableComponentProxy(processStartInfo, systemInteractionHistId);

        try {
            proxy.execute();
            // Events are sent after execute and before close in the finally block, while the
            // statement that produced the arrays is still open; any failure while sending is
            // wrapped as OrchestrationExecutionException.
            try {
                AutomationEventInjector.sendEvents(proxy);
            }
            catch (Exception e) {
                throw new OrchestrationExecutionException("Fail to send events to EventDispatcher due to ", e);
            }
        }
        catch (ProxyException x) {
            throw new OrchestrationExecutionException("Error starting system interaction.", x);
        }
        finally {
            // Close errors are only logged, so they never replace an exception already thrown from
            // the try block.
            try {
                proxy.close();
            }
            catch (ProxyException ex) {
                LOG.error("Error closing start system interaction proxy.", ex);
            }
        }
    }

    /**
     * Retrieve jms events
     * @return jms events
     */
    @Override
    public Array getJMSEvents() {
        return events;
    }

    /**
     * Retrieve jms threads
     * @return jms threads
     */
    @Override
    public Array getJMSThreads() {
        return threads;
    }

}

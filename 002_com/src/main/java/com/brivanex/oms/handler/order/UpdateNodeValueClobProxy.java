/*
 * Writes one order node's new value into OM_ORDER_INSTANCE and optionally calls the order jeopardy
 * timer check, both inside one anonymous PL/SQL block. The constructor turns the value into either
 * a deflating byte stream or a character reader, depending on the compression flag. formSQL
 * assembles the block from the fragments chosen by the two setters. prepareStatement binds
 * parameters whose positions shift when the update is left out, and retrieveOutputValues copies
 * the jeopardy outputs back into the base proxy. The setters must be called before formSQL and
 * prepareStatement so that all three agree.
 */
package com.brivanex.oms.handler.order;

import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.DeflaterInputStream;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

import org.apache.commons.io.IOUtils;

/**
 * Proxy that updates the value of an order node, stored either compressed as a BLOB
 * or as a CLOB, and optionally checks the order jeopardy timers.
 *
 */
public class UpdateNodeValueClobProxy extends AbstractOrderJeopardyCheckProxy {

    /**
     * Writing the BLOB sets the CLOB column to null, so a node keeps its value in only one of the
     * two columns; the trailing semicolon is needed because the text runs inside a PL/SQL block.
     */
    private static final String SQL_BLOB = "UPDATE OM_ORDER_INSTANCE SET NODE_VALUE_BLOB = ? , NODE_VALUE_CLOB = null "
        +"   WHERE ORDER_SEQ_ID = ?"
        + " AND ORDER_NODE_INDEX = ?; ";

    private static final String SQL_CLOB = "UPDATE OM_ORDER_INSTANCE SET NODE_VALUE_CLOB = ? , NODE_VALUE_BLOB = null "
        +"   WHERE ORDER_SEQ_ID = ?"
        + " AND ORDER_NODE_INDEX = ?; ";

    /**
     * The function result fills the first placeholder; the three arguments are the order id, the
     * state and the timer checks.
     */
    private static final String SQL_JEOPARDY = "? := "
        + "om_order_jeopardy_pkg.check_order_jeopardy_timer(?,?,?); ";

    private static final String SQL_BEGIN = "begin ";

    private static final String SQL_END = "end;";


    /**
     * Ordinals serve as JDBC parameter positions: _dummy takes 0, so NODE_VALUE_LOB is 1, and the
     * jeopardy entries 4 to 7 follow the three update parameters.
     */
    private static enum Params {
        _dummy, NODE_VALUE_LOB, ORDER_SEQ_ID, ORDER_NODE_INDEX, ORDER_JEOPARDY_TIMERS,
        ORDER_JEOPARDY_TIMER_ORDER_ID, ORDER_JEOPARDY_TIMER_TO_STATE, ORDER_JEOPARDY_TIMER_CHECKS };

    private transient boolean checkJeopardy = false;

    private transient boolean update = true;

    private final InputStream inputStream;

    private final Reader reader;

    private final transient long orderID;

    private final transient long orderNodeIndex;

    /**
     * Only the refresh listener assigns this, so it stays false until the first refresh, and stays
     * false for good when no registry exists.
     */
    private static boolean COMPRESS_CLOB_VALUES;
    static {
        final RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        if(refreshListenerRegistry != null){
            refreshListenerRegistry.addListener( new RefreshListener(){
                public void refresh(){
                    COMPRESS_CLOB_VALUES = MetaDataManager.getMetaData().getParameterAsBoolean(
                            "oracle.communications.ordermanagement.order.CompressXMLValues", true);
                }
            });
        }
    }

    public void setJeopardyCheck(boolean checkJeopardy) {
        this.checkJeopardy = checkJeopardy;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    /**
     * Constructor.
     *
     * @param orderID
     *            primary key of order object
     * @param orderNodeIndex
     *            index of the node to be updated
     * @param value
     *            new node value
     */
    public UpdateNodeValueClobProxy(long orderID, long orderNodeIndex,
            String value) {
        this.orderID = orderID;
        this.orderNodeIndex = orderNodeIndex;
        // A null value leaves both streams null, so prepareStatement takes the character-stream
        // branch with a null reader.
        if(value == null) {
            inputStream = null;
            reader = null;
        }
        else if (COMPRESS_CLOB_VALUES) {
            // The deflater compresses as JDBC reads the stream, so the BLOB receives deflated
            // bytes rather than the text.
            inputStream = new DeflaterInputStream(IOUtils.toInputStream(value));
            reader = null;
        }
        else {
            reader = new StringReader(value);
            inputStream = null;
        }
    }

    @Override
    protected String formSQL() {
        // Example: with update false and checkJeopardy true the result is "begin ? :=
        // om_order_jeopardy_pkg.check_order_jeopardy_timer(?,?,?); end;", which is why
        // prepareStatement shifts the bindings.
        if (COMPRESS_CLOB_VALUES) {
            return SQL_BEGIN
                + (update ? SQL_BLOB : "")
                + (checkJeopardy ? SQL_JEOPARDY : "")
                + SQL_END;
        } else {
            return SQL_BEGIN
                + (update ? SQL_CLOB: "")
                + (checkJeopardy ? SQL_JEOPARDY: "")
                + SQL_END;
        }
    }

    @Override
    public void prepareStatement(final CallableStatement statement) throws SQLException {

        if (update) {
            if (inputStream != null) {
                statement.setBinaryStream(Params.NODE_VALUE_LOB.ordinal(), inputStream);
            } else {
                statement.setCharacterStream(Params.NODE_VALUE_LOB.ordinal(), reader);
            }
            statement.setLong(Params.ORDER_SEQ_ID.ordinal(), orderID);
            statement.setLong(Params.ORDER_NODE_INDEX.ordinal(), orderNodeIndex);
        }

        // Without the update statement the jeopardy parameters start at index 1
        final int offset = update ? 0 : 3;

        // Worked example without the update: TIMERS has ordinal 4, and 4 minus 3 gives position 1;
        // CHECKS has ordinal 7, and 7 minus 3 gives 4, matching the four placeholders of the call.
        if (checkJeopardy) {
            statement.registerOutParameter(
                    Params.ORDER_JEOPARDY_TIMERS.ordinal() - offset, Types.ARRAY,
                    "OM_T_ORDER_JEOPARDY_TIMERS");

            statement.setLong(Params.ORDER_JEOPARDY_TIMER_ORDER_ID.ordinal() - offset, orderID);

            // Position 6 is bound as input NOT_STARTED and also registered as an INTEGER output,
            // so it acts as an IN OUT argument whose returned value is read in
            // retrieveOutputValues.
            statement.setLong(Params.ORDER_JEOPARDY_TIMER_TO_STATE.ordinal() - offset,
                    OrderState.Type.NOT_STARTED.value());

            statement.registerOutParameter(
                    Params.ORDER_JEOPARDY_TIMER_TO_STATE.ordinal() - offset, Types.INTEGER);

            // When no checks were supplied, the base class's dummy checks object is bound instead,
            // so the call gets a value for its last argument.
            if (this.getOrderJeopardyTimerChecksSQLData() == null) {
                statement.setObject(
                        Params.ORDER_JEOPARDY_TIMER_CHECKS.ordinal() - offset,
                        this.getDummyOrderJeopardyTimerChecksSQLData());
            } else {
                statement.setObject(
                        Params.ORDER_JEOPARDY_TIMER_CHECKS.ordinal() - offset,
                        this.getOrderJeopardyTimerChecksSQLData());
            }
        }
    }

    /**
     * Closes whichever stream the constructor created; closeQuietly skips the null one and
     * swallows close errors.
     */
    public void closeReader() {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(reader);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement)
            throws SQLException {

        // This must equal the offset used in prepareStatement, so that the outputs are read from
        // the positions where they were registered.
        final int offset = update ? 0 : 3;

        if (checkJeopardy) {
            this.setOrderJeopardyTimersSQLData(
                    statement.getArray(
                            Params.ORDER_JEOPARDY_TIMERS.ordinal() - offset));

            this.setOrderStateCheckedByJeopardyTimer(statement
                    .getLong(Params.ORDER_JEOPARDY_TIMER_TO_STATE.ordinal()
                            - offset));
        }

        // The block yields no rows, so there is no result set to return.
        return null;
    }
}

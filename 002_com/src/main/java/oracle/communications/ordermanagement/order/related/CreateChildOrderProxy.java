package oracle.communications.ordermanagement.order.related;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Proxy to create a relationship between the parent order and a new child order.
 * Represents the atomic operation of embedding a new child order inside
 * <code>CreateChildOrderTask</code>.
 */
public class CreateChildOrderProxy extends PreparedProxy {
    private static final Log log = LogFactory.getLog(CreateChildOrderProxy.class);

    /**
     * The six placeholders line up one-to-one with the Params enum order, so adding or reordering
     * a column means changing both together.
     */
    private static final String SQL = "insert into om_related_order "
            + "(order_seq_id, parent_order_id, parent_hist_id, parent_task_mnemonic, "
            + "parent_task_state_id, parent_cartridge_id) " + "values (?,?,?,?,?,?)";

    private final transient long childOrderID; // child order sequence ID
    private final transient long parentOrderID; // parent order ID
    private final transient long parentOrderHistID; // parent order hist sequence ID
    private final transient String taskMnemonic; // parent order task mnemonic
    private final transient long taskStateID; // ID of parent order task state
    private final transient long parentCartridgeID; // ID of cartridge containing <code>CreateOrderTask</code>

    /**
     * Declaration order is the bind order; bindPosition depends on ordinal, so reordering
     * constants silently shifts every bound value.
     */
    private enum Params {

        CHILD_ORDER_ID,
        PARENT_ORDER_ID,
        PARENT_ORDER_HIST_ID,
        PARENT_TASK_MNEMONIC,
        PARENT_TASK_STATE_ID,
        PARENT_ORDER_CARTRIDGE_ID;

        // Converts enum ordinal to db bind position, which is 1-based:
        int bindPosition() {
            // JDBC parameters start at 1, so CHILD_ORDER_ID (ordinal 0) binds to position 1 and
            // PARENT_ORDER_CARTRIDGE_ID (ordinal 5) to position 6.
            return this.ordinal() + 1;
        }

    }

    /**
     * Constructs the proxy.
     *
     * @param childOrderID          Order sequence ID of the child order.
     * @param parentOrderID         Order ID of the parent order.
     * @param parentOrderHistID     Order history sequence ID of the parent order.
     * @param taskMnemonic          Order task mnemonic of the parent order.
     * @param taskStateID           Order task state ID of the parent order.
     * @param parentCartridgeID     Order cartridge ID of the parent order.
     */
    private CreateChildOrderProxy(long childOrderID,
                                  long parentOrderID,
                                  long parentOrderHistID,
                                  String taskMnemonic,
                                  long taskStateID,
                                  long parentCartridgeID) {
        this.childOrderID = childOrderID;
        this.parentOrderID = parentOrderID;
        this.parentOrderHistID = parentOrderHistID;
        this.taskMnemonic = taskMnemonic;
        this.taskStateID = taskStateID;
        this.parentCartridgeID = parentCartridgeID;
    }

    @Override
    protected String formSQL() {
        return SQL;
    }

    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        statement.setLong(Params.CHILD_ORDER_ID.bindPosition(), childOrderID);
        statement.setLong(Params.PARENT_ORDER_ID.bindPosition(), parentOrderID);
        statement.setLong(Params.PARENT_ORDER_HIST_ID.bindPosition(), parentOrderHistID);
        // A null mnemonic is passed to setString unchanged; no check is made here.
        statement.setString(Params.PARENT_TASK_MNEMONIC.bindPosition(), taskMnemonic);
        statement.setLong(Params.PARENT_TASK_STATE_ID.bindPosition(), taskStateID);
        statement.setLong(Params.PARENT_ORDER_CARTRIDGE_ID.bindPosition(), parentCartridgeID);
    }

    /**
     * Creates a relationship between parent and new child order.
     *
     * @param childOrderID          The order sequence ID of the new child order.
     * @param parentOrderID         The order ID of the parent order.
     * @param parentOrderHistID     The order history sequence ID of the parent order.
     * @param taskMnemonic          The order task mnemonic of the parent order.
     * @param taskStateID           The order task state ID of the parent order.
     * @param parentCartridgeID     The order cartridge ID of the parent order.
     * @throws ProxyException
     */
    public static void createParentChildAssociation(long childOrderID,
                                                    long parentOrderID,
                                                    long parentOrderHistID,
                                                    String taskMnemonic,
                                                    long taskStateID,
                                                    long parentCartridgeID) throws ProxyException {
        // Kept null until construction succeeds so the finally block only closes a proxy that
        // exists.
        CreateChildOrderProxy proxy = null;
        try {
            proxy =
                    new CreateChildOrderProxy(childOrderID, parentOrderID, parentOrderHistID, taskMnemonic, taskStateID,
                                              parentCartridgeID);
            // Any ProxyException from execute propagates to the caller after the close below has
            // run.
            proxy.execute();
        } finally {
            if (null != proxy) {
                try {
                    // A close failure is only logged, so it never masks an exception thrown by
                    // execute.
                    proxy.close();
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Failed to close proxy", e);
                    }
                }
                proxy = null;
            }
        }
    }

}

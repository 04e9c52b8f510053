package com.brivanex.oms.handler.transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents the data sent to the database for create a dependency between
 * order items, mapped to OM_T_ITEM_DEPENDENCY object type.
 *
 * Properties:
 * <ul>
 * <li>predecessorOrderId</li>
 * <li>predecessorNodeIndexes</li>
 * <li>successorOrderId</li>
 * <li>successorNodeIndexes</li>
 * </ul>
 *
 * @see com.brivanex.oms.handler.transition.OrderItemDependenciesSQLData
 */
public class OrderItemDependencySQLData extends AbstractOrchestrationDependencySQLData {

    /**
     * The dependency ID, state, target state and expected time live in the superclass.
     */
    private long predecessorOrderId;
    private Set<Long> predecessorNodeIndexes;
    private long successorOrderId;
    private Set<Long> successorNodeIndexes;
    
    public final static String sql_type="OM_T_ITEM_DEPENDENCY";

    public final static String index_sql_type="OM_T_OM_LONGS";

    /**
     * Transient and required by writeSQL; it is set by OrderItemDependenciesSQLData or by
     * setConnection.
     */
    private transient Connection conn;

    /**
     * Constructor
     */
    public OrderItemDependencySQLData() {
        // Placeholder values for the JDBC type map; readSQL overwrites them. Note that writing
        // this default instance would fail, because it has no successors.
        this(-1L, -1L, Collections.<OrderOrchestrationEntityKey>emptySet(), -1L, Collections.<OrderOrchestrationEntityKey>emptySet(), null, null, -1L);
    }

    /**
     * The predecessor and successor keys are reduced to sets of node indexes, so duplicates
     * collapse; a null collection throws in getNodeIndexes.
     */
    public OrderItemDependencySQLData(long dependencyId, long predecessorOrderId, Collection<OrderOrchestrationEntityKey> predecessors, long successorOrderId,
            Collection<OrderOrchestrationEntityKey> successors, String state, String targetState, long targetStateExpectedTime) {
        super(dependencyId, state, targetState, targetStateExpectedTime);

        setPredecessorOrderId(predecessorOrderId);
        setPredecessorNodeIndexes(getNodeIndexes(predecessors));
        setSuccessorOrderId(successorOrderId);
        setSuccessorNodeIndexes(getNodeIndexes(successors));
    }

    /**
     * Create the OrderItemDependencySQLData from the given {@link OrderItemDependency}.
     * @param orderItemDependency The order item dependency.
     */
    public OrderItemDependencySQLData(OrderItemDependency orderItemDependency) {

        // The key's node index is used as the dependency ID, and the states are sent as their
        // database values.
        this(orderItemDependency.getKey().getNodeIndex(), orderItemDependency.getPredecessorOrderId(), orderItemDependency.getPredecessors(),
                orderItemDependency.getSuccessorOrderId(), orderItemDependency.getSuccessors(),
                orderItemDependency.getState().dbValue(), orderItemDependency.getTargetState().dbValue(), orderItemDependency.getTargetStateExpectedTime());

    }


    /**
     * It is an auxiliary SQL type name
     * @return          auxiliary type name
     * @exception	SQLException throws in case of connection error
     */
    @Override
    public String getSQLTypeName() throws SQLException{
        return sql_type;
    }

    /**
     * Populates   object with data from the database
     * @param  stream corresponding SQL type stream
     * @exception	SQLException throws in case of connection error
     */
    @Override
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        // Process dependency id.
        setDependencyId(stream.readLong());

        // Predecessor Order ID
        setPredecessorOrderId(stream.readLong());

        // The array elements are assumed to be Long, matching the arrays writeSQL sends.
        @SuppressWarnings("unchecked")
        List predNodeIndexList = Arrays.asList((Object[]) stream.readArray().getArray());
        setPredecessorNodeIndexes(new HashSet<Long>(predNodeIndexList));

        // Successor Order Id
        setSuccessorOrderId(stream.readLong());

        @SuppressWarnings("unchecked")
        List succNodeIndexList = Arrays.asList((Object[]) stream.readArray().getArray());
        setSuccessorNodeIndexes(new HashSet<Long>(succNodeIndexList));

        // The states are read as the raw database strings.
        setState(stream.readString());
        setTargetState(stream.readString());
        setTargetStateExpectedTime(stream.readLong());
    }

    /**
     * Populates database data with state of   object
     * @param stream corresponding SQL type stream
     * @exception	SQLException throws in case of connection error
     */
    @Override
    public void writeSQL(SQLOutput stream) throws SQLException {
        // Get the nodes.
        Set<Long> tempPredecessorNodeIndexes = getPredecessorNodeIndexes();
        // The getters wrap the fields, and the unmodifiable wrapper throws on null, so those
        // checks already run here.
        Set<Long> tempSuccessorNodeIndexes = getSuccessorNodeIndexes();

        // A dependency may have no predecessors, but it must have at least one successor;
        // otherwise an IllegalArgumentException is thrown before anything is written.
        Validate.notNull(tempPredecessorNodeIndexes);
        Validate.notNull(tempSuccessorNodeIndexes);
        Validate.isTrue(!tempSuccessorNodeIndexes.isEmpty());

        // Create the arrays....
        OracleConnection oconn = conn.unwrap(OracleConnection.class);
        // Both arrays are created before any write, so a failure leaves the stream untouched.
        ARRAY predNodeIndexArray = oconn.createARRAY(index_sql_type, tempPredecessorNodeIndexes.toArray(new Long[tempPredecessorNodeIndexes.size()]));
        ARRAY succNodeIndexArray = oconn.createARRAY(index_sql_type, tempSuccessorNodeIndexes.toArray(new Long[tempSuccessorNodeIndexes.size()]));


        // The write order must match readSQL and the attribute order of the database object type.
        stream.writeLong(getDependencyId());
        stream.writeLong(getPredecessorOrderId());
        stream.writeArray(predNodeIndexArray);
        stream.writeLong(getSuccessorOrderId());
        stream.writeArray(succNodeIndexArray);
        stream.writeString(getState());
        stream.writeString(getTargetState());
        stream.writeLong(getTargetStateExpectedTime());
    }

    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("predecessorOrderId", getPredecessorOrderId())
                .append("predecessorNodeIndexes", getPredecessorNodeIndexes())
                .append("successorOrderId", getSuccessorOrderId())
                .append("successorNodeIndexes", getSuccessorNodeIndexes())
                .toString();
    }

    /**
     * @param predecessorOrderId the predecessorOrderId to set
     */
    public void setPredecessorOrderId(long predecessorOrderId) {
        this.predecessorOrderId = predecessorOrderId;
    }

    /**
     * @return the predecessorOrderId
     */
    public long getPredecessorOrderId() {
        return predecessorOrderId;
    }

    /**
     * @param predecessorNodeIndexes the predecessorNodeIndexes to set
     */
    public void setPredecessorNodeIndexes(Set<Long> predecessorNodeIndexes) {
        this.predecessorNodeIndexes = predecessorNodeIndexes;
    }

    /**
     * @return the predecessorNodeIndexes
     */
    public Set<Long> getPredecessorNodeIndexes() {
        // Read-only view of the stored set; no copy is made.
        return Collections.unmodifiableSet(predecessorNodeIndexes);
    }

    /**
     * @param successorOrderId the successorOrderId to set
     */
    public void setSuccessorOrderId(long successorOrderId) {
        this.successorOrderId = successorOrderId;
    }

    /**
     * @return the successorOrderId
     */
    public long getSuccessorOrderId() {
        return successorOrderId;
    }

    /**
     * @param successorNodeIndexes the successorNodeIndexes to set
     */
    public void setSuccessorNodeIndexes(Set<Long> successorNodeIndexes) {
        this.successorNodeIndexes = successorNodeIndexes;
    }

    /**
     * @return the successorNodeIndexes
     */
    public Set<Long> getSuccessorNodeIndexes() {
        return Collections.unmodifiableSet(successorNodeIndexes);
    }

    /**
     * Example: keys with node indexes 4, 4 and 7 give {4, 7}.
     */
    private Set<Long> getNodeIndexes(Collection<OrderOrchestrationEntityKey> items) {
        Set<Long> nodeIndexes = new HashSet<Long>();
        for (OrderOrchestrationEntityKey item : items) {
            nodeIndexes.add(item.getNodeIndex());
        }
        return nodeIndexes;
    }

}

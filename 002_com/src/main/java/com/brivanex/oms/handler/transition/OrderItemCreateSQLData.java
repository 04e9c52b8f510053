package com.brivanex.oms.handler.transition;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;

/**
 * The class represents the data for creation of an order item sent to the database
 * mapped to OM_T_ORCH_ITEM_CREATE_INFO object type. The connection is held
 * in the transient member conn.
 * <br>
 * Properties:
 * <ul>
 * <li>orderNodeIndex</li>
 * <li>childNodeIndexes</li>
 * <li>name</li>
 * <li>specName</li>
 * <li>specNamespace</li>
 * <li>productSpecName</li>
 * <li>productSpecNamespace</li>
 * <li>orderID</li>
 * </ul>
 *
 * @see com.brivanex.oms.handler.transition.OrderItemsCreateSQLData
 */
public class OrderItemCreateSQLData implements SQLData, Serializable {
    /**
     * Must match the database object type name exactly; it is returned by getSQLTypeName and used
     * to map the struct.
     */
    public final static String sql_type="OM_T_ORCH_ITEM_CREATE_INFO";

    /**
     * Collection type used for the child node index array; elements are written as Long values.
     */
    public final static String index_sql_type="OM_T_OM_LONGS";

    /**
     * Transient, so it is lost on Java serialization; it must be set again with setConnection
     * before writeSQL, which dereferences it.
     */
    private transient Connection conn;

    private long orderNodeIndex;
    private long orderSeqID;
    private Set<Long> childNodeIndexes;
    private String name;
    private String specName;
    private String specNamespace;
    private String productSpecName;
    private String productSpecNamespace;
    private long expectedCompletionDate;

    /**
     * Constructor
     */
    public OrderItemCreateSQLData() {
        // The no-argument constructor is needed by the JDBC type map, which then fills every field
        // in readSQL; -1 marks an index or ID that has not been read yet.
        setOrderNodeIndex(-1L);
        setOrderID(-1L);
        // Immutable empty set: it is replaced rather than modified, by readSQL or
        // setChildNodeIndexes.
        childNodeIndexes = Collections.emptySet();
        setName("");
        setSpecName("");
        setSpecNamespace("");
        setProductSpecName("");
        setProductSpecNamespace("");
        expectedCompletionDate = 0L;
    }

    /**
     * Create the OrderItemCreateSQLData with the {@link OrderItem} that was just created.
     * @param item The OrderItem that was just created.
     */
    public OrderItemCreateSQLData(OrderItem item) {
        // Set the node and seq Id
        setOrderNodeIndex(item.getKey().getNodeIndex());
        // The order ID is stored in the orderSeqID field; getOrderID and setOrderID are the only
        // names that refer to it.
        setOrderID(item.getKey().getOrderID());

        // Convert the children to a set of nodes.
        childNodeIndexes = new HashSet<Long>();
        // Only the node index of each child is kept, and duplicates collapse in the set, so the
        // order of the children is not preserved.
        for( OrderItem  orderItem : item.getChildren()) {
            childNodeIndexes.add(orderItem.getKey().getNodeIndex());
        }
        // The product spec fields are only assigned inside the null check below, so they stay null
        // when the item has no product spec.
        setName(item.getName());
        setSpecName(item.getOrderItemSpecRef().getName());
        setSpecNamespace(item.getOrderItemSpecRef().getNamespace());
        if (item.getProductSpec() != null) {
            setProductSpecName(item.getProductSpec().getName());
            setProductSpecNamespace(item.getProductSpec().getNamespace());
        }

        // A missing date is sent as 0 rather than null, because writeSQL writes it as a primitive
        // long.
        long expectedCompletionTime = (item.getExpectedCompletionDate() != null ? item.getExpectedCompletionDate().getTime() : 0);
        setExpectedCompletionDate(expectedCompletionTime);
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
     * @param stream corresponding SQL type stream
     * @param typeName database type name
     * @exception	SQLException throws in case of connection error
     */
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        // The reads must follow the attribute order of the database object type and mirror
        // writeSQL field for field; reordering either side corrupts the mapping.
        setOrderNodeIndex(stream.readLong());
        setOrderID(stream.readLong());

        // The array is raw, and its elements are assumed to be Long, matching what writeSQL sends.
        @SuppressWarnings("unchecked")
        List childNodeIndexList = Arrays.asList((Object[]) stream.readArray().getArray());
        // Copied into a HashSet, so duplicate indexes coming from the database are dropped.
        setChildNodeIndexes(new HashSet<Long>(childNodeIndexList));

        setName(stream.readString());
        setSpecName(stream.readString());
        setSpecNamespace(stream.readString());
        setProductSpecName(stream.readString());
        setProductSpecNamespace(stream.readString());
        setExpectedCompletionDate(stream.readLong());
    }

    /**
     * Populates database data with state of   object
     * @param stream corresponding SQL type stream
     * @exception	SQLException throws in case of connection error
     */
    public void writeSQL(SQLOutput stream) throws SQLException {
        // Array creation needs the vendor connection, so conn must be set; if it is not, this line
        // throws a NullPointerException.
        OracleConnection oconn = conn.unwrap(OracleConnection.class);
        // The array is built before any attribute is written, so a failure here leaves the stream
        // untouched.
        ARRAY childNodeIndexArray = oconn.createARRAY(index_sql_type, getChildNodeIndexes().toArray(new Long[childNodeIndexes.size()]));

        // Same attribute order as readSQL and the database object type.
        stream.writeLong(getOrderNodeIndex());
        stream.writeLong(getOrderID());
        stream.writeArray(childNodeIndexArray);
        stream.writeString(getName());
        stream.writeString(getSpecName());
        stream.writeString(getSpecNamespace());
        stream.writeString(getProductSpecName());
        stream.writeString(getProductSpecNamespace());
        stream.writeLong(getExpectedCompletionDate());
    }

    /**
     * The child node indexes are not included in this output.
     */
    public String toString() {
        String str = "OrderItemCreateSQLData : ";
        str += ", orderNodeIndex: " + getOrderNodeIndex();
        str += ", orderID: " + getOrderID();
        str += ", name: " + getName();
        str += ", specName: " + getSpecName();
        str += ", specNamespace: " + getSpecNamespace();
        str += ", productSpecName: " + getProductSpecName();
        str += ", productSpecNamespace: " + getProductSpecNamespace();
        str += ", expectedCompletionDate: " + getExpectedCompletionDate();
        return str;
    }

    private void setOrderNodeIndex(long orderNodeIndex) {
        this.orderNodeIndex = orderNodeIndex;
    }
    public long getOrderNodeIndex() {
        return this.orderNodeIndex;
    }
    /**
     * The parameter is named orderSeqID, but it is the value returned by getOrderID.
     */
    private void setOrderID(long orderSeqID) {
        this.orderSeqID = orderSeqID;
    }

    public long getOrderID() {
        return this.orderSeqID;
    }

    private void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    private void setSpecName(String specName) {
        this.specName = specName;
    }
    public String getSpecName() {
        return specName;
    }

    private void setSpecNamespace(String specNamespace) {
        this.specNamespace = specNamespace;
    }
    public String getSpecNamespace() {
        return specNamespace;
    }

    /**
     * @return the childNodeIndexes
     */
    public Set<Long> getChildNodeIndexes() {
        // Read-only view over the live set: later changes through setChildNodeIndexes show up
        // here, but callers cannot modify the set.
        return Collections.unmodifiableSet(childNodeIndexes);
    }

    /**
     * @param childNodeIndexes the childNodeIndexes to set
     */
    public void setChildNodeIndexes(Set<Long> childNodeIndexes) {
        // Stores the given set as is, without copying it; a null value makes getChildNodeIndexes
        // and writeSQL fail.
        this.childNodeIndexes = childNodeIndexes;
    }

    /**
     * @return the productSpecName
     */
    public String getProductSpecName() {
        return productSpecName;
    }

    /**
     * @param productSpecName the productSpecName to set
     */
    public void setProductSpecName(String productSpecName) {
        this.productSpecName = productSpecName;
    }

    /**
     * @return the productSpecNamespace
     */
    public String getProductSpecNamespace() {
        return productSpecNamespace;
    }

    /**
     * @param productSpecNamespace the productSpecNamespace to set
     */
    public void setProductSpecNamespace(String productSpecNamespace) {
        this.productSpecNamespace = productSpecNamespace;
    }

    private long getExpectedCompletionDate() {
        return this.expectedCompletionDate;
    }

    private void setExpectedCompletionDate(long expectedCompletionDate) {
        this.expectedCompletionDate = expectedCompletionDate;
    }

    public Connection getConnection() {
        return conn;
    }
    public void setConnection(Connection conn) {
        this.conn = conn;
    }

}

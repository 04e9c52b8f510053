/*
 * Maps the database object type OM_T_ORDER_TO_TRANSITION to Java through JDBC SQLData. It carries
 * an order id, author, reason, order type id and order source id. The driver fills the fields
 * through readSQL and sends them through writeSQL, and the getters expose the values that were
 * read.
 */
package com.brivanex.oms.handler.util;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

public class OrderToTransitionSQLData implements SQLData {

    private long m_order_id;
    private String m_author;
    private String m_reason;
    private long m_type_id;
    private long m_source_id;
    /**
     * A static field that is not final; getSQLTypeName returns its current value for every
     * instance.
     */
    private static String sqlType = "OM_T_ORDER_TO_TRANSITION";

    public static String getSQLType() {
        return sqlType;
    }

    public String getSQLTypeName() throws SQLException {
        return getSQLType();
    }

    /**
     * Attributes are read in the declared order of the SQL type, and writeSQL uses the same
     * sequence. Reordering either one would shift values into the wrong fields.
     */
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        m_order_id = stream.readLong();
        m_author = stream.readString();
        m_reason = stream.readString();
        m_type_id = stream.readLong();
        m_source_id = stream.readLong();
    }

    public void writeSQL(SQLOutput stream) throws SQLException {
        stream.writeLong(m_order_id);
        stream.writeString(m_author);
        stream.writeString(m_reason);
        stream.writeLong(m_type_id);
        stream.writeLong(m_source_id);
    }

    public long getOrderId() {
        return m_order_id;
    }

    /**
     * Returns the numeric type id, not a type object.
     */
    public long getOrderType() {
        return m_type_id;
    }

    public long getOrderSource() {
        return m_source_id;
    }

    public String getAuthor() {
        return m_author;
    }

    public String getReason() {
        return m_reason;
    }

}

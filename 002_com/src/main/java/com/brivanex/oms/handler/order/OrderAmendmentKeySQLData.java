/*
 * Maps a four-string database object type to Java through JDBC's SQLData interface, so order
 * amendment keys can be passed to and read from the database as one structured value. readSQL and
 * writeSQL move the four fields in the same fixed order, which must match the attribute order of
 * the database type.
 */
package com.brivanex.oms.handler.order;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

// SQL object mapping for the OM_T_AMENDMENT_KEY database type
public class OrderAmendmentKeySQLData implements SQLData {

	private static final String sql_type = "OM_T_AMENDMENT_KEY";
	private String m_order_type_mnemonic; 
	private String m_order_source_mnemonic; 
	private String m_namespace_mnemonic; 
	private String m_key; 

    /**
     * JDBC type mapping creates the object with this constructor and then fills it through
     * readSQL.
     */
    public OrderAmendmentKeySQLData() {
    }

    public OrderAmendmentKeySQLData(String a_order_type_mnemonic, String a_order_source_mnemonic, 
    		String a_namespace_mnemonic, String a_key ) {
        m_order_type_mnemonic = a_order_type_mnemonic; 
        m_order_source_mnemonic = a_order_source_mnemonic; 
        m_namespace_mnemonic = a_namespace_mnemonic; 
        m_key = a_key; 
    }
        
    public String getOrderTypeMnemonic()
    {
        return m_order_type_mnemonic;
    }
    
    public String getOrderSourceMnemonic()
    {
        return m_order_source_mnemonic;
    }
    public String getNamespaceMnemonic()
    {
        return m_namespace_mnemonic;
    }
    public String getKey()
    {
        return m_key;
    }
    
    public String getSQLTypeName() throws SQLException {
        return sql_type;
    }
    /**
     * Static form of getSQLTypeName, usable without an instance.
     */
    public static String getSQLType() {
        return sql_type;
    }

    /**
     * The order of reads must match writeSQL and the type's attributes; swapping two lines would
     * silently swap the fields.
     */
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        m_order_type_mnemonic = stream.readString(); 
        m_order_source_mnemonic = stream.readString();
        m_namespace_mnemonic = stream.readString();
        m_key = stream.readString();
    }
    
    public void writeSQL(SQLOutput stream) throws SQLException {
        stream.writeString(m_order_type_mnemonic);
        stream.writeString(m_order_source_mnemonic);
        stream.writeString(m_namespace_mnemonic);
        stream.writeString(m_key);
    }
    
    /**
     * Prints every field, nulls included, as "null".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("OrderAmendmentKeySQLData " + 
            "m_order_type_mnemonic:" + m_order_type_mnemonic);
        buf.append(", m_order_source_mnemonic:" + m_order_source_mnemonic);
        buf.append(", m_namespace_mnemonic:" + m_namespace_mnemonic);
        buf.append(", m_key:" + m_key);
        return buf.toString();
    }
}

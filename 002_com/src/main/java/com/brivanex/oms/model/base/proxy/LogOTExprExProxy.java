package com.brivanex.oms.model.base.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Queries pertinent data for given node.
 */
public class LogOTExprExProxy extends PreparedProxy {

    /** Query SQL. */
    private static final String SQL = "SELECT t.order_type_mnemonic, t.order_type_description, " + 
    								  "s.order_source_mnemonic, s.order_source_description, " +
    								  "c.namespace_description, c.namespace_mnemonic, c.version " +
    								  "FROM om_order_type t, om_order_source s, om_cartridge c, om_order_template p " +
    								  "WHERE t.order_type_id = p.order_type_id AND s.order_source_id = p.order_source_id " +
    								  	  "AND p.order_node_id = ? AND p.order_node_type = ? AND c.cartridge_id = p.cartridge_id";


    /** Node identifier. */
    private final long id;
    
    /** Node type. */
    private final String type;

    /** Node identifier index. */
    private static final int _ID = 1;
    
    /** Node type index. */
    private static final int _TYPE = 2;
    

    /**
     * Creates new instance of proxy. Receives parameters required for
     * query.
     * 
     * @param id
     *      Node identifier
     * @param type
     *      Node type
     */
    public LogOTExprExProxy(long id, String type) {
        // The id and type select the om_order_template row; order type, order source and cartridge
        // all join from it.
        this.id = id;
        this.type = type;
    }
    
    /**
     * Prepares PreparedStatement with necessary variables
     * @throws SQLException
     *      if can't prepare statement
     */
    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        // Index 1 is order_node_id and index 2 is order_node_type, in the order they appear in
        // SQL.
        statement.setLong(_ID, id);
        statement.setString(_TYPE, type);
    }

    /**
     * Set - return Query SQL
     * @return      Query SQL
     */
    @Override
    protected String formSQL() {
        return SQL;
    }

}

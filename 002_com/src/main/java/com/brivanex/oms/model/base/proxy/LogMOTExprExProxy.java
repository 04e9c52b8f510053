package com.brivanex.oms.model.base.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Queries pertinent data for given node.
 */
public class LogMOTExprExProxy extends PreparedProxy {

    /** Query SQL. */
    private static final String SQL = "SELECT c.namespace_description, c.namespace_mnemonic, c.version " +
    								  "FROM om_order_hier h, om_cartridge c " + 
    								  "WHERE h.order_node_id = ? AND h.order_node_type = ? AND h.cartridge_id = c.cartridge_id";

    /** Node identifier. */
    private final long id;
    
    /** Node type. */
    private final String type;

    /** Node identifier index. */
    private static final int _ID = 1;
    
    /** Node type index. */
    private static final int _TYPE  = 2;

    /**
     * Creates new instance of proxy. Receives parameters required for
     * query.
     * 
     * @param id
     *      identifier, used for query
     * @param type
     *      type, used for query
     */
    public LogMOTExprExProxy(long id, String type) {
        // The id and type together pick one om_order_hier node, which is joined to its cartridge.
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

package com.brivanex.oms.model.base.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Queries pertinent data for given view.
 */
public class LogViewExprExProxy extends PreparedProxy {

    /** Query SQL. */
    private static final String SQL = "SELECT d.business_name, d.data_dictionary_mnemonic, v.order_view_description, " + 
    								  "v.order_view_mnemonic, c.namespace_description, c.namespace_mnemonic, c.version  " + 
									  "FROM om_order_data_dictionary d, om_order_view v, om_cartridge c, om_order_hier h " + 
    								  "WHERE d.data_dictionary_id = h.data_dictionary_id  " + 
    								  	"AND h.order_node_id = ? AND h.order_node_type = ? AND v.order_view_seq_id = ? AND c.cartridge_id = h.cartridge_id";
    								  
    
    /** Node identifier. */
    private final long id;
    
    /** Node type. */
    private final String type;
    
    /** View identifier. */
    private final long viewId;

    /** Node identifier index. */
    private static final int _ID = 1;
    
    /** Node type index. */
    private static final int _TYPE = 2;
    
    /** View identifier index. */
    private static final int _VIEW_ID = 3;

    /**
     * Creates new instance of proxy. Receives parameters required for
     * query.
     * 
     * @param id
     *      Node identifier
     * @param type
     *      Node type
     * @param viewId
     *      View identifier
     */
    public LogViewExprExProxy(long id, String type, long viewId) {
        // The node is chosen by id and type, while viewId filters om_order_view separately. The
        // view has no join condition to the other tables.
        this.id = id;
        this.type = type;
        this.viewId = viewId;
    }
    
    /**
     * Prepares PreparedStatement with necessary variables
     * @throws SQLException
     *      if can't prepare statement
     */
    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        // Indexes 1 to 3 follow the placeholder order in SQL: node id, node type, view sequence
        // id.
        statement.setLong(_ID, id);
        statement.setString(_TYPE, type);
        statement.setLong(_VIEW_ID, viewId);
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

package com.brivanex.oms.model.base.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Queries pertinent data for given data dictionary.
 */
public class LogDataDictExprExProxy extends PreparedProxy {

    /** Query SQL. */
    private static final String SQL = "SELECT d.business_name, d.data_dictionary_mnemonic, c.namespace_description, " + 
    							      "c.namespace_mnemonic, c.version " +
    							      "FROM om_order_data_dictionary d, om_cartridge c " + 
    							      "WHERE d.data_dictionary_id = ? AND d.cartridge_id = c.cartridge_id";

    /** Data dictionary identifier. */
    private final long id;

    /** Data dictionary identifier index. */
    private static final int _ID = 1;

    /**
     * Creates new instance of proxy. Receives parameters required for
     * query.
     * 
     * @param id
     *      Data dictionary identifier, used for query
     */
    public LogDataDictExprExProxy(long id) {
        // The id is matched against data_dictionary_id, which is joined to its cartridge for
        // namespace and version.
        this.id = id;
    }
    
    /**
     * Prepares PreparedStatement with necessary variables
     * @throws SQLException
     *      if can't prepare statement
     */
    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        // _ID is 1, the only placeholder in SQL.
        statement.setLong(_ID, id);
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

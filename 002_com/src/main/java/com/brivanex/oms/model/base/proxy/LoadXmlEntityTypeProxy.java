package com.brivanex.oms.model.base.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Queries xml.
 */
public class LoadXmlEntityTypeProxy extends PreparedProxy{

    /** Query SQL. */
    private static final String SQL = "SELECT * FROM om_model_clob m, om_cartridge c where c.status = 'VALID' and m.cartridge_id=c.cartridge_id and m.entity_type =? order by c.cartridge_id";

    /**
     * Bound as the entity_type filter. Only rows for cartridges with status VALID are returned,
     * ordered by cartridge id.
     */
    private final String typeName;

    /** Entity Type index. */
    private static final int _TYPE = 1;

    /**
     * Creates new instance of proxy. Receives parameters required for query.
     * 
     * @param type
     *      Entity Type
     */
    public LoadXmlEntityTypeProxy(String type) {
        typeName = type;
    }

    /**
     * Prepares PreparedStatement with necessary variables
     * @throws SQLException
     *      if can't prepare statement
     */
    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        // _TYPE is 1, the only placeholder in SQL.
        statement.setString(_TYPE,typeName); 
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

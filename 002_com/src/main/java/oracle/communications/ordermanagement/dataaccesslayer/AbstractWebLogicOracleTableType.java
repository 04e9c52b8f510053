/*
 * Serializes a collection of OracleData elements, each through its own serializeObject, on the
 * same connection into an Oracle ARRAY of the named table type.
 */
package oracle.communications.ordermanagement.dataaccesslayer;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import oracle.jdbc.OracleConnection;

public abstract class AbstractWebLogicOracleTableType extends AbstractWebLogicOracleData {

    protected <T extends AbstractWebLogicOracleData> Array convertToOracleArray(Collection<T> arrayElements,
        String tableTypeName, OracleConnection oracleConnection) throws SQLException {

        Object[] arrayContent = new Object[arrayElements.size()];
        Iterator<T> iterator = arrayElements.iterator();
        // The loop bound is the collection's size, and the iterator advances once per index; an
        // empty collection gives an empty array.
        for (int i = 0; i < arrayElements.size(); i++) {
            arrayContent[i] = iterator.next().serializeObject(oracleConnection);
        }
        return oracleConnection.createARRAY(tableTypeName, arrayContent);
    }
}

/*
 * Wraps a collection as an ORAData that builds an Oracle ARRAY of the given SQL type when it is
 * converted with a connection.
 */
package oracle.communications.ordermanagement.dataaccesslayer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

public class ORADataFactory {
	
    public static ORAData createArray(final Collection<?> coll,final String  sqlType) {
    	
        return new ORAData(){
        	
			public Datum toDatum(Connection conn) throws SQLException {
		        OracleConnection oraConn = conn.unwrap(OracleConnection.class);
		        
		        // The collection is read at conversion time, not at creation, so changes made
		        // after createArray are included.
		        return oraConn.createARRAY(sqlType, coll.toArray());
			}
        };
    }    
}

/*
 * Base for Oracle JDBC object types. toJDBCObject turns the given connection into an
 * OracleConnection and passes it to the subclass's serializeObject. Accepted connections are an
 * OracleConnection itself or a WebLogic WLConnection whose vendor connection is one; anything else
 * ends in a logged SQLException. The static validate helpers optionally check that a struct or
 * array has the expected schema-qualified SQL type name. The check is switched on by a system
 * property.
 */
package oracle.communications.ordermanagement.dataaccesslayer;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleData;
import oracle.jdbc.OracleStruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.jdbc.extensions.WLConnection;

public abstract class AbstractWebLogicOracleData implements OracleData {

    /**
     * System property that, if set to "true", enables the SQL type name checks done by <code>validate</code>.
     */
    public static final String ENABLE_TYPE_VALIDATION_PROPERTY = "osm.oracledata.validate";

    private static final Log LOG = LogFactory.getLog(AbstractWebLogicOracleData.class);

    /**
     * Read once when the class loads; only the value "true", in any case, enables the checks, so
     * changing the property later has no effect.
     */
    private static boolean validationEnabled = System.getProperty(ENABLE_TYPE_VALIDATION_PROPERTY, "false").equalsIgnoreCase("true");

    /**
     * Final so every subclass goes through the connection unwrapping before serializing.
     */
    @Override
    public final Object toJDBCObject(Connection wrappedConnection) throws SQLException {
        OracleConnection oracleConnection = getOracleConnection(wrappedConnection);
        return serializeObject(oracleConnection);
    }

    protected abstract Object serializeObject(OracleConnection oracleConnection) throws SQLException;

    /**
     * Gets access to the internal oracle connection by {@link WLConnection#getVendorConnectionSafe()}.
     */
    protected OracleConnection getOracleConnection(Connection connection) throws SQLException {
        OracleConnection retConn = null;
        // A plain Oracle connection is used as given; a WebLogic wrapper is unwrapped through
        // getVendorConnectionSafe and its result must itself be an OracleConnection.
        if (connection instanceof OracleConnection) {
            retConn = (OracleConnection) connection;
        } else if (connection instanceof WLConnection) {
            WLConnection wlConnection = (WLConnection) connection;
            Connection wrappedConnection = wlConnection.getVendorConnectionSafe();

            if (wrappedConnection instanceof OracleConnection) {
                retConn = (OracleConnection) wrappedConnection;
            } else {
                // The throw helper never returns normally, so when this method returns, the value
                // it returns is an OracleConnection.
                throwUnsupportedConnectionException(wrappedConnection);
            }
        } else {
            throwUnsupportedConnectionException(connection);
        }
        return retConn;
    }

    protected static void validate(OracleStruct struct, String expectedTypeName) throws SQLException {
        if (validationEnabled) {
            String oracleTypeName = struct.getSQLTypeName();
            // The expected name is qualified with the schema from the struct's metadata; for
            // schema OMS and name ORDER_T it becomes OMS.ORDER_T, compared to getSQLTypeName.
            String expectedType = struct.getOracleMetaData().getSchemaName() + '.' + expectedTypeName;

            validateInternallyAndHandle(expectedTypeName, oracleTypeName, expectedType);
        }
    }

    protected static void validate(OracleArray array, String expectedTypeName) throws SQLException {
        if (validationEnabled) {
            String oracleTypeName = array.getSQLTypeName();
            String expectedType = array.getOracleMetaData().getSchemaName() + '.' + expectedTypeName;

            validateInternallyAndHandle(expectedTypeName, oracleTypeName, expectedType);
        }
    }

    private static void validateInternallyAndHandle(String expectedTypeName, String oracleTypeName, String expectedType)
        throws SQLException {
        // The comparison ignores case, and the error message shows the unqualified expected name
        // against the actual qualified one.
        if (!StringUtils.equalsIgnoreCase(expectedType, oracleTypeName)) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("Invalid JDBC data type mapping detected:").append(SystemUtils.LINE_SEPARATOR);
            errorMsg.append("expected: ").append(expectedTypeName).append(SystemUtils.LINE_SEPARATOR);
            errorMsg.append("was:      ").append(oracleTypeName).append(SystemUtils.LINE_SEPARATOR);

            SQLException sqlEx = new SQLException(errorMsg.toString());

            if (LOG.isErrorEnabled()) {
                LOG.error("Invalid JDBC data type mapping", sqlEx);
            }
            throw sqlEx;
        }
    }

    /**
     * Besides the supported types and the actual class, the message lists three classloaders,
     * which helps spot an instanceof check that fails because the connection class was loaded by a
     * different loader.
     */
    private void throwUnsupportedConnectionException(Connection connection) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb
            .append("Error in SQL type initialization. The following java.sql.Connection implementations are supported:")
            .append(SystemUtils.LINE_SEPARATOR);
        sb.append(" * ").append(WLConnection.class.getName()).append(SystemUtils.LINE_SEPARATOR);
        sb.append(" * ").append(OracleConnection.class.getName()).append(SystemUtils.LINE_SEPARATOR);
        sb.append("but was: ").append(connection.getClass().getName()).append(SystemUtils.LINE_SEPARATOR);
        sb.append("Context classloader:           ").append(Thread.currentThread().getContextClassLoader().toString())
            .append(SystemUtils.LINE_SEPARATOR);
        sb.append("Connection object classloader: ").append(connection.getClass().getClassLoader().toString())
            .append(SystemUtils.LINE_SEPARATOR);
        sb.append("Type (this) classloader:       ").append(this.getClass().getClassLoader().toString());
        
        // The exception is logged before it is thrown, so the failure is recorded even if a caller
        // swallows it.
        SQLException sqlException = new SQLException(sb.toString());
        if (LOG.isErrorEnabled()) {
            LOG.error("Error in SQL type initialization", sqlException);
        }
        throw sqlException;
    }

    @Override
    public String toString() {
        // Prints all fields reflectively, including those declared by subclasses.
        return ToStringBuilder.reflectionToString(this);
    }
}

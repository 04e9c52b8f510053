package com.brivanex.oms.automation.plugin.database.config;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TransactionDefinition groups together one or more related SQL statements so that they execute
 * in a single database transaction. All of the statements that are part of a single transaction must
 * be executed against the same database to which a specific JDBC DataSource connects.
 *
 * <p>A TransactionDefinition also holds the transaction isolation level and the {@link ResultSet} type
 * to be used for its statements.</p>
 */
public class TransactionDefinition {

    private static final Log log = LogFactory.getLog(TransactionDefinition.class);

    private final List<StatementDefinition> statementDefs = new ArrayList<StatementDefinition>();
	private final DataSource dataSource;
	private int isolationLevel = -1;
	private int resultSetType = -1;

	/**
	 * Every statement in the transaction runs on connections from this one DataSource, so it is
	 * required up front.
	 */
	TransactionDefinition(final DataSource dataSource) {
		Validate.notNull(dataSource, "DataSource is null");
		this.dataSource = dataSource;
	}
    
    /**
     * Get DataSource that will be used to execute all statements in the transaction.
     * @return Data source.
     */
    public DataSource getDataSource() { return dataSource; }
    
    void setIsolationLevel(final int isolationLevel) {
        // Only the four standard Connection isolation constants are accepted; TRANSACTION_NONE and
        // other values throw. -1 stays as the unset marker.
        switch (isolationLevel) {
            case Connection.TRANSACTION_READ_UNCOMMITTED:
            case Connection.TRANSACTION_READ_COMMITTED:
            case Connection.TRANSACTION_REPEATABLE_READ:
            case Connection.TRANSACTION_SERIALIZABLE:
                this.isolationLevel = isolationLevel;
                break;
            default:
                throw new IllegalArgumentException("TransactionDefinition isolation level ["+ isolationLevel + "] is invalid.");
        }
    }
    
    /**
     * Get transaction isolation level.
     * @return Transaction isolation level. Default value is -1 indicating isolation level has not been set.
     */    
    public int getIsolationLevel() { return isolationLevel; }

	void setResultSetType(final int resultSetType) {
		// Only the three ResultSet type constants are accepted; -1 means the driver default is
		// used.
		switch (resultSetType) {
			case ResultSet.TYPE_FORWARD_ONLY:
			case ResultSet.TYPE_SCROLL_INSENSITIVE:
			case ResultSet.TYPE_SCROLL_SENSITIVE:
				this.resultSetType = resultSetType;
				break;
			default:
				throw new IllegalArgumentException("Result Set type [" + resultSetType + "] is invalid.");
		}
	}

	/**
	 * As per the {@link ResultSet} interface, get the configured result set type.
	 * @return Result set type.
	 */
	public int getResultSetType() { return resultSetType; }

    
    void addStatementDefinition(final StatementDefinition statementDef) {
        // A null statement is logged and skipped; statements run in the order added.
        if (statementDef == null) {
            log.error("StatementDefinition is null and will be ignored.");
        }
        else {
            statementDefs.add(statementDef);
        }
    }

    /**
     * Get statement (query, update or call) definitions in this TransactionDefinition.
     * @return Ordered list of StatementDefinition objects. Result is never null.
     */
    public List<StatementDefinition> getStatementDefinitions() {
        return statementDefs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return statementDefs.toString();
    }
}

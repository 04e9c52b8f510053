package com.brivanex.oms.automation.plugin.database.config;

/**
 * QueryStatementDefinition represents a query statement. Various attributes can be set
 * on a Statement. These attributes add additional instructions related to the
 * execution of that statement.
 */
public class QueryStatementDefinition extends StatementDefinition {
    
    /**
     * -1 in each of these fields means unset, so the JDBC default is left in place; any other
     * value, including 0, counts as set.
     */
    private int fetchSize = -1;
    private int maxFieldSize = -1;
    private int maxRows = -1;
	
    void setFetchSize(int fetchSize) { this.fetchSize = fetchSize; }
    
    /**
     * Get fetch size.
     * @return Fetch size value. -1 indicates fetch size not set.
     */
    public int getFetchSize() { return fetchSize; }
    
    void setMaxFieldSize(int maxFieldSize) { this.maxFieldSize = maxFieldSize; }
    
    /**
     * Get max field size in bytes, for fields that return binary and varchar values.
     * @return Max field size. -1 means that max field size has not been set.
     */
    public int getMaxFieldSize() { return maxFieldSize; }
    
    void setMaxRows(int maxRows) { this.maxRows = maxRows; }
    
    /**
     * Get maximum rows, as a limit to the number of rows that any ResultSet can contain.
     * @return Maximum number of rows. -1 means that maximum number of rows has not been set.
     */
    public int getMaxRows() { return maxRows; }
}

/*
 * Describes which result sets and rows of a statement's output to read and which columns to
 * capture from them. Two flag-and-number pairs select the scope, and each setter updates both
 * fields of a pair together, so a flag is true exactly when its number is -1. That is also the
 * default, which matches every result set and every row. Columns are created through addColumn as
 * inner Column objects, each with a positive column number and an XPath, a BindPath, or both, and
 * they are collected into a set that is exposed read-only.
 */
package com.brivanex.oms.automation.plugin.database.config;

import com.brivanex.oms.automation.plugin.database.XPathUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.communications.ordermanagement.util.Validate;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

public class ResultSetDefinition {
    
    private boolean appliesToAllResultSets = true;
    private int appliesToResultSet = -1;
    private boolean appliesToAllRows = true;
    private int appliesToRow = -1;
    private final Set<Column> columns = new HashSet<Column>();
    
    ResultSetDefinition() { /*empty*/ }
    
    void setAppliesToAllResultSets() {
        this.appliesToAllResultSets = true;
        this.appliesToResultSet = -1;
    }

    /**
     * Numbers start at 1, so 0 or a negative value throws and leaves the previous scope unchanged.
     */
    void setAppliesToResultSet(final int number) {
        if (number < 1) {
            throw new IllegalArgumentException("ResultSet number ["+number+"] is illegal; value must be >= 1");
        }
        this.appliesToResultSet = number;
        this.appliesToAllResultSets = false; 
    }

    public boolean isAppliesToAllResultSets() { return appliesToAllResultSets; }
    public int getAppliesToResultSet() { return appliesToResultSet; }

    void setAppliesToAllRows() {
        this.appliesToAllRows = true;
        this.appliesToRow = -1;
    }

    void setAppliesToRow(final int number) {
        if (number < 1) {
            throw new IllegalArgumentException("Row number ["+number+"] is illegal; value must be >= 1");
        }
        this.appliesToRow = number;
        this.appliesToAllRows = false;
    }

    public boolean isAppliesToAllRows() { return appliesToAllRows; }
    public int getAppliesToRow() { return appliesToRow; }

    /**
     * Convenience form with no BindPath, so path must be non-null or the Column constructor
     * throws.
     */
    Column addColumn(final int number, final String path) {
        return addColumn(number, null, path);
    }
    
    Column addColumn(final int number, final BindPath bindPath, final String path) {
        final Column column = new Column(number, bindPath, path);
        // Column does not override equals or hashCode, so the set compares by identity and two
        // columns with the same number are both kept.
        this.columns.add(column);
        return column;
    }

    /**
     * Get columns for which results will be returned.
     * @return Columns of ResultSet. Result is never null.
     */
    public Set<Column> getColumns() { return Collections.unmodifiableSet(columns); }
    
    /**
     * Non-static inner class, so each Column belongs to an enclosing ResultSetDefinition instance.
     */
    public class Column {
        private final int number;
        private final String pathAsString;
        private final XPath path;
        private final BindPath bindPath;
        private boolean updateOnMatch = true;
        
        Column(final int number, final BindPath bindPath, final String path) {
            // The number is checked before the sources, so an invalid number is reported even when
            // both sources are also missing.
            if (number < 1) {
                throw new IllegalArgumentException("Column number must be greater than 0.");
            }
            this.number = number;
            if (bindPath == null && path == null) {
                throw new IllegalArgumentException("ResultSet Definition BindPath and Path cannot both be null.");
            }
            this.bindPath = bindPath;
            if (path != null) {
                // The compiled XPath uses the trimmed text and pathAsString keeps the original;
                // Jaxen compile errors become IllegalArgumentException with the cause attached.
                final String trimmedPath = XPathUtil.trimLeadingSlash(path);
                Validate.notEmpty(trimmedPath, "Empty/null Parameter Definition XPath [{0}] is illegal.", path);
                this.pathAsString = path;
                try {
                    this.path = XPathUtil.createXPath(trimmedPath);
                }
                catch (JaxenException e) {
                    throw new IllegalArgumentException("Path expression [" + path + "] is not valid XPath.", e);
                }
            }
            else {
                this.pathAsString = null;
                this.path = null;
            }
        }
        
        public int getColumnNumber() { return this.number; }
        public String getPathAsString() { return this.pathAsString; }
        public XPath getPath() { return this.path; }
        public BindPath getBindPath() { return this.bindPath; }
        void setUpdateOnMatch(final boolean updateOnMatch) { this.updateOnMatch = updateOnMatch; }
        public boolean isUpdateOnMatch() { return updateOnMatch; }
    }
}

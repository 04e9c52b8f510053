package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.TableDef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A table definition with the ability to specify which columns in a table subtree are to be hidden.
 * 
 * 
 */
public class BaseTableDef implements TableDef {
    /**
     * Keyed by column path and insertion-ordered, so adding a column with an existing path
     * replaces it but keeps its original position.
     */
    private final Map<String, Column> colMap = new LinkedHashMap<String, Column>();
    private boolean enabled = false;

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set whether the table is enabled or not.
     * @param enabled true if the table is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * {@inheritDoc}
     */
    public Set<Column> getColumns() {
        // Copied into a new set, so the returned view does not change when columns are added
        // later.
        final Set<Column> set = new LinkedHashSet<Column>(colMap.values());
        return Collections.unmodifiableSet(set);
    }

    /**
     * Add a column with the given name.
     * @param name the path of the column to add
     * @param hidden true if it is hidden
     */
    public void addColumn(String name, boolean hidden) {
        // Rejected here so the failure names the public argument before a column object is built.
        if (null == name) {
            throw new IllegalArgumentException("name is null");
        }
        final BaseColumnDef col = new BaseColumnDef(name);
        col.setHidden(hidden);
        addColumn(col);
    }

    /**
     * Add the given column.
     * @param column the column to add
     */
    public void addColumn(Column column) {
        // A null column is silently ignored rather than rejected, unlike a null name.
        if (null != column) {
            // A column whose path is null is stored under the null key, which LinkedHashMap
            // allows.
            colMap.put(column.getPath(), column);
        }
    }

    /**
     * Return a column definition from the table.
     * @param name the name of the column to lookup
     * @return the column or null if one does not exist for the given name.
     */
    public Column getColumn(String name) {
        return colMap.get(name);
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TableDef)) {
            return false;
        }
        final TableDef other = (TableDef)o;
        // Compares against any TableDef, so equality holds across implementations whose column
        // sets are equal and whose enabled flags match.
        return isEnabled() == other.isEnabled() && getColumns().equals(other.getColumns());
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        int hashCode = 17;
        // Enabled maps to 0 and disabled to 1; the value only has to agree with equals, which it
        // does because both use the same fields.
        hashCode = 37 * hashCode + (enabled ? 0 : 1);
        final Set<Column> columns = getColumns();
        hashCode = 37 * hashCode + (columns == null ? 0 : columns.hashCode());
        return hashCode;
    }

    /**
     * A human readable representation of the object and its properties.
     * 
     * @return a string representation of the object.
     */
    public String toString() {
        return "Table{enabled=" + enabled + "; Columns={" + getColumns().toString() + "}}";
    }

    /**
     * A private class which represents a column in the table.
     * 
     * 
     */
    private class BaseColumnDef implements Column {
        private final String path;
        private boolean hidden;

        /**
         * Create a new BaseColumnDef with the given path.
         * @param path The path of the node
         */
        BaseColumnDef(String path) {
            if (null == path) {
                throw new IllegalArgumentException("name is null");
            }
            this.path = path;
        }

        /**
         * Return the column path expression.
         * 
         * @return The path expression of the column to hide
         */
        public String getPath() {
            return path;
        }

        /**
         * Set whether the column is hidden or not.
         * 
         * @param hide  true if the column must be hidden
         */
        public void setHidden(boolean hide) {
            hidden = hide;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isHidden() {
            return hidden;
        }

        /**
         * {@inheritDoc}
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Column)) {
                return false;
            }
            final Column other = (Column)o;
            // Both path and hidden flag must match, so the same path with a different hidden flag
            // counts as a different column.
            return isHidden() == other.isHidden() && getPath().equals(other.getPath());
        }

        /**
         * {@inheritDoc}
         */
        public int hashCode() {
            int hashCode = 17;
            hashCode = 37 * hashCode + (hidden ? 0 : 1);
            hashCode = 37 * hashCode + (path == null ? 0 : path.hashCode());
            return hashCode;
        }

        /**
         * {@inheritDoc}
         */
        public String toString() {
            return "Column{path=" + path + "; hidden=" + hidden + "}";
        }
    }
}

package oracle.communications.ordermanagement.util.txtfmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nocrala.tools.texttablefmt.BorderStyle;
import org.nocrala.tools.texttablefmt.CellStyle;
import org.nocrala.tools.texttablefmt.ShownBorders;
import org.nocrala.tools.texttablefmt.Table;

public class TextTableSupport {

    private static final Log LOG = LogFactory.getLog(TextTableSupport.class);

    /**
     * Border flags are passed positionally to texttablefmt's ShownBorders; their order follows
     * that constructor.
     */
    private static final ShownBorders BORDERS = new ShownBorders(true,  false, false,
                                                                 true,  true,  true,
                                                                 false, false, false,
                                                                 false);

    private static final BorderStyle DESIGN = BorderStyle.HORIZONTAL_ONLY;

    private final Table textTable;
    
    private final CellStyle style = new CellStyle(CellStyle.HorizontalAlign.LEFT, CellStyle.AbbreviationStyle.DOTS, CellStyle.NullStyle.EMPTY_STRING);
    private static final int LEFT_MARGIN = 0;
    private final int columnsCount;

    private String name;

    private ArrayList<Row> tableRows = new ArrayList<Row>();

    private int renderedRows = 0;

    /**
     * Sets a column's header and optionally minimum and maximum widths;
     * if only header text is specified, min. and max. with will default 
     * to 8 and header length respectively
     */
    public static class Column {
        
        /**
         * Hard cap applied to every maximum width, including explicit overrides.
         */
        private static final int DEFAULT_MIN_WITH = 8, 
                COLUMN_WIDTH_HARD_MAXIMUM = 120;
        
        private final String columnHeader;
        private int minWidthOverride;
        private final int maxWidthOverride;

        /**
         * Constructor taking only the header text.
         * 
         * @param columnHeader
         */
        public Column(String columnHeader) {
            // The max width defaults to the header length capped at 120. A header shorter than 8
            // then lowers min to that length, e.g. "Id" gives min 2, max 2.
            this(columnHeader, DEFAULT_MIN_WITH, Math.min(columnHeader.length(), COLUMN_WIDTH_HARD_MAXIMUM));
        }
        
        /**
         * A constructor for passing in optional minimum and maximum column widths.
         * 
         * @param columnHeader
         * @param minWidthOverride
         * @param maxWidthOverride
         */
        public Column(String columnHeader, int minWidthOverride, int maxWidthOverride) {
            this.columnHeader = columnHeader;
            this.maxWidthOverride = Math.min(maxWidthOverride, COLUMN_WIDTH_HARD_MAXIMUM);
            // Min is clamped to max so the pair passed to the table is never inverted.
            this.minWidthOverride = Math.min(minWidthOverride, this.maxWidthOverride);
        }

        public String getColumnHeader() {
            return columnHeader;
        }

        public int getMinWidthOverride() {
            return minWidthOverride;
        }

        public int getMaxWidthOverride() {
            return maxWidthOverride;
        }

    }

    /**
     * Each row contains a list of (String) values, which are rendered in each
     * table cell.
     */
    public class Row implements Iterable<String> {

        /**
         * Sized from the enclosing table's column count, so a row can never hold more cells than
         * the header.
         */
        private final String[] columns = new String[columnsCount];
        private short currentCol = 0;

        /**
         * Cells start empty rather than null so unfilled columns render as blanks.
         */
        private Row() {
            for (int i = 0; i < columns.length; i++) {
                columns[i] = "";
            }
        }

        /**
         * Set the cell value at a given column number.
         * 
         * @param colNumber
         * @param value
         */
        public void setCell(int colNumber, String value) {
            // Out-of-range columns are logged and dropped rather than thrown; a negative index
            // still throws.
            if (colNumber >= columns.length) {
                LOG.warn("Maximum row length exceeded. Unable to add column value [" + value + "]");
            } else {
                columns[colNumber] = value;
            }
        }
        
        /**
         * Retrieve the cell value at a given column number.
         * 
         * @param colNumber
         * @return
         */
        public String getCell(int colNumber) {
            String value = null;
            if (colNumber >= columns.length) {
                LOG.warn("Maximum row length exceeded. Unable to retrieve column value");
            } else {
                value = columns[colNumber];
            }
            return value;
        }
        
        /**
         * A convenience method to set all row content, from a list of vararg (String) inputs.
         * 
         * @param cells
         */
        public void setRowContent(String... cells) {
            // Resetting the cursor lets a row be rewritten from the first column; cells past the
            // given values keep their earlier content.
            currentCol = 0;
            for (String cell : cells) {
                append(cell);
            }
        }
        
        /**
         * Appends a String to this row's list of cell values.
         * 
         * @param value
         * @return
         */
        public Row append(String value) {
            if ( currentCol >= columns.length ) {
                LOG.warn("Maximum row length exceeded. Unable to add column value [" + value + "]");
            } else {
                columns[ currentCol++ ] = value;
            }
            return this;
        }

        /**
         * Invokes toString() on the received Object and appends the result
         * to the row's list of cell values.
         * 
         * @param value
         * @return
         */
        public Row append(Object value) {
            // A null value throws NullPointerException here.
            return append(value.toString());
        }
        
        /**
         * Converts boolean to String then appends to the the row's list of cell values.
         * 
         * @param value
         * @return
         */
        public Row append(boolean value) {
            return append(String.valueOf(value));
        }

        /**
         * Converts char to String then appends to the the row's list of cell values.
         * 
         * @param value
         * @return
         */
        public Row append(char value) {
            return append(String.valueOf(value));
        }
        
        /**
         * Converts char[] to String then appends to the the row's list of cell values.
         * 
         * @param value
         * @return
         */
        public Row append(char[] value) {
            return append(String.valueOf(value));
        }

        /**
         * Converts double to String then appends to the the row's list of cell values.
         * 
         * @param value
         * @return
         */
        public Row append(double value) {
            return append(String.valueOf(value));
        }

        /**
         * Converts float to String then appends to the the row's list of cell values.
         * 
         * @param value
         * @return
         */
        public Row append(float value) {
            return append(String.valueOf(value));
        }

        /**
         * Converts int to String then appends to the the row's list of cell values.
         * 
         * @param value
         * @return
         */
        public Row append(int value) {
            return append(String.valueOf(value));
        }

        /**
         * Converts long to String then appends to the the row's list of cell values.
         * 
         * @param value
         * @return
         */
        public Row append(long value) {
            return append(String.valueOf(value));
        }

        /**
         * Always the full column count, whether or not cells were set.
         */
        public int size() {
            return columnsCount;
        }

        @Override
        public Iterator<String> iterator() {
            return Arrays.asList(columns).iterator();
        }

    }

    /**
     * Constructor for specifying the columns with their widths.
     * 
     * @param escapeXML
     * @param columns
     */
    public TextTableSupport(boolean escapeXML, Column... columns) {
        // The header cells are added first, so they form the table's first rendered row.
        columnsCount = columns.length;
        textTable = new Table(columnsCount, DESIGN, BORDERS, escapeXML, LEFT_MARGIN);
        short columnId = 0;
        for (Column c : columns) {
            textTable.setColumnWidth(columnId, c.getMinWidthOverride(), c.getMaxWidthOverride());
            textTable.addCell(c.getColumnHeader(), style);
            columnId++;
        }
    }

    /**
     * Constructor for specifying the columns with their widths and
     * a user-friendly name for the table.
     * 
     * @param name
     * @param escapeXML
     * @param columns
     */    
    public TextTableSupport(String name, boolean escapeXML, Column... columns) {
        this(escapeXML, columns);
        this.name = name;
    }
    
    /**
     * Constructor for specifying simple header contents for each column.
     * Min. and max. column widths are defaulted based on header lengths.
     * 
     * @param escapeXML
     * @param colHeaders
     */
    public TextTableSupport(boolean escapeXML, String... colHeaders) {
        columnsCount = colHeaders.length;
        this.textTable = new Table(columnsCount, DESIGN, BORDERS, escapeXML, LEFT_MARGIN);
        short columnId = 0;
        for (String colHeader : colHeaders) {
            Column col = new Column(colHeader);
            textTable.setColumnWidth(columnId++, col.getMinWidthOverride(), col.getMaxWidthOverride());
            textTable.addCell(colHeader, style);
        }
    }

    /**
     * Constructor for specifying simple header contents for each column and
     * a user-friendly name for the table.
     * 
     * @param name
     * @param escapeXML
     * @param colHeaders
     */
    public TextTableSupport(String name, boolean escapeXML, String... colHeaders) {    
        this(escapeXML, colHeaders);
        this.name = name;
    }
    
    /**
     * Sets the defined column's width. Note that minWidth cannot exceed
     * 8 characters and maxWidth cannot exceed 120 characters.
     * 
     * @param column
     * @param minWidth
     * @param maxWidth
     */
    public void setColumnWidth(int column, int minWidth, int maxWidth) {
        if (column >= columnsCount) {
            LOG.warn("Unable to set width for invalid column index [" 
                    + column + "]");
        } else {
            // Min is capped at 8, not raised, so any requested min above 8 is lowered to 8.
            textTable.setColumnWidth(column, Math.min(minWidth, 8), Math.min(maxWidth, 120));
        }
    }
    
    /**
     * Builds a new table row and appends it to the list of table rows.
     * 
     * @return
     */
    public Row newRow() {
        Row row = new Row();
        tableRows.add(row);
        return row;
    }
    
    public Row getRow(int rowNum) {
        // Returns null past the last row; a negative index still throws.
        return (rowNum < tableRows.size()) ? tableRows.get(rowNum) : null;
    }
    
    public String getName() {
        return name;
    }

    /**
     * A convenience method for adding rows by supplying a vararg
     * of column text to be rendered in the table.
     * 
     * @return this
     */
    public TextTableSupport row(String... row) {
        // A row of the wrong length is logged and skipped entirely, so no partial row is added.
        if (row.length != columnsCount) {
            StringBuilder sb = new StringBuilder();
            sb.append("Row length inconsistent with table column count. Could not add the following row contents:")
                .append(SystemUtils.LINE_SEPARATOR);
            for (String columnText : row) {
                sb.append(columnText).append(SystemUtils.LINE_SEPARATOR);
            }
            LOG.warn(sb.toString());
        } else {
            Row newRow = newRow();
            for (String colText : row) {
                newRow.append(colText);
            }
        }
        return this;
    }
    
    /**
     * Render the builder's tabular data using nocrala's texttablefmt library.
     * 
     * @return
     */
    public String getText() {
        // Only rows not yet added to the table are added, so repeated calls do not duplicate rows.
        for (int i = renderedRows; i < tableRows.size(); i++) {
            for (String content : tableRows.get(i)) {
                textTable.addCell(content);
            }
        }
        renderedRows = tableRows.size();
        
        String tableText = textTable.render();     
        
        // Capacity covers the table, the two separators always added, and the name with its own
        // separator when present.
        int sbCapacity = tableText.length() + (2 * SystemUtils.LINE_SEPARATOR.length())
                + ((name == null) ? 
                        0 : (name.length() + SystemUtils.LINE_SEPARATOR.length()));
        
        StringBuilder sb = new StringBuilder(sbCapacity);
        // The name, when set, goes on its own line above the table.
        if (name != null) {
            sb.append(SystemUtils.LINE_SEPARATOR).append(name);
        }
        sb.append(SystemUtils.LINE_SEPARATOR);
        sb.append(tableText);
        sb.append(SystemUtils.LINE_SEPARATOR);
        
        return sb.toString();
    }
    
}

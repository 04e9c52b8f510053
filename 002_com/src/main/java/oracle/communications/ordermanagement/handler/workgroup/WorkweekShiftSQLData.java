package oracle.communications.ordermanagement.handler.workgroup;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * The custom class that models workweek shift SQL data structure.
 * 
 */
public class WorkweekShiftSQLData implements SQLData {

    /**
     * SQL data structure type.
     * 
     */
    private static final String SQL_TYPE = "OM_T_WORKWEEK_SHIFT";
    
    /**
     * Both values are whole seconds. Setters do not check that the start comes before the stop or
     * that values are non-negative.
     */
    private long shiftStartSecs;
    private long shiftStopSecs;
    
    public WorkweekShiftSQLData() {
    }

    public WorkweekShiftSQLData(long shiftStartSecs, long shiftStopSecs) {
    	setShiftStartSecs(shiftStartSecs);
    	setShiftStopSecs(shiftStopSecs);
    }

    /**
     * Must match the attribute type name that ORADataFactory builds OM_T_WORKWEEK_SHIFTS from.
     */
    @Override
    public String getSQLTypeName() throws SQLException {
        return SQL_TYPE;
    }

    /**
     * Reads attributes in declaration order, start then stop. This must match writeSQL and the SQL
     * type's attribute order.
     */
    @Override
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
    	setShiftStartSecs(stream.readLong());
    	setShiftStopSecs(stream.readLong());
    }

    /**
     * The write order (start, then stop) must mirror readSQL. Swapping the two lines would
     * silently exchange the shift bounds.
     */
    @Override
    public void writeSQL(SQLOutput stream) throws SQLException {
    	stream.writeLong(getShiftStartSecs());
    	stream.writeLong(getShiftStopSecs());
    }
    
    /**
     * Sets the shift start seconds.
     * 
     * @param shiftStartSecs
     *            workweek shift start seconds
     */
    public void setShiftStartSecs(long shiftStartSecs) {
        this.shiftStartSecs = shiftStartSecs;
    }

    /**
     * Gets the shift start seconds.
     * 
     * @return workweek shift start seconds
     */
    public long getShiftStartSecs() {
        return shiftStartSecs;
    }

    /**
     * Sets the shift stop seconds.
     * 
     * @param shiftStopSecs
     *            workweek shift stop seconds
     */
    public void setShiftStopSecs(long shiftStopSecs) {
        this.shiftStopSecs = shiftStopSecs;
    }

    /**
     * Gets the shift stop seconds.
     * 
     * @return workweek shift stop seconds
     */
    public long getShiftStopSecs() {
        return shiftStopSecs;
    }
}

package oracle.communications.ordermanagement.handler.workgroup;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.dataaccesslayer.ORADataFactory;
import oracle.sql.ORAData;

import org.apache.commons.lang3.Validate;

/**
 * The custom proxy class for updating workweek with shifts.
 * 
 */
public class UpdateWorkweekProxy extends CallableProxy {

    /**
     * Type for workweek shifts collection.
     * 
     */
    private static final String WORKWEEK_SHIFTS_TYPE = "OM_T_WORKWEEK_SHIFTS";

    /**
     * SQL query used in the proxy.
     * 
     */
    private static final String SQL = "begin om_calendar_pkg.update_schedule(?, ?, ?, ?, ?); end;";

    /**
     * Enumeration for proxy query parameters.
     * 
     */
    private enum Parameter {

        /**
         * Declaration order is the bind order: an index is the ordinal plus one, so moving a
         * constant rebinds the placeholders of update_schedule.
         */
        ID,
        MNEMONIC,
        DESCRIPTION,
        ANNOTATION,
        SHIFTS;

        public int getIndex() {
            // This converts the 0-based ordinal to a 1-based JDBC index, so SHIFTS (ordinal 4)
            // binds placeholder 5.
            return ordinal() + 1;
        }
    }

    private long id;
    private String mnemonic;
    private String description;
    private String annotation;
    private Collection<WorkweekShiftSQLData> shifts;

    public UpdateWorkweekProxy() {
    }

    public UpdateWorkweekProxy(long id, String mnemonic, String description, String annotation, Collection<WorkweekShiftSQLData> shifts) {
        setId(id);
        setMnemonic(mnemonic);
        setDescription(description);
        setAnnotation(annotation);
        setShifts(shifts);
    }

    /**
     * Sets proxy specific query variables.
     * 
     * @param statement
     *            reference to statement object
     */
    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {

        // The getters are used so the empty-list fallback for shifts applies. The no-arg
        // constructor leaves mnemonic and description null, because only the setters check them.
        statement.setLong(Parameter.ID.getIndex(), getId());
        statement.setString(Parameter.MNEMONIC.getIndex(), getMnemonic());
        statement.setString(Parameter.DESCRIPTION.getIndex(), getDescription());

        // A null annotation is bound as an explicit CLOB NULL, since a StringReader cannot wrap
        // null.
        if (annotation != null) {
            statement.setClob(Parameter.ANNOTATION.getIndex(), new StringReader(annotation));
        } else {
            statement.setNull(Parameter.ANNOTATION.getIndex(), Types.CLOB);
        }

        // getShifts never returns null, so no shifts set means an empty array of the shifts
        // collection type is sent.
        ORAData shiftsSqlData = ORADataFactory.createArray(getShifts(), WORKWEEK_SHIFTS_TYPE);
        statement.setObject(Parameter.SHIFTS.getIndex(), shiftsSqlData);
    }

    /**
     * Gets the output values from a statement.
     * 
     * @param statement
     *            reference to statement object
     * @return outputted fetched values
     */
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // update_schedule has no output parameters, so nothing is returned.
        return null;
    }

    /**
     * Forms the SQL string based on the specified parameters.
     * 
     * @return ready SQL string
     * 
     * @throws Exception
     */
    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    /**
     * Sets the ID.
     * 
     * @param id
     *            workweek ID
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Gets the ID.
     * 
     * @return workweek ID
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the mnemonic.
     * 
     * @param mnemonic
     *            workweek mnemonic
     */
    public void setMnemonic(String mnemonic) {
        // Null is rejected at set time, so a bad value fails in the constructor rather than during
        // the call.
        Validate.notNull(mnemonic, "Workweek mnemonic is null.");

        this.mnemonic = mnemonic;
    }

    /**
     * Gets the mnemonic.
     * 
     * @return workweek mnemonic
     */
    public String getMnemonic() {
        return mnemonic;
    }

    /**
     * Sets the description.
     * 
     * @param description
     *            workweek description
     */
    public void setDescription(String description) {
        Validate.notNull(description, "Workweek description is null.");

        this.description = description;
    }

    /**
     * Gets the description.
     * 
     * @return workweek description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the annotation.
     * 
     * @param annotation
     *            workweek annotation
     */
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    /**
     * Gets the annotation.
     * 
     * @return workweek annotation
     */
    public String getAnnotation() {
        return annotation;
    }

    /**
     * Sets the shifts.
     * 
     * @param shifts
     *            workweek shifts
     */
    public void setShifts(Collection<WorkweekShiftSQLData> shifts) {
        this.shifts = shifts;
    }

    /**
     * Gets the shifts.
     * 
     * @return workweek shifts
     */
    public Collection<WorkweekShiftSQLData> getShifts() {
        // Returns an immutable empty list when unset. Callers must not add to it.
        Collection<WorkweekShiftSQLData> notNull;

        if (shifts != null) {
            notNull = shifts;
        } else {
            notNull = Collections.emptyList();
        }

        return notNull;
    }
}

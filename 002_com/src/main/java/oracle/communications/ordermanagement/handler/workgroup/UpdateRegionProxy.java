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
 * The custom proxy class for updating region with holidays.
 * 
 */
public class UpdateRegionProxy extends CallableProxy {

    /**
     * Type for region holidays collection.
     * 
     */
    private static final String REGIONAL_HOLIDAYS_TYPE = "OM_T_REGIONAL_HOLIDAYS";

    /**
     * SQL query used in the proxy.
     * 
     */
    private static final String SQL = "begin om_calendar_pkg.update_region(?, ?, ?, ?, ?); end;";

    /**
     * Enumeration for proxy query parameters.
     * 
     */
    private enum Parameter {

        /**
         * Declaration order is the bind order: each constant's index is its ordinal plus one, so
         * ID binds the first placeholder in SQL. Reordering or inserting a constant shifts every
         * later index.
         */
        ID,
        MNEMONIC,
        DESCRIPTION,
        ANNOTATION,
        HOLIDAYS;

        public int getIndex() {
            // JDBC parameter indexes are 1-based while ordinal() starts at 0, so HOLIDAYS (ordinal
            // 4) binds placeholder 5.
            return ordinal() + 1;
        }
    }

    private long id;
    private String mnemonic;
    private String description;
    private String annotation;
    private Collection<RegionalHolidaySQLData> holidays;

    public UpdateRegionProxy() {
    }

    public UpdateRegionProxy(long id, String mnemonic, String description, String annotation, Collection<RegionalHolidaySQLData> holidays) {
        setId(id);
        setMnemonic(mnemonic);
        setDescription(description);
        setAnnotation(annotation);
        setHolidays(holidays);
    }

    /**
     * Sets proxy specific query variables.
     * 
     * @param statement
     *            reference to statement object
     */
    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {

        // The getters are used here so the empty-list fallback of getHolidays applies. A proxy
        // built with the no-arg constructor still has null mnemonic and description, because only
        // the setters validate.
        statement.setLong(Parameter.ID.getIndex(), getId());
        statement.setString(Parameter.MNEMONIC.getIndex(), getMnemonic());
        statement.setString(Parameter.DESCRIPTION.getIndex(), getDescription());

        // A null annotation cannot be wrapped in a StringReader, so it is bound as an explicit SQL
        // NULL of type CLOB.
        if (annotation != null) {
            statement.setClob(Parameter.ANNOTATION.getIndex(), new StringReader(annotation));
        } else {
            statement.setNull(Parameter.ANNOTATION.getIndex(), Types.CLOB);
        }

        // getHolidays never returns null, so an unset holiday collection is sent as an empty array
        // of the collection type rather than as NULL.
        ORAData holidaysSqlData = ORADataFactory.createArray(getHolidays(), REGIONAL_HOLIDAYS_TYPE);
        statement.setObject(Parameter.HOLIDAYS.getIndex(), holidaysSqlData);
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
        // The procedure call has no output parameters, so there is nothing to fetch.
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
     *            region ID
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Gets the ID.
     * 
     * @return region ID
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the mnemonic.
     * 
     * @param mnemonic
     *            region mnemonic
     */
    public void setMnemonic(String mnemonic) {
        // Rejects null at set time, so the constructor fails before any statement is prepared.
        Validate.notNull(mnemonic, "Region mnemonic is null.");

        this.mnemonic = mnemonic;
    }

    /**
     * Gets the mnemonic.
     * 
     * @return region mnemonic
     */
    public String getMnemonic() {
        return mnemonic;
    }

    /**
     * Sets the description.
     * 
     * @param description
     *            region description
     */
    public void setDescription(String description) {
        Validate.notNull(description, "Region description is null.");

        this.description = description;
    }

    /**
     * Gets the description.
     * 
     * @return region description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the annotation.
     * 
     * @param annotation
     *            region annotation
     */
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    /**
     * Gets the annotation.
     * 
     * @return region annotation
     */
    public String getAnnotation() {
        return annotation;
    }

    /**
     * Sets the regional holidays.
     * 
     * @param holidays
     *            regional holidays
     */
    public void setHolidays(Collection<RegionalHolidaySQLData> holidays) {
        this.holidays = holidays;
    }

    /**
     * Gets the regional holidays.
     * 
     * @return regional holidays
     */
    public Collection<RegionalHolidaySQLData> getHolidays() {
        // Falls back to an immutable empty list. Callers must not add to the returned collection
        // when none was set.
        Collection<RegionalHolidaySQLData> notNull;

        if (holidays != null) {
            notNull = holidays;
        } else {
            notNull = Collections.emptyList();
        }

        return notNull;
    }
}

package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.oracle.xmlns.communications.ordermanagement.model.OrderStateType;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyPolicyOrderStateUtil;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.Validate;

/**
 * Row mapped to the database object type named by SQL_TYPE. readSQL and writeSQL must handle the
 * attributes in the same order, and that order must match the type's declaration. Otherwise values
 * land in the wrong attributes or the stream fails.
 */
public final class OrderJeopardyTimerCheckSQLData implements SQLData, Serializable {

    private static final long serialVersionUID = -7911342513683431874L;

    private String definitionMnemonic;

    private Long notificationId;

    private List<Integer> fromStates;

    private List<Integer> toStates;

    private List<Integer> excludedStates;

    private int thresholdType;

    private Long thresholdValue;

    private String description;

    private long priority;

    private String status;

    private List<Integer> workgroupIds;

    private List<String> usernames;

    private String email;

    private long offset;

    private int percent;

    /**
     * Transient because a connection cannot be serialized. writeSQL needs it to build the nested
     * arrays, so setConnection must be called before this object is written, including after
     * deserialization.
     */
    private transient Connection conn;

    public final static String SQL_TYPE = "OM_T_ORDER_JEOPARDY_CHECK";

    public final static String STATE_ID_SQL_TYPE = "OM_T_OM_INTEGERS";

    /**
     * Shares the integer collection type with the state ID arrays.
     */
    public final static String WG_ID_SQL_TYPE = "OM_T_OM_INTEGERS";

    public final static String USER_NAME_SQL_TYPE = "OM_T_OM_TEXTVALS";

    /**
     * Necessary for SQLData support.
     */
    public OrderJeopardyTimerCheckSQLData() {
        // This is the no-argument form the driver uses before readSQL overwrites every field. The
        // notification ID -1 is not Long.MAX_VALUE, so the details stay at their defaults:
        // description null, priority -1, status "DISABLED", email "N", offset 0, percent 100.
        this(null, -1L, Collections.<Integer> emptyList(), Collections.<Integer> emptyList(), Collections.<Integer> emptyList(), -1, null, null, 0L, 100);
    }

    /**
     * Create one by providing a list of 'from' state IDs, 'to' state IDs and 'excluded' state IDs, and the other metadata about the jeopardy definition
     * and check.
     * 
     * @param definitionMnemonic
     *            the jeopardy definition fully-qualified name (cartridge + definition)
     * @param id
     *            the definition notification ID
     * @param fromStates
     *            the state IDs for the "from" states
     * @param toStates
     *            the state IDs for the "to" states
     * @param excludedStates
     *            the state IDs for the "excludedStates" states
     * @param thresholdType
     *            type of the threshold
     * @param thresholdValue
     *            value of the threshold
     * @param details
     *            extra details about the notification
     * 
     */
    public OrderJeopardyTimerCheckSQLData(final String definitionMnemonic, final Long id, final List<Integer> fromStates, final List<Integer> toStates,
            final List<Integer> excludedStates, int thresholdType, Long thresholdValue, final OrderJeopardyManager.NotificationDetails details) {
        this(definitionMnemonic, id, fromStates, toStates, excludedStates, thresholdType, thresholdValue, details, 0L, 100);
    }

    /**
     * The details are applied only when id is exactly Long.MAX_VALUE. Offset and percent are
     * applied only when thresholdValue equals EXPECTED_DURATION_MAX_VALUE; otherwise they default
     * to 0 and 100. A null id throws a NullPointerException in the details check.
     */
    public OrderJeopardyTimerCheckSQLData(final String definitionMnemonic, final Long id, final List<Integer> fromStates, final List<Integer> toStates,
            final List<Integer> excludedStates, int thresholdType, Long thresholdValue, final OrderJeopardyManager.NotificationDetails details, Long offset,
            Integer percent) {
        setDefinitionMnemonic(definitionMnemonic);
        // Long.MAX_VALUE is stored as -1
        setNotificationId(id == Long.MAX_VALUE ? -1L : id);

        setFromStates(fromStates);
        setToStates(toStates);
        setExcludedStates(excludedStates);

        setThresholdType(thresholdType);
        setThresholdValue(thresholdValue);

        // Unboxes id, so this is where a null id fails.
        final boolean setDetails = ((id.longValue() == Long.MAX_VALUE) && (details != null));

        setDescription(setDetails ? details.getDescription() : definitionMnemonic);
        setPriority(setDetails ? details.getPriority() : -1);
        setStatus(setDetails ? details.getStatus() : "DISABLED");
        setWorkgroupIds(setDetails ? details.getWorkgroupIds() : new ArrayList<Integer>());
        setUsernames(setDetails ? details.getUsernames() : new ArrayList<String>());
        setEmail(setDetails ? details.getEmail() : "N");

        // If this is false the offset and percent arguments are ignored, and a null offset or
        // percent is never unboxed.
        final boolean setOffsetPercent = thresholdValue != null && thresholdValue.longValue() == OrderJeopardyManager.EXPECTED_DURATION_MAX_VALUE;
        setOffset(setOffsetPercent ? offset : 0);
        setPercent(setOffsetPercent ? percent : 100);
    }

    /**
     * Create one by providing orderJeopardyDefInfo Maps.
     * 
     * @param definitionMnemonic
     *            String
     * @param orderJeopardyDefInfo
     *            stores the definition, notification id, from states and to states information
     */
    public OrderJeopardyTimerCheckSQLData(final String definitionMnemonic, final Map<String, Object> orderJeopardyDefInfo) {
        // Each map value is cast to the type shown. A missing "notificationId" or "thresholdType"
        // entry fails with a NullPointerException, and an entry of another type throws
        // ClassCastException.
        this(definitionMnemonic, (Long) orderJeopardyDefInfo.get("notificationId"),
                getOrderStateIds((OrderStateType.Enum[]) orderJeopardyDefInfo.get("fromStates")),
                getOrderStateIds((OrderStateType.Enum[]) orderJeopardyDefInfo.get("toStates")),
                getOrderStateIds((OrderStateType.Enum[]) orderJeopardyDefInfo.get("excludedStates")),
                ((OrderJeopardyTimer.ThresholdType) orderJeopardyDefInfo.get("thresholdType")).getId(), (Long) orderJeopardyDefInfo.get("thresholdValue"),
                (OrderJeopardyManager.NotificationDetails) orderJeopardyDefInfo.get("notificationDetails"),
                (Long) orderJeopardyDefInfo.get("expectedDurationOffset"), (Integer) orderJeopardyDefInfo.get("expectedDurationPercent"));
    }

    /**
     * Keeps the order returned by getOrderStates. The result is always a new mutable list,
     * possibly empty.
     */
    private static List<Integer> getOrderStateIds(OrderStateType.Enum[] states) {
        final List<Integer> orderStateIds = new ArrayList<Integer>();
        for (OrderState.Type state : OrderJeopardyPolicyOrderStateUtil.getOrderStates(states)) {
            int orderStateId = state.getId();
            orderStateIds.add(orderStateId);
        }
        return orderStateIds;
    }

    // Java SQLData methods.

    /**
     * Returns a fully-qualified name of the SQL type to which this data type maps in the database.
     * 
     * @return the Oracle SQL data type
     */
    @Override
    public String getSQLTypeName() throws SQLException {
        return SQL_TYPE;
    }

    /**
     * Reads the fields into SQLData.
     * 
     * @param stream
     *            from which the SQL value is read
     * @param typeName
     *            name of the fully-qualified name of the SQL type for which this class is a mapping
     */
    @Override
    public void readSQL(SQLInput stream, String typeName) throws SQLException {

        setDefinitionMnemonic(stream.readString());
        setNotificationId(stream.readLong());
        // The element type comes from the driver, usually a numeric type rather than Integer,
        // despite the List<Integer> field. Code that reads these elements as Integer can throw
        // ClassCastException. Arrays.asList gives a fixed-size list.
        final List fromStateList = Arrays.asList((Object[]) stream.readArray().getArray());
        setFromStates(fromStateList);
        final List toStateList = Arrays.asList((Object[]) stream.readArray().getArray());
        setToStates(toStateList);
        final List excludedStateList = Arrays.asList((Object[]) stream.readArray().getArray());
        setExcludedStates(excludedStateList);

        setThresholdType(stream.readInt());
        // a stored value of 0 or less means no threshold value
        final long readThresholdValue = stream.readLong();
        // Mirrors writeSQL, which writes a null threshold as 0, so a null value round-trips as
        // null. Negative stored values also read back as null.
        setThresholdValue(readThresholdValue <= 0 ? null : readThresholdValue);
        setDescription(stream.readString());
        setPriority(stream.readLong());
        setStatus(stream.readString());

        final List workgroupIdList = Arrays.asList((Object[]) stream.readArray().getArray());
        setWorkgroupIds(workgroupIdList);
        final List usernameList = Arrays.asList((Object[]) stream.readArray().getArray());
        setUsernames(usernameList);

        setEmail(stream.readString());
        setOffset(stream.readLong());
        setPercent(stream.readInt());
    }

    /**
     * Writes the fields of this SQLData instance to the stream.
     * 
     * @param stream
     *            from which the SQL value is sent
     */
    @Override
    public void writeSQL(SQLOutput stream) throws SQLException {
        final List<Integer> tempFromStates = getFromStates();
        final List<Integer> tempToStates = getToStates();
        final List<Integer> tempExcludedStates = getExcludedStates();
        // Fails with an exception before any attribute is written, so a half-written stream is
        // never left behind. The getters would already throw on a null field, through
        // unmodifiableList.
        Validate.notNull(tempFromStates);
        Validate.notNull(tempToStates);
        Validate.notNull(tempExcludedStates);
        // Throws a NullPointerException if setConnection was never called.
        final OracleConnection oconn = this.conn.unwrap(OracleConnection.class);
        final ARRAY fromStatesArray = oconn.createARRAY(STATE_ID_SQL_TYPE, tempFromStates.toArray(new Integer[tempFromStates.size()]));
        final ARRAY toStatesArray = oconn.createARRAY(STATE_ID_SQL_TYPE, tempToStates.toArray(new Integer[tempToStates.size()]));
        final ARRAY excludedStatesArray = oconn.createARRAY(STATE_ID_SQL_TYPE, tempExcludedStates.toArray(new Integer[tempExcludedStates.size()]));

        stream.writeString(getDefinitionMnemonic());
        // Unboxes the ID, so a null notificationId fails here. Long.MAX_VALUE never reaches the
        // database, because the constructor stores it as -1.
        stream.writeLong(getNotificationId());
        stream.writeArray(fromStatesArray);
        stream.writeArray(toStatesArray);
        stream.writeArray(excludedStatesArray);
        stream.writeInt(getThresholdType());
        // Null is written as 0, and readSQL turns values of 0 or less back into null.
        stream.writeLong(getThresholdValue() == null ? 0 : getThresholdValue());
        stream.writeString(getDescription());
        stream.writeLong(getPriority());
        stream.writeString(getStatus());
        final List<Integer> tempWorkgroupIds = getWorkgroupIds();
        final List<String> tempUsernames = getUsernames();
        // The workgroup and username lists are not checked like the state lists, so a null list
        // fails here with a NullPointerException.
        final ARRAY wgIdsArray = oconn.createARRAY(WG_ID_SQL_TYPE, tempWorkgroupIds.toArray(new Integer[tempWorkgroupIds.size()]));
        final ARRAY usernamesArray = oconn.createARRAY(USER_NAME_SQL_TYPE, tempUsernames.toArray(new String[tempUsernames.size()]));
        stream.writeArray(wgIdsArray);
        stream.writeArray(usernamesArray);
        stream.writeString(getEmail());
        stream.writeLong(getOffset());
        stream.writeInt(getPercent());
    }

    // Other helper methods

    /**
     * Set the database connection to be used with this as a type-mapped type. This needs to be used for the to-database mapping to work.
     * 
     * @param conn
     *            database connection
     */
    public void setConnection(final Connection conn) {
        this.conn = conn;
    }

    /**
     * Set the jeopardy definition mnemonic.
     * 
     * @param definitionMnemonic
     *            the jeopardy definition mnemonic
     */
    public void setDefinitionMnemonic(final String definitionMnemonic) {
        this.definitionMnemonic = definitionMnemonic;
    }

    /**
     * Get the jeopardy definition mnemonic.
     * 
     * @return the jeopardy definition mnemonic
     */
    public String getDefinitionMnemonic() {
        return this.definitionMnemonic;
    }

    /**
     * Set the rule's notification id.
     * 
     * @param id
     *            id of the notification
     */
    public void setNotificationId(final Long id) {
        this.notificationId = id;
    }

    /**
     * Get the rule's notification id.
     * 
     * @return the notification id
     */
    public Long getNotificationId() {
        return notificationId;
    }

    /**
     * Set the "from" state IDs.
     * 
     * @param fromStates
     *            numeric IDs for the "from" states
     * @see OrderState.Type
     */
    public void setFromStates(final List<Integer> fromStates) {
        this.fromStates = fromStates;
    }

    /**
     * Get the "from" state IDs.
     * 
     * @return numeric IDs for the "from" states
     * @see OrderState.Type
     */
    public List<Integer> getFromStates() {
        // This is a read-only view of the stored list, not a copy. Changes made through the list
        // passed to the setter still show here.
        return Collections.<Integer> unmodifiableList(this.fromStates);
    }

    /**
     * Set the "to" state IDs.
     * 
     * @param toStates
     *            the numeric state IDs
     * @see OrderState.Type
     */
    public void setToStates(final List<Integer> toStates) {
        this.toStates = toStates;
    }

    /**
     * Get the "to" state IDs.
     * 
     * @return the numeric state IDs
     * @see OrderState.Type
     */
    public List<Integer> getToStates() {
        return Collections.<Integer> unmodifiableList(this.toStates);
    }

    /**
     * Set the "excluded" state IDs.
     * 
     * @param excludedStates
     *            the numeric state IDs
     * @see OrderState.Type
     */
    public void setExcludedStates(final List<Integer> excludedStates) {
        this.excludedStates = excludedStates;
    }

    /**
     * Get the "excluded" state IDs.
     * 
     * @return the numeric state IDs
     * @see OrderState.Type
     */
    public List<Integer> getExcludedStates() {
        return Collections.<Integer> unmodifiableList(this.excludedStates);
    }

    /**
     * setThresholdType.
     * 
     * @param value
     *            - threshold type
     */
    public void setThresholdType(final int value) {
        this.thresholdType = value;
    }

    /**
     * getThresholdType.
     * 
     * @return threshold type value
     */
    public int getThresholdType() {
        return thresholdType;
    }

    /**
     * setThresholdValue.
     * 
     * @param value
     *            - threshold value
     */
    public void setThresholdValue(final Long value) {
        this.thresholdValue = value;
    }

    /**
     * getThresholdValue.
     * 
     * @return - threshold value
     */
    public Long getThresholdValue() {
        return thresholdValue;
    }

    /**
     * Get the description.
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description.
     * 
     * @param newDescription
     *            - new DESCRIPTION String value
     */
    public void setDescription(final String newDescription) {
        description = newDescription;
    }

    /**
     * Get priority.
     * 
     * @return priority value
     */
    public long getPriority() {
        return priority;
    }

    /**
     * Set priority.
     * 
     * @param newPriority
     *            - new PRIORITY value
     */
    public void setPriority(final long newPriority) {
        priority = newPriority;
    }

    /**
     * Get status.
     * 
     * @return status value
     */
    public String getStatus() {
        return status;
    }

    /**
     * Set status.
     * 
     * @param newStatus
     *            - new STATUS value
     */
    public void setStatus(final String newStatus) {
        status = newStatus;
    }

    /**
     * Get the email setting.
     * 
     * @return the email setting
     */
    public String getEmail() {
        return email;
    }

    /**
     * Set the email setting.
     * 
     * @param newEmail
     *            - new EMAIL value
     */
    public void setEmail(final String newEmail) {
        email = newEmail;
    }

    /**
     * Sets workgroup IDs.
     * 
     * @param workgroupIds
     *            the list containing owner workgroup IDs
     */
    public void setWorkgroupIds(final List<Integer> workgroupIds) {
        this.workgroupIds = workgroupIds;
    }

    /**
     * Gets owner workgroup IDs.
     * 
     * @return the list containing owner workgroup IDs
     */
    public List<Integer> getWorkgroupIds() {
        return Collections.<Integer> unmodifiableList(this.workgroupIds);
    }

    /**
     * setUsernames.
     * 
     * @param usernames
     *            the list containing owner users
     */
    public void setUsernames(final List<String> usernames) {
        this.usernames = usernames;
    }

    /**
     * getUsernames.
     * 
     * @return the list containing owner users
     */
    public List<String> getUsernames() {
        return Collections.<String> unmodifiableList(this.usernames);
    }

    /**
     * setOffset.
     * 
     * @param newOffset
     *            threshold offset
     */
    public void setOffset(final long newOffset) {
        offset = newOffset;
    }

    /**
     * getOffset.
     * 
     * @return threshold offset
     */
    public long getOffset() {
        return offset;
    }

    /**
     * setPercent.
     * 
     * @param newPercent
     *            threshold percent
     */
    public void setPercent(final int newPercent) {
        percent = newPercent;
    }

    /**
     * getPercent.
     * 
     * @return threshold percent
     */
    public int getPercent() {
        return percent;
    }
}

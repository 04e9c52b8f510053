package com.brivanex.oms.model.datadictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.model.datadictionary.Header;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FixedHeader extends BaseDataType implements FixedHeaderDataType, Header, Comparable<FixedHeader> {

    private static final long serialVersionUID = -9068739392769740003L;

    /**
     * This is a cache indexed by fixed header type code, filled lazily by getFixedHeader(int). It
     * is sized from the mnemonic table, so every type code needs an entry there.
     */
    private static final FixedHeader[] fixedHeaders = new FixedHeader[fixedHeadermnemonic.length];

    /**
     * Returns one shared instance per type code. Codes outside 0..length-1 throw
     * IllegalArgumentException.
     */
    public static FixedHeader getFixedHeader( int type ) {
        if (type >= 0 && type < fixedHeaders.length) {
            // The lazy fill is not synchronized, so concurrent first calls may each create an
            // instance for the same slot.
            if (fixedHeaders[type] == null) {
                fixedHeaders[type] = new FixedHeader(type);
            }
            return fixedHeaders[type];
        } else {
            throw new IllegalArgumentException("Invalid type code: " + type);
        }
    }

    /**
     * This is a linear scan that creates every cached header it passes. An unknown mnemonic,
     * including null, returns null.
     */
    public static FixedHeader getFixedHeader( String mnemonic ) {
        // Looks through the set of standard fixed header definitions for the one with the
        // mnemonic that matches the passed-in mnemonic.
        for (int type = 0; type < fixedHeaders.length; type++) {
            FixedHeader fixedHeader = getFixedHeader(type);
            if (fixedHeader.getMnemonic().equals(mnemonic)) {
                return fixedHeader;
            }
        }
        return null;
    }

    private int fixedHeaderType;

    private final MnemonicPath path;

    /**
     * Default constructor. Provided for completeness. Highly discouraged to use this. Programmers SHOULD NOT create
     * custom FixedHeader definitions. They should only use the standard ones that are provided by the
     * getFixedHeader(int) method.
     */
    public FixedHeader() {
        this(ORDER_ID);
    }

    /**
     * Constructor. Programmers should use the getFixedHeader(int) method for instantiating a FixedHeader.
     * 
     * @param fixedHeaderToCreate
     *            the type of the fixed header to create
     */
    public FixedHeader( int fixedHeaderToCreate ) {
        fixedHeaderType = fixedHeaderToCreate;
        setMnemonic(fixedHeadermnemonic[fixedHeaderType]);
        // The path is built once from the mnemonic at construction time and is final, so it does
        // not follow later changes.
        path = new MnemonicPath(getMnemonic());
        setType(baseTypeCode[fixedHeaderToCreate]);
    }

    /**
     * Set the fixed header type
     * 
     * @param fixedType
     *            fixed header identification
     */
    public void setFixedType( int fixedType ) {
        // This changes only the type code. The mnemonic, path and base type keep the values set at
        // construction, while the flag lookups and equals use the new code.
        fixedHeaderType = fixedType;
    }

    // from FixedHeaderDataType interface
    public int getFixedType() {
        return fixedHeaderType;
    }

    // from FixedHeaderDataType interface
    public boolean isFixedType( int fixedType ) {
        return (fixedHeaderType == fixedType);
    }

    // from DataType interface
    public String getDisplayName() {
        return getBusinessName();
    }

    // from Header interface
    public DataType getDataType() {
        return this;
    }

    /**
     * Set the display name
     * 
     * @param displayName
     *            display name
     */
    public void setDisplayName( String displayName ) {
        setBusinessName(displayName);
    }

    public MnemonicPath getMnemonicPath() {
        return path;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("FixedHeader - ");
        buf.append("name: " + getDisplayName() + ", ");
        buf.append("mnemonic " + getMnemonic());
        return buf.toString();
    }

    public boolean equals( Object obj ) {
        // The instanceof test already rejects null; the explicit check only makes that visible.
        if ((obj == null) || !(obj instanceof FixedHeader)) {
            return false;
        }
        FixedHeader header = (FixedHeader) obj;
        // Equality rests on the fixed type code alone, but hashCode uses cartridge ID and mnemonic
        // path. Keep the two consistent, or hashed collections will misbehave.
        return isFixedType(header.getFixedType());
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(getCartridgeID()).append(getMnemonicPath());
        return hcb.hashCode();
    }

    //
    // Yet more static data and routines.
    //

    private static List<FixedHeader> availableWorklistHeaders;
    private static List<FixedHeader> availableQueryHeaders;
    private static List<FixedHeader> defaultWorklistHeaders;
    private static List<FixedHeader> defaultQueryHeaders;
    private static List<FixedHeader> defaultNotificationHeaders;
    private static List<FixedHeader> availableNotificationHeaders;

    /**
     * Goes through the cache, so every list holds the shared instances.
     */
    private static void addFixedHeader( Collection<FixedHeader> headers, int fixedHeaderType ) {
        headers.add(getFixedHeader(fixedHeaderType));
    }

    static {
        // Set up the lists of fixed headers that will be displayed.
        defaultWorklistHeaders = new ArrayList<FixedHeader>(13);
        addFixedHeader(defaultWorklistHeaders, ORDER_ID);
        addFixedHeader(defaultWorklistHeaders, FixedHeaderDataType.REFERENCE);
        addFixedHeader(defaultWorklistHeaders, ORDER_TYPE);
        addFixedHeader(defaultWorklistHeaders, ORDER_SOURCE);
        addFixedHeader(defaultWorklistHeaders, ORDER_STATE);
        addFixedHeader(defaultWorklistHeaders, PRIORITY);
        addFixedHeader(defaultWorklistHeaders, TASK_DESCRIPTION);
        addFixedHeader(defaultWorklistHeaders, TASK_STATE);
        addFixedHeader(defaultWorklistHeaders, TASK_EXECUTION_MODE);
        addFixedHeader(defaultWorklistHeaders, PROCESS_DESCRIPTION);
        addFixedHeader(defaultWorklistHeaders, PROCESS_STATUS);
        addFixedHeader(defaultWorklistHeaders, USERNAME);
        // Sorting relies on compareTo, which orders by mnemonic string. The sorted list is then
        // wrapped so callers cannot change it.
        Collections.sort(defaultWorklistHeaders);
        defaultWorklistHeaders = Collections.unmodifiableList(defaultWorklistHeaders);

        // available worklist headers
        availableWorklistHeaders = new ArrayList<FixedHeader>(defaultWorklistHeaders);
        addFixedHeader(availableWorklistHeaders, GRACE_PERIOD_EXPIRY);
        addFixedHeader(availableWorklistHeaders, NAMESPACE_DESCRIPTION);
        addFixedHeader(availableWorklistHeaders, ORDER_CREATION_DATE);
        addFixedHeader(availableWorklistHeaders, ORDER_EXPECTED_COMPLETION_DATE);
        addFixedHeader(availableWorklistHeaders, EXPECTED_START_DATE);
        addFixedHeader(availableWorklistHeaders, EXPECTED_DURATION);
        addFixedHeader(availableWorklistHeaders, REQUESTED_DELIVERY_DATE);
        addFixedHeader(availableWorklistHeaders, TARGET_ORDER_STATE);
        addFixedHeader(availableWorklistHeaders, TASK_EXPECTED_COMPLETION_DATE);
        addFixedHeader(availableWorklistHeaders, TASK_STARTED_DATE);
        addFixedHeader(availableWorklistHeaders, VERSION);
        addFixedHeader(availableWorklistHeaders, TASK_WORKGROUP);
        addFixedHeader(availableWorklistHeaders, HAS_FAILURE);
        Collections.sort(availableWorklistHeaders);
        availableWorklistHeaders = Collections.unmodifiableList(availableWorklistHeaders);

        // default query results headers
        defaultQueryHeaders = new ArrayList<FixedHeader>(17);
        addFixedHeader(defaultQueryHeaders, ORDER_ID);
        addFixedHeader(defaultQueryHeaders, FixedHeaderDataType.REFERENCE);
        addFixedHeader(defaultQueryHeaders, ORDER_TYPE);
        addFixedHeader(defaultQueryHeaders, ORDER_SOURCE);
        addFixedHeader(defaultQueryHeaders, ORDER_STATE);
        addFixedHeader(defaultQueryHeaders, PRIORITY);
        addFixedHeader(defaultQueryHeaders, TASK_DESCRIPTION);
        addFixedHeader(defaultQueryHeaders, TASK_STATE);
        addFixedHeader(defaultQueryHeaders, TASK_EXECUTION_MODE);
        addFixedHeader(defaultQueryHeaders, PROCESS_DESCRIPTION);
        addFixedHeader(defaultQueryHeaders, PROCESS_STATUS);
        addFixedHeader(defaultQueryHeaders, USERNAME);
        addFixedHeader(defaultQueryHeaders, ORDER_COMPLETION_DATE);
        addFixedHeader(defaultQueryHeaders, EXPECTED_START_DATE);
        addFixedHeader(defaultQueryHeaders, EXPECTED_DURATION);
        addFixedHeader(defaultQueryHeaders, REQUESTED_DELIVERY_DATE);
        addFixedHeader(defaultQueryHeaders, FAILURE_REASON);
        addFixedHeader(defaultQueryHeaders, SOURCE_TYPE);
        addFixedHeader(defaultQueryHeaders, SOURCE_NAME);
        addFixedHeader(defaultQueryHeaders, ORDER_COMPONENT);
        addFixedHeader(defaultQueryHeaders, FULFILLMENT_STATE);
        addFixedHeader(defaultQueryHeaders, HAS_FAILURE);
        Collections.sort(defaultQueryHeaders);
        defaultQueryHeaders = Collections.unmodifiableList(defaultQueryHeaders);

        // available query headers
        availableQueryHeaders = new ArrayList<FixedHeader>(availableWorklistHeaders);
        addFixedHeader(availableQueryHeaders, FAILURE_REASON);
        addFixedHeader(availableQueryHeaders, SOURCE_TYPE);
        addFixedHeader(availableQueryHeaders, SOURCE_NAME);
        addFixedHeader(availableQueryHeaders, ORDER_COMPLETION_DATE);
        addFixedHeader(availableQueryHeaders, ORDER_COMPONENT);
        addFixedHeader(availableQueryHeaders, FULFILLMENT_STATE);
        Collections.sort(availableQueryHeaders);
        availableQueryHeaders = Collections.unmodifiableList(availableQueryHeaders);

        // default notification headers
        defaultNotificationHeaders = new ArrayList<FixedHeader>();
        addFixedHeader(defaultNotificationHeaders, NOTIFICATION_DESCRIPTION);
        addFixedHeader(defaultNotificationHeaders, NOTIFICATION_TYPE);
        addFixedHeader(defaultNotificationHeaders, NOTIFICATION_DATE);
        addFixedHeader(defaultNotificationHeaders, NOTIFICATION_PRIORITY);
        Collections.sort(defaultNotificationHeaders);
        defaultNotificationHeaders = Collections.unmodifiableList(defaultNotificationHeaders);

        // available notification headers
        availableNotificationHeaders = new ArrayList<FixedHeader>(defaultNotificationHeaders);
        addFixedHeader(availableNotificationHeaders, ORDER_CREATION_DATE);
        addFixedHeader(availableNotificationHeaders, ORDER_ID);
        addFixedHeader(availableNotificationHeaders, ORDER_SOURCE);
        addFixedHeader(availableNotificationHeaders, ORDER_TYPE);
        addFixedHeader(availableNotificationHeaders, FixedHeaderDataType.REFERENCE);
        addFixedHeader(availableNotificationHeaders, PRIORITY);
        addFixedHeader(availableNotificationHeaders, PROCESS_DESCRIPTION);
        addFixedHeader(availableNotificationHeaders, PROCESS_STATUS);
        addFixedHeader(availableNotificationHeaders, USERNAME);
        addFixedHeader(availableNotificationHeaders, ORDER_EXPECTED_COMPLETION_DATE);
        addFixedHeader(availableNotificationHeaders, EXPECTED_START_DATE);
        addFixedHeader(availableNotificationHeaders, EXPECTED_DURATION);
        addFixedHeader(availableNotificationHeaders, REQUESTED_DELIVERY_DATE);
        addFixedHeader(availableNotificationHeaders, NAMESPACE_DESCRIPTION);
        addFixedHeader(availableNotificationHeaders, VERSION);
        addFixedHeader(availableNotificationHeaders, ORDER_STATE);
        addFixedHeader(availableNotificationHeaders, TARGET_ORDER_STATE);
        addFixedHeader(availableNotificationHeaders, HAS_FAILURE);
        Collections.sort(availableNotificationHeaders);
        availableNotificationHeaders = Collections.unmodifiableList(availableNotificationHeaders);
    }

    /**
     * Get all the available fixed headers that can be displayed as part of the worklist.
     * 
     * @return the available fixed headers, sorted by mnemonic, as an unmodifiable List
     */
    public static List<FixedHeader> getAvailableWorklistFixedHeaders() {
        return availableWorklistHeaders;
    }

    /**
     * Get all the default fixed headers that are displayed as part of the worklist. The headers are sorted by
     * mnemonic.
     * 
     * @return the default fixed headers, sorted by mnemonic, as an unmodifiable List
     */
    public static List<FixedHeader> getDefaultWorklistHeaders() {
        return defaultWorklistHeaders;
    }

    /**
     * Get all the available fixed headers that can be displayed as part of query results.
     * 
     * @return the available fixed headers, sorted by mnemonic, as an unmodifiable List
     */
    public static List<FixedHeader> getAvailableQueryFixedHeaders() {
        return availableQueryHeaders;
    }

    /**
     * Get all the default fixed headers that are displayed as part of query results. The headers are sorted by
     * mnemonic.
     * 
     * @return the default fixed headers, sorted by mnemonic, as an unmodifiable List
     */
    public static List<FixedHeader> getDefaultQueryHeaders() {
        return defaultQueryHeaders;
    }

    /**
     * Get all the available fixed headers that can be displayed as part of notifications search results.
     * 
     * @return the available fixed headers, sorted by mnemonic, as an unmodifiable List
     */
    public static List<FixedHeader> getAvailableNotificationFixedHeaders() {
        return availableNotificationHeaders;
    }

    /**
     * Get all the default fixed headers that are displayed as part of notifications search results. The headers are
     * sorted by mnemonic.
     * 
     * @return the default fixed headers, sorted by mnemonic, as an unmodifiable List
     */
    public static List<FixedHeader> getDefaultNotificationHeaders() {
        return defaultNotificationHeaders;
    }

    /**
     * Returns the mnemonic of the given fixed header type with the "_0" ID suffix appended
     * 
     * @param headerType
     *            one of the fixed header types
     */
    public static String getHeadermnemonicWithID( int headerType ) {
        // Example: ORDER_ID gives "]order_seq_id_0". There is no range check, so a bad type throws
        // ArrayIndexOutOfBoundsException.
        return fixedHeadermnemonic[headerType] + "_0";
    }

    // from Comparable interface.
    public int compareTo( FixedHeader other ) {
        // Ordering is by mnemonic only. This is what the header lists are sorted by, and it can
        // disagree with equals for custom headers.
        return getMnemonic().compareTo(other.getMnemonic());
    }

    public boolean hasLimitedValueSet() {
        // Reads the flag table by the current type code, which setFixedType can change.
        return hasLimitedValueSet[getFixedType()];
    }

    @Override
    public boolean supportMultipleValuesQuery() {
        return supportMultipleValuesQuery[getFixedType()];
    }

}

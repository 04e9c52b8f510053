/*
 * Maps an amendment record to and from the database object type OM_T_AMENDMENT through JDBC's
 * SQLData contract. The static factories build outgoing AMEND records with their flags encoded as
 * "Y" or "N" strings, while readSQL fills an instance made by the no-argument constructor from
 * database data. writeSQL and readSQL handle the same thirteen attributes in the same order, which
 * must match the attribute order of the database type. The accessors turn the stored flag strings
 * back into booleans and derive whether the amendment is skipped.
 */
package com.brivanex.oms.handler.transition;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.communications.ordermanagement.model.order.CompensationType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This event encapsulates amendment data with SQL template.
 */

public class AmendmentSQLData implements SQLData {

    private static final Log log = LogFactory.getLog(AmendmentSQLData.class);

    /**
     * Sentinel -1 used for the compensation id of new records, for "no version" and for "no
     * skipped order".
     */
    private static final long NO_VERSION = -1;

    /**
     * Create Amendent Data
     *
     * @param amendingOrderId id of the amending order
     * @param changeState whether or not state change should be applied
     * @param isAmendmentComplete whether amendment is complete or not
     * @param queueAmendment whether amendment should be queued or not
     * @param eventInterval internal thread interval
     * @param graceTimeout grace period when amendment is not applied
     * @param reason amendment reason 
     * @return AmendmentSQLData which can be persisted to DB
     */
    public static AmendmentSQLData createAmendentData(long amendingOrderId, boolean changeState,
                                                      boolean isAmendmentComplete, boolean queueAmendment,
                                                      long eventInterval, long graceTimeout, String reason) {

        // The compensation id is set to NO_VERSION (-1) and versioning to "N"; for example
        // changeState true, complete false and queue true become "Y", "N" and "Y".
        return new AmendmentSQLData(amendingOrderId, NO_VERSION, CompensationType.Type.AMEND, changeState ? "Y" : "N",
                                    isAmendmentComplete ? "Y" : "N", eventInterval, graceTimeout, reason,
                                    queueAmendment ? "Y" : "N");
    }


    /**
     * Create Amendent Data
     *
     * @param amendingOrderId id of the amending order
     * @param changeState whether or not state change should be applied
     * @param isAmendmentComplete whether amendment is complete or not
     * @param queueAmendment whether amendment should be queued or not
     * @param eventInterval internal thread interval
     * @param graceTimeout grace period when amendment is not applied
     * @param reason amendment reason 
     * @param version data version
     * @return AmendmentSQLData which can be persisted to DB
     */
    public static AmendmentSQLData createAmendentData(long amendingOrderId, boolean changeState,
                                                      boolean isAmendmentComplete, boolean queueAmendment,
                                                      long eventInterval, long graceTimeout, String reason,
                                                      long version) {

        // Differs from the first factory only in storing the supplied version with the versioning
        // flag "Y", so hasVersionKey returns true for the result.
        return new AmendmentSQLData(amendingOrderId, NO_VERSION, CompensationType.Type.AMEND, changeState ? "Y" : "N",
                                    isAmendmentComplete ? "Y" : "N", eventInterval, graceTimeout, reason,
                                    queueAmendment ? "Y" : "N", version);
    }

    /**
     * Static and overwritten by every readSQL call, so all instances report the type name most
     * recently read.
     */
    private static String sql_type = "OM_T_AMENDMENT";

    private long m_order_id;
    private long m_compensation_id;
    CompensationType.Type m_compensation_type;
    private String m_change_state;
    private String m_amendment_complete;

    private long m_event_interval;
    private long m_grace_timeout;

    private String m_reason;

    private String m_queued_amendment;
    /**
     * Grace-period flag; records built by the constructors always get "N", and only readSQL can
     * set another value.
     */
    private String m_grace_period;

    private String m_versioning;
    private long m_version;
 
    /**
     * A positive value read back from the database makes skipAmendment true; records built here
     * use -1.
     */
    private long m_skipped_order_id;

    /**
     * Constructor for the sql data.
     */
    public AmendmentSQLData() {
        // Fields still hold defaults here, so the logged text shows zeros and nulls until readSQL
        // fills them.
        if (log.isDebugEnabled()) {
            log.debug("AmendmentSQLData:" + toString());
        }
    }
    
    private AmendmentSQLData(long amendmentOrderID, long compensationID, CompensationType.Type compensationType,
                             String changeState, String amendmentComplete, long eventInterval, long graceTimeout,
                             String reason, String queueAmendment, long version) {
        this.m_order_id = amendmentOrderID;
        this.m_compensation_id = compensationID;
        this.m_compensation_type = compensationType;
        this.m_change_state = changeState;
        this.m_amendment_complete = amendmentComplete;
        this.m_event_interval = eventInterval;
        this.m_grace_timeout = graceTimeout;
        this.m_reason = reason;
        this.m_queued_amendment = queueAmendment;
        this.m_grace_period = "N";

        // Versioned form stores "Y" and the caller's version; the nine-argument constructor below
        // stores "N" and -1 instead.
        this.m_versioning = "Y";
        this.m_version = version;
        this.m_skipped_order_id = NO_VERSION;

        if (log.isDebugEnabled()) {
            log.debug("AmendmentSQLData:" + toString());
        }
    }

    private AmendmentSQLData(long amendmentOrderID, long compensationID, CompensationType.Type compensationType,
                             String changeState, String amendmentComplete, long eventInterval, long graceTimeout,
                             String reason, String queueAmendment) {
        this.m_order_id = amendmentOrderID;
        this.m_compensation_id = compensationID;
        this.m_change_state = changeState;
        this.m_amendment_complete = amendmentComplete;
        this.m_compensation_type = compensationType;
        this.m_event_interval = eventInterval;
        this.m_grace_timeout = graceTimeout;
        this.m_reason = reason;
        this.m_queued_amendment = queueAmendment;
        this.m_grace_period = "N";

        this.m_versioning = "N";
        this.m_version = NO_VERSION;
        this.m_skipped_order_id = NO_VERSION;

        if (log.isDebugEnabled()) {
            log.debug("AmendmentSQLData:" + toString());
        }   
    }

    public String getSQLTypeName() throws SQLException {
        return sql_type;
    }

    public static String getSQLType() {
        return sql_type;
    }

    public long getOrderId() {
        return this.m_order_id;
    }

    public long getCompensationId() {
        return this.m_compensation_id;
    }

    public CompensationType.Type getCompensationType() {
        return this.m_compensation_type;
    }

    /**
     * Compares with "Y", so any other stored value, including "N", reads as false; a null field
     * throws NullPointerException.
     */
    public boolean isAmendmentComplete() {
        return m_amendment_complete.equals("Y");
    }

    /**
     * Returns the grace timeout; setGracePeriod writes the same field, which writeSQL sends as the
     * seventh attribute.
     */
    public long getGracePeriod() {
        return this.m_grace_timeout;
    }

    public void setGracePeriod(long graceTimeout) {
        this.m_grace_timeout = graceTimeout;
    }

    public boolean isAmendmentQueued() {
        return this.m_queued_amendment.equals("Y");
    }

    public boolean isInGracePeriod() {
        return this.m_grace_period.equals("Y");
    }

    public long getVersion() {
        return this.m_version;
    }
    
    public boolean skipAmendment() {
        // Only strictly positive ids count, so both 0 and the -1 sentinel mean the amendment is
        // not skipped.
        return this.m_skipped_order_id > 0L;
    }
    
    public long getSkippedOrderID() {
        return this.m_skipped_order_id;
    }
    
    public boolean hasVersionKey() {
        return this.m_versioning.equals( "Y");
    }
    
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        // Reads attributes in exactly the order writeSQL writes them and records the received type
        // name in the shared static field; the compensation type is rebuilt from its database
        // string through valueOfDb.
        sql_type = typeName;

        m_order_id = stream.readLong();
        m_compensation_id = stream.readLong();
        m_compensation_type = CompensationType.Type.valueOfDb(stream.readString());
        m_change_state = stream.readString();
        m_amendment_complete = stream.readString();
        m_event_interval = stream.readLong();
        m_grace_timeout = stream.readLong();
        m_reason = stream.readString();
        m_queued_amendment = stream.readString();
        m_grace_period = stream.readString();

        m_versioning = stream.readString();
        m_version = stream.readLong();
        m_skipped_order_id = stream.readLong();
    }

    public void writeSQL(SQLOutput stream) throws SQLException {
        stream.writeLong(m_order_id);
        stream.writeLong(m_compensation_id);
        // Calls dbValue() on the compensation type, so it must be non-null; instances from the
        // factories always carry AMEND.
        stream.writeString(m_compensation_type.dbValue());
        stream.writeString(m_change_state);
        stream.writeString(m_amendment_complete);
        stream.writeLong(m_event_interval);
        stream.writeLong(m_grace_timeout);
        stream.writeString(m_reason);
        stream.writeString(m_queued_amendment);
        stream.writeString(m_grace_period);
        
        stream.writeString(m_versioning);
        stream.writeLong(m_version);
        stream.writeLong(m_skipped_order_id);
    }

    /**
     * Builds a debug text of all thirteen fields; null strings print as "null".
     */
    public String toString() {

        StringBuffer buf = new StringBuffer();

        buf.append("  m_order_id:" + m_order_id);
        buf.append(", m_compensation_id:" + m_compensation_id);
        buf.append(", m_compensation_type:" + m_compensation_type);
        buf.append(", m_change_state:" + m_change_state);
        buf.append(", m_amendment_complete:" + m_amendment_complete);
        buf.append(", m_event_interval:" + m_event_interval);
        buf.append(", m_grace_timeout:" + m_grace_timeout);
        buf.append(", m_reason:" + m_reason);
        buf.append(", m_queued_amendment:" + m_queued_amendment);
        buf.append(", m_grace_period:" + m_grace_period);

        buf.append(", m_is_versioning_applicable:" + m_versioning);
        buf.append(", m_version:" + m_version);
        buf.append(", m_skipped_order_id:" + m_skipped_order_id);

        return buf.toString();
    }
}

/*
 * Clears system errors by passing a set of sequence IDs as one database array to a stored
 * procedure. The procedure produces no output. The IDs are copied and cleaned in the setters, and
 * an empty set is sent whenever none were given.
 */
package oracle.communications.ordermanagement.handler.systemerror;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.communications.ordermanagement.dataaccesslayer.ORADataFactory;
import oracle.sql.ORAData;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClearSystemErrorsProxy clears the system errors with the given sequence IDs.
 * 
 */
public class ClearSystemErrorsProxy extends CallableProxy {
	/**
	 * Name of the database collection type that `ORADataFactory.createArray` builds the array
	 * parameter as.
	 */
	private static final String SYSTEM_EVENT_SEQ_IDS_TYPE = "OM_T_SYSTEM_EVENT_SEQ_IDS";
	private static final String SQL = "begin om_wf_rule_pkg.clear_events(?); end;";
	private static Log log;

	private Set<Long> sequenceIds;

	private enum Parameter {
		SYSTEM_EVENT_SEQ_IDS;

		public int getIndex() {
			// Ordinal plus one gives the 1-based JDBC index, so the single parameter is index 1.
			return ordinal() + 1;
		}
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		// `getSequenceIds` never returns null, so the array is always built, empty if no IDs were
		// set.
		ORAData systemErrorSeqIdsSqlData = ORADataFactory.createArray(getSequenceIds(), SYSTEM_EVENT_SEQ_IDS_TYPE);
		statement.setObject(Parameter.SYSTEM_EVENT_SEQ_IDS.getIndex(), systemErrorSeqIdsSqlData);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) {
		return null;
	}

	@Override
	protected String formSQL() {
		return SQL;
	}

	/**
	 * Replaces any earlier IDs with a set holding only this one.
	 */
	public void setSequenceId(long sequenceId) {
		this.sequenceIds = new HashSet<Long>(1);
		this.sequenceIds.add(sequenceId);
	}

	/**
	 * Copies the set, so later changes to the caller's set do not reach this proxy. Null entries
	 * are dropped and logged; for example, {5, null, 7} is stored as {5, 7}. A null or empty
	 * argument becomes an empty set.
	 */
	public void setSequenceIds(Set<Long> sequenceIds) {
		if (CollectionUtils.isNotEmpty(sequenceIds)) {
			this.sequenceIds = new HashSet<Long>(sequenceIds.size());
			for (Long id : sequenceIds) {
				if (id != null) {
					this.sequenceIds.add(id);
				} else {
					getLog().error("Encountered null system error sequence ID; skipping.");
				}
			}
		} else {
			this.sequenceIds = Collections.emptySet();
		}

		// Also fires when every entry was null, since the copy then ends up empty.
		if (this.sequenceIds.isEmpty()) {
			getLog().warn("No system error sequence IDs provided; no notifications will be retrieved");
		}
	}

	private Set<Long> getSequenceIds() {
		Set<Long> notNull;
		// Covers the case where neither setter was ever called and the field is still null.
		if (CollectionUtils.isNotEmpty(this.sequenceIds)) {
			notNull = this.sequenceIds;
		} else {
			notNull = Collections.emptySet();
		}

		return notNull;
	}

	/**
	 * The logger is created on first use and cached in the static field.
	 */
	private static Log getLog() {
		if (log == null) {
			log = LogFactory.getLog(ClearSystemErrorsProxy.class);
		}
		return log;
	}
}

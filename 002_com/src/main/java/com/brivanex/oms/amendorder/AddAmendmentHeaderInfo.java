package com.brivanex.oms.amendorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.model.order.CompensationType;

/**
 * Adds an entry to the order header
 * information against the active amendment order key.
 */
public class AddAmendmentHeaderInfo extends CallableProxy {

	/**
	 * Seven placeholders match the Params ordinals 1 to 7.
	 */
	private static String SQL = "begin OM_WF_API.insert_amendment_header_info(?, ?, ?, ?, ?, ?, ?); end;";
		
	private final long originalOrderID;
	private long  latestCompenstionID;
	private long latestAmendmentOrderID;
	private long amendmentCreationHistID;
	private final String userName;
	private final long cartridgeID;
	private final long currentcompensationID;
	private String compensationType;
	
	/**
	 * _dummy takes ordinal 0 so that each following constant's ordinal equals its 1-based JDBC
	 * parameter index. Inserting or reordering constants shifts every index and must match the
	 * procedure's signature.
	 */
	private enum Params {
		_dummy,
		_ORIGINAL_ORDER_ID,
		_COMPENSATION_ID,
		_QUEUED_AMENDMENT_CREATION_HIST_ID,
		_USER_NAME,
		_CARTRIDGE_ID,
		_LATEST_AMENDMENT_ORDER_ID,
		_COMPENSATION_TYPE		
	}
	
	
	public AddAmendmentHeaderInfo(final long originalOrderID, final long compensationID, final long amendmentCreationHistID, final String userName, final long cartridgeID){
		this.originalOrderID = originalOrderID;
		this.currentcompensationID = compensationID;
		this.amendmentCreationHistID = amendmentCreationHistID;
		this.userName = userName;
		this.cartridgeID = cartridgeID;
	}
	
	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		
		statement.setLong(Params._ORIGINAL_ORDER_ID.ordinal(), originalOrderID);
	    statement.setLong(Params._COMPENSATION_ID.ordinal(), currentcompensationID);
	    statement.setLong(Params._QUEUED_AMENDMENT_CREATION_HIST_ID.ordinal(), amendmentCreationHistID);
		statement.setString(Params._USER_NAME.ordinal(), userName);
		statement.setLong(Params._CARTRIDGE_ID.ordinal(), cartridgeID);
		statement.registerOutParameter(Params._LATEST_AMENDMENT_ORDER_ID.ordinal(), Types.BIGINT);
		// Positions 2 and 3 are IN OUT: the values set above go in and the procedure's results
		// replace them in retrieveOutputValues.
		statement.registerOutParameter(Params._QUEUED_AMENDMENT_CREATION_HIST_ID.ordinal(), Types.INTEGER);
		statement.registerOutParameter(Params._COMPENSATION_ID.ordinal(), Types.INTEGER);
		statement.registerOutParameter(Params._COMPENSATION_TYPE.ordinal(), Types.VARCHAR);
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		
		// The OUT values are read as long; all but the order id were registered as INTEGER.
		latestAmendmentOrderID = statement.getLong(Params._LATEST_AMENDMENT_ORDER_ID.ordinal());
		amendmentCreationHistID = statement.getLong(Params._QUEUED_AMENDMENT_CREATION_HIST_ID.ordinal());
		latestCompenstionID = statement.getLong(Params._COMPENSATION_ID.ordinal());
		compensationType = statement.getString(Params._COMPENSATION_TYPE.ordinal());
		// The procedure returns no result set, so there is nothing to hand back.
		return null;
	}

	/**
	 * Returns true if this amendment amends the latest amendment order instance of the original order
	 */
	public boolean isAmendmentLatest(){
		// Valid only after the call has run; before that latestCompenstionID is 0 and this is true
		// only when the current compensation ID is also 0.
		return latestCompenstionID == currentcompensationID;
	}

	/**
	 * Obtains the orderID of the latest active amendment order instance of this
	 * amendment's original order
	 */
	public long getLatestAmendmentOrderID(){
		return latestAmendmentOrderID;
	}
	
	/**
	 * Obtains the latest compensationID of this amendment's original order
	 */
	public long getLatestCompensationID(){
		return latestCompenstionID;
	}
	
	/**
	 * Obtains the Amendment Creation Order History ID of this amendment creation activity.
	 */
	public long getAmendmentHistID(){
		return amendmentCreationHistID;
	}

	/**
	 * Returns the compensation type
	 */
	public CompensationType.Type getCompensationType(){
		// Trims before lookup because the VARCHAR may carry padding; null is passed through
		// unchanged.
		return CompensationType.Type.valueOfDb(compensationType == null ? compensationType: compensationType.trim());
	}
}

/*
 * Reads system errors, optionally filtered by type and cleared flag, and returns them as an
 * unmodifiable ordered set. `process` copies the filters from the request into fields and passes
 * them to the query proxy. It then turns each row into a SystemErrorImpl by column position. Those
 * positions come from the proxy's `ColumnName` enum, which also sets the select list order.
 */
package oracle.communications.ordermanagement.handler.systemerror;

import static oracle.communications.ordermanagement.handler.systemerror.GetSystemErrorsProxy.ColumnName.*;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.communications.ordermanagement.model.systemerror.SystemError;
import oracle.communications.ordermanagement.model.systemerror.SystemErrorImpl;
import oracle.communications.ordermanagement.request.GetSystemErrorsRequest;
import oracle.communications.ordermanagement.response.GetSystemErrorsResponse;

/**
 * Retrieves the system errors, optionally filtered by type and cleared flag.
 * 
 */
public class GetSystemErrorsHandler extends AbstractHandlerEJB {
	private GetSystemErrorsProxy proxy = null;
	private SystemError.Type type;
	private Boolean cleared;

	@Override
	public Response process(Request request) throws ProxyException, SQLException {
		// Any other request type is rejected before the filters are read.
		if (!(request instanceof GetSystemErrorsRequest)) {
			throw new IllegalArgumentException("Request " + request + " is not an instance of " + GetSystemErrorsRequest.class);
		}

		GetSystemErrorsRequest realRequest = (GetSystemErrorsRequest) request;

		getRequestParameters(realRequest);
		Set<SystemError> systemErrors = getSystemErrors();
		return new GetSystemErrorsResponse(systemErrors);
	}

	/**
	 * A null type or cleared value means no filter on that column.
	 */
	private void getRequestParameters(GetSystemErrorsRequest request) {
		this.type = request.getType();
		this.cleared = request.getCleared();
	}

	private Set<SystemError> getSystemErrors() throws ProxyException, SQLException {
		// LinkedHashSet keeps the rows in the order the query returns them, which is by event
		// sequence ID.
		Set<SystemError> systemErrors = new LinkedHashSet<SystemError>();
		GetSystemErrorsProxy proxy = getProxy();
		proxy.setType(type);
		proxy.setCleared(cleared);

		ResultSet rs = null;
		try {
			rs = proxy.execute();
			while (rs.next()) {
				systemErrors.add(createSystemError(rs));
			}
		} finally {
			// Closes the proxy whether or not reading the rows fails. The result set is not used
			// after this point.
			proxy.close();
		}

		// Wrapped so callers cannot change the returned set.
		return Collections.unmodifiableSet(systemErrors);
	}

	private SystemError createSystemError(ResultSet rs) throws SQLException {
		long sequenceId = rs.getLong(EVENT_SEQ_ID.getIndex());
		String userName = rs.getString(USERNAME.getIndex());
		Date timeStamp = rs.getTimestamp(EVENT_TIMESTAMP.getIndex());
		String eventText = rs.getString(EVENT_TEXT.getIndex());
		SystemErrorImpl systemError = new SystemErrorImpl(sequenceId, userName, timeStamp, eventText);

		String eventType = rs.getString(EVENT_TYPE.getIndex());
		// A null event type leaves the error's type unset rather than passing null to
		// `fromTypeCode`.
		if (eventType != null) {
			systemError.setEventType(SystemError.Type.fromTypeCode(eventType));
		}

		String clearedString = rs.getString(CLEARED.getIndex());
		// Only 'Y' counts as cleared; 'N', null or any other value gives false.
		boolean cleared = "Y".equals(clearedString);
		systemError.setCleared(cleared);

		long id1 = rs.getLong(ID1.getIndex());
		// `getLong` returns 0 for SQL NULL, so `wasNull` is checked to leave the id unset instead
		// of storing 0. The same pattern is used for ID2 and TOTAL.
		if (!rs.wasNull()) {
			systemError.setId1(id1);
		}

		long id2 = rs.getLong(ID2.getIndex());
		if (!rs.wasNull()) {
			systemError.setId2(id2);
		}

		// String columns are set directly, so SQL NULL arrives as null.
		systemError.setType1(rs.getString(TYPE1.getIndex()));
		systemError.setType2(rs.getString(TYPE2.getIndex()));
		systemError.setText1(rs.getString(TEXT1.getIndex()));
		systemError.setText2(rs.getString(TEXT2.getIndex()));

		long total = rs.getLong(TOTAL.getIndex());
		if (!rs.wasNull()) {
			systemError.setTotal(total);
		}

		return systemError;
	}

	private GetSystemErrorsProxy getProxy() {
		// With nothing injected, each call builds a new proxy.
		if (proxy == null) {
			return new GetSystemErrorsProxy();
		} else {
			return proxy;
		}
	}

	public void setProxy(GetSystemErrorsProxy proxy) {
		this.proxy = proxy;
	}
}

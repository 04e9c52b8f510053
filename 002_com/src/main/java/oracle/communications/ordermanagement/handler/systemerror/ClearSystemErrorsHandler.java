/*
 * Clears system errors for the sequence IDs carried by a clear request. `process` checks the
 * request type, stores the IDs in a field, runs a clear proxy over them, and returns a response
 * that echoes the same IDs. A proxy given through `setProxy` is used instead of a newly built one.
 */
package oracle.communications.ordermanagement.handler.systemerror;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.Set;

import oracle.communications.ordermanagement.request.ClearSystemErrorsRequest;
import oracle.communications.ordermanagement.response.ClearSystemErrorsResponse;

/**
 * Clears the system errors with the requested sequence IDs.
 * 
 */
public class ClearSystemErrorsHandler extends AbstractHandlerEJB {
	private ClearSystemErrorsProxy proxy = null;
	private Set<Long> sequenceIds;

	@Override
	public Response process(Request request) throws OMSException, SQLException, ProxyException {
		// Any other request type is rejected with IllegalArgumentException before any state
		// changes.
		if (!(request instanceof ClearSystemErrorsRequest)) {
			throw new IllegalArgumentException("Request " + request + " is not an instance of " + ClearSystemErrorsRequest.class);
		}

		ClearSystemErrorsRequest realRequest = (ClearSystemErrorsRequest) request;

		// Must run before `clearSystemErrors`, which reads the IDs from the field this sets.
		getRequestParameters(realRequest);
		return clearSystemErrors();
	}

	private void getRequestParameters(ClearSystemErrorsRequest request) {
		this.sequenceIds = request.getSequenceIds();
	}

	private ClearSystemErrorsResponse clearSystemErrors() throws ProxyException {
		ClearSystemErrorsProxy proxy = getProxy();
		try {
			proxy.setSequenceIds(sequenceIds);
			proxy.execute();
			ClearSystemErrorsResponse response = new ClearSystemErrorsResponse();
			// The response repeats the requested IDs as given, including any null entries the
			// proxy skipped.
			response.setSequenceIds(sequenceIds);
			return response;
		} finally {
			// Runs whether or not execution fails, so the statement is always released.
			proxy.close();
		}
	}

	private ClearSystemErrorsProxy getProxy() {
		// With nothing injected, each call builds a new proxy.
		if (proxy == null) {
			return new ClearSystemErrorsProxy();
		} else {
			return proxy;
		}
	}

	public void setProxy(ClearSystemErrorsProxy proxy) {
		this.proxy = proxy;
	}
}

/*
 * Response of a get entity request that holds its result as one BaseResponse parameter, keyed by
 * the response name.
 */
package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseType;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

/**
 * Model class for the get entity request response.
 */
public class GetEntityResponse extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public GetEntityResponse() {
		super("GET_ENTITY_RESPONSE");
	}

	public void setResponse(GetEntityResponseType resp) {
		// Uses the same key that getResponse reads and casts back.
		super.setParameter("GET_ENTITY_RESPONSE", resp);
	}

	public GetEntityResponseType getResponse() throws BadParameterException {
		return (GetEntityResponseType) super.getParameter("GET_ENTITY_RESPONSE");
	}
}

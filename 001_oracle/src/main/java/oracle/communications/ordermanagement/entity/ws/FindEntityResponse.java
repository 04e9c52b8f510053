/*
 * Response of a find entity request that holds its result as one BaseResponse parameter, keyed by
 * the response name.
 */
package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseType;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

/**
 * Model class for the find entity request response.
 */
public class FindEntityResponse extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public FindEntityResponse() {
		super("FIND_ENTITY_RESPONSE");
	}

	public void setResponse(FindEntityResponseType resp) {
		// Uses the same key that getResponse reads and casts back.
		super.setParameter("FIND_ENTITY_RESPONSE", resp);
	}

	public FindEntityResponseType getResponse() throws BadParameterException {
		return (FindEntityResponseType) super.getParameter("FIND_ENTITY_RESPONSE");
	}
}

/*
 * Response of a create entities request that keeps the bulk result as a single BaseResponse
 * parameter, stored and read under the response's own name as its key.
 */
package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkResponseType;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

/**
 * Model class for the create entities request response.
 */
public class CreateEntitiesResponse extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public CreateEntitiesResponse() {
		super("CREATE_ENTITIES_RESPONSE");
	}

	public void setBulkResponse(CreateEntityBulkResponseType resp) {
		// Must use the same key as getBulkResponse, which casts whatever it reads back.
		super.setParameter("CREATE_ENTITIES_RESPONSE", resp);
	}

	public CreateEntityBulkResponseType getBulkResponse() throws BadParameterException {
		return (CreateEntityBulkResponseType) super.getParameter("CREATE_ENTITIES_RESPONSE");
	}
}

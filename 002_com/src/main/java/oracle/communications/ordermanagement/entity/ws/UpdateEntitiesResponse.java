package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkResponseType;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.BaseResponse;

/**
 * Model class for the update entities request response.
 */
public class UpdateEntitiesResponse extends BaseResponse {
	private static final long serialVersionUID = -7228197863693753273L;

	/**
	 * Default constructor for UpdateEntitiesResponse.
	 */
	public UpdateEntitiesResponse() {
		// The response name and the parameter key below share the same literal; changing one
		// without the other leaves getBulkResponse reading a key that was never set.
		super("UPDATE_ENTITIES_RESPONSE");
	}

	/**
	 * Set bulk update response.
	 * 
	 * @param resp
	 *            bulk update response
	 */
	public void setBulkResponse(final UpdateEntityBulkResponseType resp) {
		super.setParameter("UPDATE_ENTITIES_RESPONSE", resp);
	}

	/**
	 * Get the bulk response.
	 * 
	 * @return bulk update response
	 * @throws BadParameterException
	 */
	public UpdateEntityBulkResponseType getBulkResponse() throws BadParameterException {
		// Must use the same key as setBulkResponse; the cast fails if another type was stored
		// under it.
		final Object obj = super.getParameter("UPDATE_ENTITIES_RESPONSE");
		return (UpdateEntityBulkResponseType) obj;
	}
}

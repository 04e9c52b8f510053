package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkRequestType;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.RequestNameKeys;

import oracle.communications.ordermanagement.userinfo.UserInfo;

/**
 * Model class for update entities request.
 */
public class UpdateEntitiesRequest extends BaseRequest {
	private static final long serialVersionUID = 4400846289144259364L;

	/*
	 * Constant for the bulk update request parameter
	 */
	private static final String BULK_REQUEST = "UPDATE_ENTITIES_REQUEST";

	/* Current user information */
	private final UserInfo userInfo;

	/* View mnemonic */
	private String viewMnemonic;

	/**
	 * Constructor for a request with user information.
	 * 
	 * @param userInfo
	 */
	public UpdateEntitiesRequest(final UserInfo userInfo) {
		// The user name is read from userInfo here, so a null userInfo fails before any field is
		// set; the zero third argument is passed unchanged to BaseRequest.
		super(RequestNameKeys.UPDATE_ENTITIES_REQUEST, userInfo.getName(), 0);
		this.userInfo = userInfo;
	}

	/**
	 * Set the bulk update request.
	 * 
	 * @param request
	 */
	public void setBulkRequest(final UpdateEntityBulkRequestType request) {
		// Stored as a parameter under BULK_REQUEST rather than in a field, so hasBulkRequest and
		// getBulkRequest see exactly what was set here.
		super.setParameter(BULK_REQUEST, request);
	}

	/**
	 * Get the bulk update request.
	 * 
	 * @return bulk update request
	 * @throws BadParameterException
	 */
	public UpdateEntityBulkRequestType getBulkRequest() throws BadParameterException {
		// The cast relies on setBulkRequest being the only writer of BULK_REQUEST; anything else
		// stored under that key would raise ClassCastException here.
		return (UpdateEntityBulkRequestType) super.getParameter(BULK_REQUEST);
	}

	/**
	 * Check if bulk update request exists or not.
	 * 
	 * @return true if bulk update request exists else false
	 */
	public boolean hasBulkRequest() {
		return hasParameter(BULK_REQUEST);
	}

	/**
	 * Get the view mnemonic.
	 * 
	 * @return view mnemonic
	 */
	public String getViewMnemonic() {
		return viewMnemonic;
	}

	/**
	 * Set the view mnemonic.
	 * 
	 * @param viewMnemonic
	 *            view mnemonic
	 */
	public void setViewMnemonic(final String viewMnemonic) {
		// Plain field, not a request parameter, so hasParameter does not see it and it may stay
		// null.
		this.viewMnemonic = viewMnemonic;
	}
}

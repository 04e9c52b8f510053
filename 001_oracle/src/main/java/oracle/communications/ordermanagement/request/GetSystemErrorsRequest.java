/*
 * Read-only request for system errors, carrying two optional filters as plain fields: an error
 * type and a cleared flag.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseRequest;

import oracle.communications.ordermanagement.model.systemerror.SystemError;

/**
 * Retrieves system errors from the OMS.
 */

public class GetSystemErrorsRequest extends BaseRequest {

	private static final long serialVersionUID = 2082748320522434330L;
	
	/**
	 * Stays null until setType is called.
	 */
	private SystemError.Type type;
	
	/**
	 * Boxed, so it stays null until setCleared is called; callers of getCleared must allow for
	 * null before unboxing.
	 */
	private Boolean cleared;
	
	public GetSystemErrorsRequest(String userID, int clientType) {
		super(RequestNameKeys.GET_SYSTEM_ERRORS_REQUEST, userID, clientType);
	}
	
	public void setType(SystemError.Type type) {
		this.type = type;
	}
	
	public SystemError.Type getType() {
		return this.type;
	}
	
	public void setCleared(Boolean cleared) {
		this.cleared = cleared;
	}
	
	public Boolean getCleared() {
		return cleared;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}

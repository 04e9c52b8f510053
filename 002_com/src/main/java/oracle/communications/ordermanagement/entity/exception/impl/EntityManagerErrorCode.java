/*
 * Enumerates the entity manager's error codes, each tied to the message key that ExceptionUtil
 * looks up and I18nUtil translates. The codes mix hyphen and underscore forms with no single
 * format, so callers must pass the exact string.
 */
package oracle.communications.ordermanagement.entity.exception.impl;

import oracle.communications.ordermanagement.entity.exception.EntityErrorCode;

public enum EntityManagerErrorCode implements EntityErrorCode {

	
	//Entity Manager Error Code
	GENERIC_ERROR("EM_0001", "internal.error"),
	INVALID_TYPE_ERROR("EM-0002", "invalid.type.error"),
	ENTITY_NOT_FOUND("EM-0003", "entity.not.found.error"),
	INVALID_VIEW_ERROR("EM-0004", "invalid.view.error"),
	INVALID_ENTITY_DEFINITON("EM-0005", "invalid.entity.definition.error"),
	MODEL_RELATIONS_ERROR("EM-0006", "model_relations.error"),
	MODEL_DATATYPES_ERROR("EM-0007", "model_datatypes.error"),
	INVALID_PACTION_SCODE("EM-0008", "invalid.paction.scode"),
	INVALID_QUERY_EXPRESSION("EM-0009", "invalid.query.expression"),
	INVALID_REQUEST_ERROR("EM-0010", "invalid.request.error"),
	INVALID_DATA_ERROR("EM_DATA_0001", "invalid.data.error"),
	OPERATION_NOT_ALLOWED("EM_SECURITY_0001", "security.operation.not.allowed"),
	DB_CREATION_ERROR("EM_DB_0001", "db.creation.error"),
	DB_RETRIEVING_ERROR("EM_DB_0002", "db.retrieving.error"),
	DB_UNIQUE_CONSTRAINT_VIOLATED("EM_DB_0003", "db.unique.constraint.violated");
	
	/**
	 * This field is not final: the setters below change it on the shared constant, and every later
	 * lookup in the same class loader sees the change.
	 */
	private String errCode;

    private String errMsgKey;

	private EntityManagerErrorCode(String errCode, String messageKey){
    	this.errCode = errCode;
    	this.errMsgKey = messageKey;
    }
	
	@Override
	public String getErrCode() {		
		return errCode;
	}

	@Override
	public void setErrCode(String errCode) {
		this.errCode = errCode;		
	}

	@Override
	public String getErrMsgKey() {
		return errMsgKey;
	}

	@Override
	public void setErrMsgKey(String errMsgKey) {
		this.errMsgKey = errMsgKey;
		
	}

}

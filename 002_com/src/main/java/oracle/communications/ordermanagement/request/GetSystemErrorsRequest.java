package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseRequest;

import oracle.communications.ordermanagement.model.systemerror.SystemError;

/**
 * Read-only request for system errors. It keeps an optional error type and cleared flag as plain
 * fields, not request parameters; both are null until set.
 */
public class GetSystemErrorsRequest extends BaseRequest {
    private static final long serialVersionUID = 2082748320522434330L;
    private SystemError.Type type;
    /**
     * A boxed Boolean, so besides true and false it can be null, which it is until setCleared is
     * called.
     */
    private Boolean cleared;
    
    public GetSystemErrorsRequest(String userID, int clientType)
    {
        super(RequestNameKeys.GET_SYSTEM_ERRORS_REQUEST, userID, clientType);
    }

    public void setType(SystemError.Type type) { this.type = type; }
    
    public SystemError.Type getType() { return type; }
    
    public void setCleared(Boolean cleared) { this.cleared = cleared; }
    
    public Boolean getCleared() { return cleared; }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}

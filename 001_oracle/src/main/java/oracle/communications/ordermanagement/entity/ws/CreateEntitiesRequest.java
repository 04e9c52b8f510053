/*
 * Wraps a bulk create-entities payload as a named request. The constructor tags it with the
 * create-entities request key and the user's name, and the payload is stored and read back as a
 * request parameter under the BULK_REQUEST key.
 */
package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkRequestType;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.RequestNameKeys;

public class CreateEntitiesRequest extends BaseRequest {

    private static final String BULK_REQUEST = "CREATE_ENTITIES_REQUEST";
    private static final long serialVersionUID = 1L;
    private final UserInfo userInfo;


    public CreateEntitiesRequest(UserInfo userInfo) {
        // userInfo must not be null, since its name is read before the field is set.
        super(RequestNameKeys.CREATE_ENTITIES_REQUEST, userInfo.getName(), 0);
        this.userInfo = userInfo;
    }

  
    public void setBulkRequest(CreateEntityBulkRequestType request) {
       super.setParameter(BULK_REQUEST, request);
    }
   
    public CreateEntityBulkRequestType getBulkRequest() throws BadParameterException {
      return (CreateEntityBulkRequestType)
        super.getParameter(BULK_REQUEST);
     }


    /**
     * Lets callers check for the payload before getBulkRequest casts the stored value.
     */
    public boolean hasBulkRequest() {
        return hasParameter(BULK_REQUEST);
    }

}

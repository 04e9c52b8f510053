/*
 * Carries a find-entity payload as a request tagged with the find-entity request key and the
 * caller's user name; setRequest stores the payload as a parameter and getRequest reads it back
 * with a cast.
 */
package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.RequestNameKeys;

public class FindEntityRequest extends BaseRequest {

    private static final String REQUEST = "FIND_ENTITY_REQUEST";
    private static final long serialVersionUID = 1L;

    /**
     * Only the user's name goes to the base request; the UserInfo object itself is not kept.
     */
    public FindEntityRequest(UserInfo userInfo) {
        super(RequestNameKeys.FIND_ENTITY_REQUEST, userInfo.getName(), 0);
     
    }

    public void setRequest(FindEntityRequestType request) {
       super.setParameter(REQUEST, request);
    }
   
    public FindEntityRequestType getRequest() throws BadParameterException {
      Object obj = super.getParameter(REQUEST);
      return (FindEntityRequestType) obj;
     }


}

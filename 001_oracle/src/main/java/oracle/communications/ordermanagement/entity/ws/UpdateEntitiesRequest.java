/*
 * Wraps a bulk update-entities payload as a named request: the payload is stored and read back as
 * a request parameter under the BULK_REQUEST key, while the view mnemonic is held in a plain field
 * beside it. UserInfo here is the com.brivanex.oms.model.userinfo type, unlike the other request
 * classes.
 */
package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkRequestType;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.RequestNameKeys;

public class UpdateEntitiesRequest extends BaseRequest {
    
    private static final long serialVersionUID = 4400846289144259364L;
    private static final String BULK_REQUEST = "UPDATE_ENTITIES_REQUEST";
    private final UserInfo userInfo;
    /**
     * Not a request parameter; stays null until setViewMnemonic is called.
     */
    private String viewMnemonic;
  

  public UpdateEntitiesRequest(UserInfo userInfo) {
    // userInfo must not be null, since its name is read before the field is set.
    super(RequestNameKeys.UPDATE_ENTITIES_REQUEST, userInfo.getName(), 0);
    this.userInfo = userInfo;
  }
  
  
  public void setBulkRequest(UpdateEntityBulkRequestType request) {
     super.setParameter(BULK_REQUEST, request);
  }
 
  public UpdateEntityBulkRequestType getBulkRequest() throws BadParameterException {
    return (UpdateEntityBulkRequestType)
      super.getParameter(BULK_REQUEST);
   }


  public boolean hasBulkRequest() {
      return hasParameter(BULK_REQUEST);
  }


    public void setViewMnemonic(String viewMnemonic) {
        this.viewMnemonic = viewMnemonic;
    }

    public String getViewMnemonic() {
        return viewMnemonic;
    }
}

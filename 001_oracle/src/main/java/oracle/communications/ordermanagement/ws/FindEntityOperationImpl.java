/*
 * Runs a find-entity web service request through RequestProcessorSupport and returns the resulting
 * response. An OMSException wrapping an EntityManagerException becomes a fault. A disallowed
 * operation gives EntityNotAuthorizedFault, any other error code gives GenericEntityFault, and
 * both are filled from the exception. Other OMSExceptions are rethrown as they are.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.security.OMSSecurityException;

import java.rmi.RemoteException;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.ws.EntityNotAuthorizedFault;
import oracle.communications.ordermanagement.entity.ws.FindEntityRequest;
import oracle.communications.ordermanagement.entity.ws.FindEntityResponse;
import oracle.communications.ordermanagement.entity.ws.GenericEntityFault;

/**
 * Process a FindEntity web services request.
 */
public class FindEntityOperationImpl {

	public static FindEntityResponseType findEntity(UserInfo userInfo, FindEntityRequestType request, boolean processOnLocalClusterNode)
	  throws BadParameterException, RemoteException, OMSSecurityException, OMSException, GenericEntityFault {

		FindEntityRequest req = new FindEntityRequest(userInfo);
		
		req.setRequest(request);

  		try {
  			FindEntityResponse response = (FindEntityResponse)	RequestProcessorSupport.processRequest(req, userInfo);
  			return response.getResponse();
  		} catch (OMSException x) {
			Throwable ex = x.getCause();
			if (ex instanceof EntityManagerException) {
				EntityManagerException cause = (EntityManagerException) ex;
				GenericEntityFault fault;
				
				String errorCode = cause.getErrorCode();
				
				// There is no invalid-data case here, so every code other than a disallowed
				// operation falls into the generic fault.
				if (errorCode.equals(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode())) {
					
					fault = new EntityNotAuthorizedFault(cause.getLocalizedMessage(), cause);
					
				} else {
					
					fault = new GenericEntityFault(cause.getLocalizedMessage(), cause);
					
				}

				// The fault's fields are filled from the exception before it is thrown, for either
				// fault type.
				fault.setFieldsFromException(cause);

				throw fault;
				
			} else {
				
				// When the cause is not an entity manager exception, the original exception is
				// rethrown untouched.
				throw x;
				
			}
			
		}
	}

}

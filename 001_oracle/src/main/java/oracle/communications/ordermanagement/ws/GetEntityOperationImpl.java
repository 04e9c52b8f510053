/*
 * Runs a get-entity web service request through RequestProcessorSupport and returns its response.
 * When an OMSException wraps an EntityManagerException, the error code chooses the fault. An
 * invalid view gives InvalidEntityViewFault, a missing entity gives EntityNotFoundFault, and any
 * other code gives GenericEntityFault. Other OMSExceptions are rethrown unchanged.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.security.OMSSecurityException;

import java.rmi.RemoteException;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.ws.EntityNotFoundFault;
import oracle.communications.ordermanagement.entity.ws.GenericEntityFault;
import oracle.communications.ordermanagement.entity.ws.GetEntityRequest;
import oracle.communications.ordermanagement.entity.ws.GetEntityResponse;
import oracle.communications.ordermanagement.entity.ws.InvalidEntityViewFault;

/**
 * Process a GetEntity web services request.
 */
public class GetEntityOperationImpl {

	public static GetEntityResponseType getEntity(UserInfo userInfo, GetEntityRequestType request, boolean processOnLocalClusterNode)
	  throws BadParameterException, RemoteException, OMSSecurityException, OMSException, GenericEntityFault {

		GetEntityRequest req = new GetEntityRequest(userInfo);
		
		req.setRequest(request);

  		try {
  			// The result is cast to GetEntityResponse, the type the processor is expected to
  			// return for a GetEntityRequest.
  			GetEntityResponse response = (GetEntityResponse)	RequestProcessorSupport.processRequest(req, userInfo);
  			return response.getResponse();
  		} catch (OMSException x) {
			Throwable ex = x.getCause();
			if (ex instanceof EntityManagerException) {
				EntityManagerException cause = (EntityManagerException) ex;
				GenericEntityFault fault;
				
				String errorCode = cause.getErrorCode();
				
				// The code string is compared against each EntityManagerErrorCode constant in
				// turn. The first match wins, and unmatched codes fall to the generic fault.
				if (errorCode.equals(EntityManagerErrorCode.INVALID_VIEW_ERROR.getErrCode())) {
					
					fault = new InvalidEntityViewFault(cause.getLocalizedMessage(), cause);
					
				} else if (errorCode.equals(EntityManagerErrorCode.ENTITY_NOT_FOUND.getErrCode())) {
					
					fault = new EntityNotFoundFault(cause.getLocalizedMessage(), cause);
					
				} else {
					
					fault = new GenericEntityFault(cause.getLocalizedMessage(), cause);
					
				}

				// The chosen fault is filled from the exception's fields before it is thrown.
				fault.setFieldsFromException(cause);

				throw fault;
				
			} else {
				
				// Causes other than an entity manager exception leave the original exception to
				// propagate as it was.
				throw x;
				
			}
			
		}
	}

}

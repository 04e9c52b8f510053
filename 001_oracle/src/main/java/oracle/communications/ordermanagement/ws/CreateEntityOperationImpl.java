/*
 * Turns a bulk create-entity web service request into an internal request, runs it through
 * RequestProcessorSupport and returns the bulk response. When processing fails with an
 * OMSException whose cause is an EntityManagerException, the error code picks the fault type.
 * Invalid data or a unique-constraint violation becomes InvalidEntityDataFault, a disallowed
 * operation becomes EntityNotAuthorizedFault, and any other code becomes GenericEntityFault. Other
 * OMSExceptions propagate unchanged.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkResponseType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import com.brivanex.oms.request.BadParameterException;

import java.rmi.RemoteException;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.ws.CreateEntitiesRequest;
import oracle.communications.ordermanagement.entity.ws.CreateEntitiesResponse;
import oracle.communications.ordermanagement.entity.ws.EntityNotAuthorizedFault;
import oracle.communications.ordermanagement.entity.ws.GenericEntityFault;
import oracle.communications.ordermanagement.entity.ws.InvalidEntityDataFault;

/**
 * Process a CreateEntity web services request.
 */
public class CreateEntityOperationImpl {

	/**
	 * Process a CreateEntity request.
	 * 
	 * @return the bulk create response
	 */
	public static CreateEntityBulkResponseType createEntities(
			UserInfo userInfo, 
			CreateEntityBulkRequestType request,
			boolean processOnLocalClusterNode, 
			boolean requireNewTransaction)
			throws BadParameterException, RemoteException, OMSException, GenericEntityFault {

		// The same user info is given to the internal request and to processRequest below, and the
		// caller's bulk request is carried inside unchanged.
		CreateEntitiesRequest req = new CreateEntitiesRequest(userInfo);
		req.setBulkRequest(request);

		try {
			// The result is cast to CreateEntitiesResponse, the type the processor is expected to
			// answer for this request.
			CreateEntitiesResponse response = (CreateEntitiesResponse) RequestProcessorSupport.processRequest(req, userInfo);
			return response.getBulkResponse();
		} catch (OMSException x) {
			Throwable ex = x.getCause();
			if (ex instanceof EntityManagerException) {
				EntityManagerException cause = (EntityManagerException) ex;
				GenericEntityFault fault;

				String errorCode = cause.getErrorCode();

				// Bad data and duplicate keys map to the same invalid-data fault, so a caller
				// cannot tell them apart by fault type alone.
				if (errorCode.equals(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode()) ||
					errorCode.equals(EntityManagerErrorCode.DB_UNIQUE_CONSTRAINT_VIOLATED.getErrCode())) {
				
					fault = new InvalidEntityDataFault(cause.getLocalizedMessage(), cause);
					
				} else if (errorCode.equals(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode())) {
					
					fault = new EntityNotAuthorizedFault(cause.getLocalizedMessage(), cause);
					
				} else {
					
					fault = new GenericEntityFault(cause.getLocalizedMessage(), cause);
					
				}
				
				// Whichever subtype was chosen, the fault's fields are filled from the exception
				// before it is thrown.
				fault.setFieldsFromException(cause);
				throw fault;
			}
			// Only the wrapped entity-manager case is translated, and anything else is rethrown as
			// the original OMSException.
			throw x;
		}
	}

}

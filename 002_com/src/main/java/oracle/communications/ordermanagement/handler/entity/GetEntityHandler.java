/*
 * Answers a single get-entity request by assembling an EntityManagerImpl for the calling user and
 * returning what getEntity produces inside a get response. The manager is built per call from a
 * newly created persistence provider and the model provider returned by getInstance. Parameter
 * errors and entity-manager errors surface as OMSException with the original exception attached.
 * SQL and proxy exceptions are left to the caller.
 */
package oracle.communications.ordermanagement.handler.entity;

import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.impl.EntityManagerImpl;
import oracle.communications.ordermanagement.entity.provider.EntityModelProvider;
import oracle.communications.ordermanagement.entity.provider.EntityPersistenceProvider;
import oracle.communications.ordermanagement.entity.provider.impl.AppServerEntityModelProviderImpl;
import oracle.communications.ordermanagement.entity.provider.impl.AppServerEntityPersistenceProviderImpl;
import oracle.communications.ordermanagement.entity.ws.GetEntityRequest;
import oracle.communications.ordermanagement.entity.ws.GetEntityResponse;

public class GetEntityHandler extends AbstractHandlerEJB {

	@Override
	public Response process(Request request) throws OMSException, SQLException, ProxyException {

		// The cast sits before the try, so a wrong request type escapes as ClassCastException
		// instead of OMSException.
		GetEntityRequest getEntityRequest = (GetEntityRequest) request;
		GetEntityResponse getEntityResponse = new GetEntityResponse();
		EntityManager entityManager;
		EntityPersistenceProvider entityPersistenceProvider;
		EntityModelProvider entityModelProvider;

		try {
			GetEntityRequestType requestType = getEntityRequest.getRequest();
			entityPersistenceProvider = new AppServerEntityPersistenceProviderImpl();
			entityModelProvider = AppServerEntityModelProviderImpl.getInstance();
			// Each call gets its own manager and persistence provider, so nothing built here
			// carries over between requests handled by this class.
			entityManager = new EntityManagerImpl(request.getUserID(), entityPersistenceProvider, entityModelProvider);

			GetEntityResponseType responseType = entityManager.getEntity(requestType);
			getEntityResponse.setResponse(responseType);

			return getEntityResponse;
		} catch (BadParameterException e) {

			throw new OMSException("Error missing request data.", e);
		} catch (EntityManagerException ex) {
			// The entity manager's message is concatenated onto the prefix, keeping the detail
			// visible at the top level as well as in the cause.
			throw new OMSException("Entity operation error. " + ex.getMessage(), ex);
		}

	}

}

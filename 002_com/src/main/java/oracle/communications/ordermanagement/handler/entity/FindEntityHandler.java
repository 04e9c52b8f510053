/*
 * Answers a single find-entity query by building an entity manager on the spot and returning its
 * result inside a find response. Each call creates a fresh persistence provider and obtains the
 * model provider through its getInstance accessor. It passes both, with the caller's user id, into
 * EntityManagerImpl and forwards the request payload to findEntity. BadParameterException and
 * EntityManagerException are converted to OMSException, while SQL and proxy exceptions propagate
 * as declared.
 */
package oracle.communications.ordermanagement.handler.entity;

import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseType;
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
import oracle.communications.ordermanagement.entity.ws.FindEntityRequest;
import oracle.communications.ordermanagement.entity.ws.FindEntityResponse;

public class FindEntityHandler extends AbstractHandlerEJB {

	@Override
	public Response process(Request request) throws OMSException, SQLException, ProxyException {

		// A request of any other type throws ClassCastException outside the try block, so it is
		// not converted to OMSException.
		FindEntityRequest findEntityRequest = (FindEntityRequest) request;
		FindEntityResponse findEntityResponse = new FindEntityResponse();
		EntityManager entityManager;
		EntityPersistenceProvider entityPersistenceProvider;
		EntityModelProvider entityModelProvider;

		try {
			FindEntityRequestType requestType = findEntityRequest.getRequest();
			entityPersistenceProvider = new AppServerEntityPersistenceProviderImpl();
			entityModelProvider = AppServerEntityModelProviderImpl.getInstance();
			// Unlike the bulk handlers, this handler builds the manager directly instead of using
			// AppServerEntityManagerFactory. It takes a new persistence provider for every request
			// together with the shared model provider.
			entityManager = new EntityManagerImpl(request.getUserID(), entityPersistenceProvider, entityModelProvider);
			FindEntityResponseType responseType = entityManager.findEntity(requestType);

			findEntityResponse.setResponse(responseType);

			return findEntityResponse;
		} catch (BadParameterException e) {
			// A BadParameterException from any step inside the try block is reported as missing
			// request data, with the original kept as the cause.
			throw new OMSException("Error missing request data.", e);
		} catch (EntityManagerException ex) {
			throw new OMSException("Entity operation error. " + ex.getMessage(), ex);
		}

	}

}

/*
 * Serves a bulk entity-creation request. It casts the incoming request to its create type and
 * hands the bulk payload to an entity manager that the app-server factory builds for the calling
 * user. The manager's bulk reply is wrapped in a create response. Parameter and entity-manager
 * failures are rethrown as OMSException, while SQL and proxy exceptions pass through unchanged.
 */
package oracle.communications.ordermanagement.handler.entity;

import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkResponseType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.impl.AppServerEntityManagerFactory;
import oracle.communications.ordermanagement.entity.ws.CreateEntitiesRequest;
import oracle.communications.ordermanagement.entity.ws.CreateEntitiesResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateEntitiesHandler extends AbstractHandlerEJB {

	private static final Log LOG = LogFactory.getLog(CreateEntitiesHandler.class);

	public Response process(Request request) throws OMSException, SQLException, ProxyException {

		// Any request that is not a CreateEntitiesRequest fails here with ClassCastException,
		// before the try block, so it is not wrapped in OMSException.
		CreateEntitiesRequest createEntitiesRequest = (CreateEntitiesRequest) request;
		CreateEntitiesResponse createEntitiesResponse = new CreateEntitiesResponse();
		EntityManager entityMgr;

		try {
			// With no bulk payload the manager is never obtained, and the empty response built
			// above is returned unchanged.
			if (createEntitiesRequest.hasBulkRequest()) {
				CreateEntityBulkRequestType bulkRequest = createEntitiesRequest.getBulkRequest();
				entityMgr = AppServerEntityManagerFactory.getInstance("", request.getUserID());
				CreateEntityBulkResponseType response = entityMgr.createEntities(bulkRequest);

				createEntitiesResponse.setBulkResponse(response);
			}

			return createEntitiesResponse;
		} catch (BadParameterException e) {
			throw new OMSException("Error missing request data.", e);
		} catch (EntityManagerException ex) {
			// The manager's message is appended to the fixed prefix, so callers see the cause text
			// without unwrapping the exception.
			throw new OMSException("Entity operation error. " + ex.getMessage(), ex);
		}

	}

}

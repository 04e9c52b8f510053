/*
 * Serves a bulk entity-update request. It takes the bulk payload from the update request and
 * passes it to an entity manager obtained from the app-server factory for the calling user. The
 * manager's bulk reply is placed in an update response. BadParameterException and
 * EntityManagerException are mapped to OMSException, and SQL and proxy exceptions pass through.
 */
package oracle.communications.ordermanagement.handler.entity;

import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkResponseType;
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
import oracle.communications.ordermanagement.entity.ws.UpdateEntitiesRequest;
import oracle.communications.ordermanagement.entity.ws.UpdateEntitiesResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateEntitiesHandler extends AbstractHandlerEJB {

	private static final Log LOG = LogFactory.getLog(UpdateEntitiesHandler.class);

	public Response process(Request request) throws OMSException, SQLException, ProxyException {

		// Casting outside the try means a request of the wrong type fails with ClassCastException
		// rather than OMSException.
		UpdateEntitiesRequest updateEntitiesRequest = (UpdateEntitiesRequest) request;
		UpdateEntitiesResponse updateEntitiesResponse = new UpdateEntitiesResponse();
		updateEntitiesRequest.getRequestedDomainId();
		EntityManager entityMgr;

		try {
			entityMgr = null;
			// No hasBulkRequest check guards this read, unlike the create handler, so whatever
			// getBulkRequest returns goes straight to updateEntities.
			UpdateEntityBulkRequestType bulkRequest = updateEntitiesRequest.getBulkRequest();
			entityMgr = AppServerEntityManagerFactory.getInstance("", request.getUserID());
			UpdateEntityBulkResponseType response = entityMgr.updateEntities(bulkRequest);

			updateEntitiesResponse.setBulkResponse(response);

			return updateEntitiesResponse;
		} catch (BadParameterException bpe) {
			// Parameter problems get a different message here than in the other entity handlers,
			// but they are wrapped the same way, with the cause kept.
			throw new OMSException("Bad or missing parameters.", bpe);
		} catch (EntityManagerException ex) {
			throw new OMSException("Entity operation error. " + ex.getMessage(), ex);
		}

	}

}

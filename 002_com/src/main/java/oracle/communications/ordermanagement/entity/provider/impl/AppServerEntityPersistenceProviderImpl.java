/*
 * Implements the persistence hooks of the abstract provider by running entity create, update, get
 * and find as in-process order operations. Each operation runs with the UserInfo that the current
 * metadata holds for the given user id. Every hook logs the response at debug level and turns each
 * known web-service fault into an EntityPersistenceException with an error code and a message
 * parameter. Any other exception is logged and mapped to a catch-all code for that operation.
 * completeEntityOrder instead drives a fixed request sequence: fetch the order at a task, accept
 * it if needed, fetch it again, then complete it.
 */
package oracle.communications.ordermanagement.entity.provider.impl;

import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationResponseType;
import com.metasolv.provisioning.ws.xmlbean.FindOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindOrderResponseType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderResponseType;
import com.metasolv.provisioning.ws.xmlbean.OrderSpecificationType;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderResponseType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.GetOrderAtTaskRequest;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.response.CompleteOrderResponse;
import com.brivanex.oms.response.GetOrderResponse;
import com.brivanex.oms.util.I18NResources;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Set;

import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.provider.EntityPersistenceException;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.ws.CreateOrderBySpecificationOperationImpl;
import oracle.communications.ordermanagement.ws.FindOrderOperationImpl;
import oracle.communications.ordermanagement.ws.GetOrderOperationImpl;
import oracle.communications.ordermanagement.ws.InvalidFindOrderFault;
import oracle.communications.ordermanagement.ws.InvalidOrderDataFault;
import oracle.communications.ordermanagement.ws.InvalidOrderSpecificationFault;
import oracle.communications.ordermanagement.ws.InvalidViewFault;
import oracle.communications.ordermanagement.ws.NotAuthorizedFault;
import oracle.communications.ordermanagement.ws.OrderNotFoundFault;
import oracle.communications.ordermanagement.ws.OrderTransactionNotAllowedFault;
import oracle.communications.ordermanagement.ws.UpdateOrderOperationImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppServerEntityPersistenceProviderImpl extends AbstractEntityPersistenceProviderImpl {

    private static final Log LOG = LogFactory.getLog(AppServerEntityPersistenceProviderImpl.class);

    public AppServerEntityPersistenceProviderImpl() {
    }

    public AppServerEntityPersistenceProviderImpl(final boolean removeAttributes) {
        super(removeAttributes);
    }

    @Override
    protected CreateOrderBySpecificationResponseType createOrder(final CreateOrderBySpecificationRequestType orderRequest, final String userId, final long domainId)
            throws EntityPersistenceException {
        // The request is logged before the call, so it appears in the debug log even when creation
        // fails.
        if (LOG.isDebugEnabled()) {
            LOG.debug(orderRequest.toString());
        }

        try {
            final CreateOrderBySpecificationResponseType response = CreateOrderBySpecificationOperationImpl.createOrderBySpecification(getUserInfo(userId), orderRequest, true, false, domainId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received response for user[" + userId + "] response[\n" + response.toString() + "\n]");
            }

            return response;
        } catch (InvalidOrderSpecificationFault x) {
            // Matched case-insensitively: a specification fault mentioning no creation tasks is
            // reported as a permission problem with a fixed message. Every other specification
            // fault becomes an invalid entity definition.
            if (x.getMessage().toLowerCase().contains("no creation tasks")) {
                throw new EntityPersistenceException(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode(),
                        x,
                        "User does not have permission to create the entity.");
            }
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_ENTITY_DEFINITON.getErrCode(), x, x.getLocalizedMessage());
        } catch (InvalidOrderDataFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), x, x.getLocalizedMessage());
        } catch (OrderTransactionNotAllowedFault x) {
            String msg = x.getMessage().toLowerCase();
            // Both phrases must appear. A fault about an undefined transaction for
            // submit_amendment is reported as a unique-constraint violation with no message
            // parameters; any other transaction fault becomes operation not allowed.
            if (msg.contains("attempt to perform a transaction that is not defined for the specified state and policy")
                    && msg.contains("submit_amendment")) {
                throw new EntityPersistenceException(EntityManagerErrorCode.DB_UNIQUE_CONSTRAINT_VIOLATED.getErrCode(), x);
            }
            throw new EntityPersistenceException(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode(), x, x.getLocalizedMessage());
        } catch (Exception x) {
            // Only this catch-all branch logs the exception; the mapped faults above are rethrown
            // without logging.
            LOG.error(x);
            throw new EntityPersistenceException(EntityManagerErrorCode.DB_CREATION_ERROR.getErrCode(), x, x.getLocalizedMessage());
        }
    }

    @Override
    protected UpdateOrderResponseType updateOrder(final UpdateOrderRequestType updateRequest, final String userId, final long domainId) throws EntityPersistenceException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(updateRequest.toString());
        }

        try {
            final UpdateOrderResponseType response = UpdateOrderOperationImpl.updateOrder(getUserInfo(userId),
                    updateRequest,
                    true,
                    false,
                    domainId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received response for user[" + userId + "] response[\n" + response.toString() + "\n]");
            }

            return response;
        } catch (InvalidOrderDataFault x) {
            // Turns the view-node fault into a field-level message. For "Cannot find order view
            // node with mnemonic foo", indexOf finds "mnemonic", and adding 9 skips those 8
            // letters plus the following space. The parameter therefore becomes "Entity field foo
            // is not modifiable."
            if (x.getMessage().contains("Cannot find order view node with mnemonic")) {
                int index = x.getMessage().indexOf("mnemonic");
                throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                        x,
                        "Entity field " + x.getMessage().substring(index + 9) + " is not modifiable.");
            }
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), x, x.getLocalizedMessage());
        } catch (OrderTransactionNotAllowedFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode(), x, x.getLocalizedMessage());
        } catch (InvalidViewFault x) {
            // Reports the request's view and response view names instead of the fault text, so the
            // caller sees which views were rejected.
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_VIEW_ERROR.getErrCode(),
                    x,
                    "view is " + updateRequest.getView() + ", response view is " + updateRequest.getResponseView());
        } catch (OrderNotFoundFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.ENTITY_NOT_FOUND.getErrCode(), x, x.getLocalizedMessage());
        } catch (Exception x) {
            LOG.error(x);
            throw new EntityPersistenceException(EntityManagerErrorCode.GENERIC_ERROR.getErrCode(), x, x.getLocalizedMessage());
        }
    }

    /**
     * Finds the mnemonic of the user's default view for the order type and source named in the
     * specification. The default view id comes from UserInfo, and -1 stops here. Otherwise the
     * user's views for that type and source are scanned for a matching id. If none matches, an
     * invalid-view error names the id.
     */
    protected String getDefaultView(final OrderSpecificationType orderSpec, final String userId) throws EntityPersistenceException {
        final OrderTypeNSource typeNSource = getOrderTypeNSource(orderSpec, userId);
        long viewId = getUserInfo(userId).getUserViewID(typeNSource.getOrderType().getID(), typeNSource.getOrderSource().getID());
        // -1 means no view is assigned to the user
        if (viewId == -1L) {
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_VIEW_ERROR.getErrCode(), "Unable to find default view for user " + userId);
        }

        // UserInfo is looked up again here rather than reused, so each call costs a second
        // metadata lookup.
        final Set<ViewTemplate> views = getUserInfo(userId).getUserViews(typeNSource);
        for (ViewTemplate view : views) {
            if (view.getID() == viewId) {
                return view.getMnemonic();
            }
        }

        throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_VIEW_ERROR.getErrCode(), "Invalid view id " + viewId);
    }

    @Override
    protected GetOrderResponseType getOrder(final GetOrderRequestType orderRequest, final String userId, final long domainId) throws EntityPersistenceException {
        try {
            final GetOrderResponseType response = GetOrderOperationImpl.getOrder(getUserInfo(userId), orderRequest, true, domainId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received response for user[" + userId + "] response[\n" + response.toString() + "\n]");
            }
            return response;
        } catch (OrderNotFoundFault x) {
            // A missing order is reported with the requested id as its parameter, and an invalid
            // view with the requested view name, rather than the fault text.
            throw new EntityPersistenceException(EntityManagerErrorCode.ENTITY_NOT_FOUND.getErrCode(), x, "entity id = " + orderRequest.getOrderId());
        } catch (InvalidViewFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_VIEW_ERROR.getErrCode(), x, "view name = " + orderRequest.getView());
        } catch (Exception x) {
            LOG.error(x);
            throw new EntityPersistenceException(EntityManagerErrorCode.DB_RETRIEVING_ERROR.getErrCode(), x, x.getLocalizedMessage());
        }
    }

    @Override
    protected FindOrderResponseType findOrder(final FindOrderRequestType orderRequest, final String userId, final long domainId) throws EntityPersistenceException {
        try {
            // A new operation object is built for each call because findOrder is an instance
            // method, unlike the static create, update and get operations.
            FindOrderOperationImpl findOrder = new FindOrderOperationImpl();
            final FindOrderResponseType response = findOrder.findOrder(getUserInfo(userId), orderRequest, true, domainId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received find order response for user[" + userId + "] response[\n" + response.toString() + "\n]");
            }
            return response;
        } catch (NotAuthorizedFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode(), x, "Not authorized on find operation.");
        } catch (InvalidFindOrderFault x) {
            // An invalid find request and any unexpected exception share the retrieving-error
            // code, but only the latter is logged.
            throw new EntityPersistenceException(EntityManagerErrorCode.DB_RETRIEVING_ERROR.getErrCode(), x, x.getLocalizedMessage());
        } catch (Exception x) {
            LOG.error(x);
            throw new EntityPersistenceException(EntityManagerErrorCode.DB_RETRIEVING_ERROR.getErrCode(), x, x.getLocalizedMessage());
        }
    }

    private UserInfo getUserInfo(String userId) {
        // Resolved from the current metadata on each call, so a changed user setup is seen on the
        // next request.
        return MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userId);
    }

    private OrderTypeNSource getOrderTypeNSource(final OrderSpecificationType orderSpec, final String userId) throws EntityPersistenceException {
        CartridgeDef cartridge = null;
        // The cartridge is looked up by the name and version in the specification. An unknown pair
        // gives an invalid-definition error whose parameter is the localized invalid_cartridge
        // message, formatted for the JVM default locale.
        cartridge = CreateOrderBySpecificationOperationImpl.getCartridge(orderSpec.getCartridge().getName(),
                orderSpec.getCartridge().getVersion(),
                MetaDataManager.getMetaData());
        if (cartridge == null) {
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_ENTITY_DEFINITON.getErrCode(),
                    "",
                    I18NResources.formatErrorMessage("invalid_cartridge",
                            orderSpec.getCartridge().getName(),
                            orderSpec.getCartridge().getVersion(),
                            Locale.getDefault()));
        }
        // Source and type names are looked up only within the resolved cartridge's id, then
        // combined into the pair used for view lookups.
        final OrderSource orderSource = MetaDataManager.getMetaData().getOrderSource(orderSpec.getSource(), cartridge.getID());
        final OrderType orderType = MetaDataManager.getMetaData().getOrderType(orderSpec.getType(), cartridge.getID());
        return MetaDataManager.getMetaData().getOrderTypeNSource(orderType, orderSource);
    }

    @Override
    protected void completeEntityOrder(final long orderId, final String entityType, final String taskToTerminate, final String statusToTerminate, final long domainId, final String userId)
            throws EntityPersistenceException {
        try {
            // Fetches the order positioned at taskToTerminate, as an XML client in the requested
            // domain. The response's state and history id decide the rest of the sequence.
            GetOrderAtTaskRequest getOrderAtTask = new GetOrderAtTaskRequest(Request.XML_CLIENT, userId);
            getOrderAtTask.setOrderID(orderId);
            getOrderAtTask.setTaskMnemonic(taskToTerminate);
            getOrderAtTask.setRequestedDomainId(domainId);
            GetOrderResponse getOrderAtTaskResponse = (GetOrderResponse) RequestProcessorSupport.processRequest(getOrderAtTask);
            // Each step checks the response name, and any other name aborts before the order is
            // changed further.
            if (!"GET_ORDER_RESPONSE".equals(getOrderAtTaskResponse.getResponseName())) {
                throw new EntityPersistenceException("Failed to completeEntityOrder due to error response from GetOrderAtTask: " + getOrderAtTaskResponse);
            }
            // This history id is what CompleteOrder uses, unless the acceptance branch below
            // replaces it.
            long orderHistId = getOrderAtTaskResponse.getOrderHistID();

            // A task not yet in the accepted state is first accepted through GetOrder with accept
            // set. The same GetOrderAtTask request is then sent again, and its history id replaces
            // the earlier one. As a result, CompleteOrder always uses the id read after
            // acceptance, never the one from before it.
            if (!"accepted".equals(getOrderAtTaskResponse.getState())) {
                GetOrderRequest getOrderRequest = new GetOrderRequest(Request.XML_CLIENT, userId);
                getOrderRequest.setOrderID(orderId);
                getOrderRequest.setOrderHistID(orderHistId);
                getOrderRequest.setRequestedDomainId(domainId);
                getOrderRequest.setAccept(true);
                GetOrderResponse getOrderResponse = (GetOrderResponse) RequestProcessorSupport.processRequest(getOrderRequest);
                if (!"GET_ORDER_RESPONSE".equals(getOrderResponse.getResponseName())) {
                    throw new EntityPersistenceException("Failed to completeEntityOrder due to error response from GetOrder: " + getOrderResponse);
                }

                getOrderAtTaskResponse = (GetOrderResponse) RequestProcessorSupport.processRequest(getOrderAtTask);
                if (!"GET_ORDER_RESPONSE".equals(getOrderAtTaskResponse.getResponseName())) {
                    throw new EntityPersistenceException("Failed to completeEntityOrder due to error response from GetOrderAtTask: " + getOrderAtTaskResponse);
                }

                orderHistId = getOrderAtTaskResponse.getOrderHistID();
            }

            CompleteOrderRequest completeOrderRequest = new CompleteOrderRequest(Request.XML_CLIENT, userId);
            completeOrderRequest.setOrderID(orderId);
            completeOrderRequest.setOrderHistID(orderHistId);
            completeOrderRequest.setRequestedDomainId(domainId);
            // statusToTerminate picks the completion status with which the task is finished.
            completeOrderRequest.setStatusMnemonic(statusToTerminate);
            CompleteOrderResponse completeOrderResponse = (CompleteOrderResponse) RequestProcessorSupport.processRequest(completeOrderRequest);
            if (!"COMPLETE_ORDER_RESPONSE".equals(completeOrderResponse.getResponseName())) {
                throw new EntityPersistenceException("Failed to completeEntityOrder due to error response from CompleteOrder: " + completeOrderResponse);
            }
            
        } catch (BadParameterException | RemoteException | OMSException e) {
            throw new EntityPersistenceException("Failed to deleteEntity due to exception", e);
        }

    }
}

/*
 * Maps entity persistence requests onto the in-process order web service operations: each
 * protected override passes the request, the caller's UserInfo and a domain id to the matching
 * operation class, logs the response at debug level, and turns every fault into an
 * EntityPersistenceException that carries an EntityManagerErrorCode. The private helpers turn an
 * order specification's cartridge, source and type into an OrderTypeNSource. That pair drives both
 * default-view lookup and key-based matching of amendable orders. The only field is the static
 * logger; the constructor flag goes to the superclass unchanged.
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
import com.brivanex.oms.handler.util.OrderKeyHelper;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.util.I18NResources;

import java.util.Locale;
import java.util.Set;

import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.provider.EntityPersistenceException;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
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
import org.w3c.dom.Element;

public class AppServerEntityPersistenceProviderImpl extends AbstractEntityPersistenceProviderImpl {

    private static final Log LOG = LogFactory.getLog(AppServerEntityPersistenceProviderImpl.class);

    public AppServerEntityPersistenceProviderImpl() {
        super();
    }

    /**
     * The flag is stored and used by the superclass; nothing here reads it.
     */
    public AppServerEntityPersistenceProviderImpl(boolean removeAttributes) {
        super(removeAttributes);
    }

    @Override
    protected CreateOrderBySpecificationResponseType createOrder(CreateOrderBySpecificationRequestType orderRequest, String userId, long domainId)
            throws EntityPersistenceException {

        if (LOG.isDebugEnabled()) {
            LOG.debug(orderRequest.toString());
        }

        CreateOrderBySpecificationResponseType createOrderResponse = null;

        try {
            // UserInfo is looked up again on each call, and the two boolean flags and domainId go
            // to the operation as given.
            createOrderResponse = CreateOrderBySpecificationOperationImpl.createOrderBySpecification(getUserInfo(userId), orderRequest, true, false,
                    domainId);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Received response for user[" + userId + "] response[\n" + createOrderResponse.toString() + "\n]");
            }

        } catch (InvalidOrderSpecificationFault x) {
            // The fault text is lowercased, so the match ignores case; a lack of creation tasks is
            // reported as a permission problem with a fixed message, and any other specification
            // fault as an invalid entity definition.
            if (x.getMessage().toLowerCase().contains("no creation tasks")) {
                throw new EntityPersistenceException(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode(), x,
                        "User does not have permission to create the entity.");
            } else {
                throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_ENTITY_DEFINITON.getErrCode(), x, x.getLocalizedMessage());
            }
        } catch (InvalidOrderDataFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), x, x.getLocalizedMessage());
        } catch (OrderTransactionNotAllowedFault x) {
            // Both phrases are matched against the lowercased message, so an amendment rejection
            // is recognised whatever the case of the fault text.
            String msg = x.getMessage().toLowerCase();
            if (msg.contains("attempt to perform a transaction that is not defined for the specified state and policy")
                    && msg.contains("submit_amendment")) {
                // an amendment of an existing order was rejected; report it as a duplicate entity
                throw new EntityPersistenceException(EntityManagerErrorCode.DB_UNIQUE_CONSTRAINT_VIOLATED.getErrCode(), x);
            } else {
                throw new EntityPersistenceException(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode(), x, x.getLocalizedMessage());
            }
        } catch (Exception x) {
            LOG.error(x);
            throw new EntityPersistenceException(EntityManagerErrorCode.DB_CREATION_ERROR.getErrCode(), x, x.getLocalizedMessage());
        }

        return createOrderResponse;
    }

    @Override
    protected UpdateOrderResponseType updateOrder(UpdateOrderRequestType updateRequest, String userId, long domainId)
            throws EntityPersistenceException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(updateRequest.toString());
        }

        UpdateOrderResponseType response = null;

        try {
            response = UpdateOrderOperationImpl.updateOrder(getUserInfo(userId), updateRequest, true, false, domainId);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Received response for user[" + userId + "] response[\n" + response.toString() + "\n]");
            }

        } catch (InvalidOrderDataFault x) {
            // The field name is cut out of the fault text: for "Cannot find order view node with
            // mnemonic customerName", indexOf finds the first "mnemonic", and adding 9 skips its 8
            // letters plus the following space, giving "Entity field customerName is not
            // modifiable."
            if (x.getMessage().contains("Cannot find order view node with mnemonic")) {
                int index = x.getMessage().indexOf("mnemonic");
                throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), x, "Entity field "
                        + x.getMessage().substring(index + 9) + " is not modifiable.");
            } else {
                throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), x, x.getLocalizedMessage());
            }
        } catch (OrderTransactionNotAllowedFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode(), x, x.getLocalizedMessage());
        } catch (InvalidViewFault x) {
            // The message names the request's view and response view instead of using the fault's
            // own text.
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_VIEW_ERROR.getErrCode(), x, "view is " + updateRequest.getView()
                    + ", response view is " + updateRequest.getResponseView());
        } catch (OrderNotFoundFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.ENTITY_NOT_FOUND.getErrCode(), x, x.getLocalizedMessage());
        } catch (Exception x) {
            LOG.error(x);
            throw new EntityPersistenceException(EntityManagerErrorCode.GENERIC_ERROR.getErrCode(), x, x.getLocalizedMessage());
        }

        return response;
    }

    /**
     * Resolves the user's default view mnemonic for the specification's type and source. A view id
     * of -1 means the user has none. Otherwise the id must belong to one of the user's views for
     * that pair; if no view matches, the lookup fails with INVALID_VIEW_ERROR.
     */
    protected String getDefaultView(OrderSpecificationType orderSpec, String userId) throws EntityPersistenceException {
        OrderTypeNSource typeNSource = null;
        long defaultViewId = -1;
        typeNSource = getOrderTypeNSource(orderSpec, userId);
        defaultViewId = getUserInfo(userId).getUserViewID(typeNSource.getOrderType().getID(), typeNSource.getOrderSource().getID());
        if (defaultViewId == -1) {
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_VIEW_ERROR.getErrCode(), "Unable to find default view for user "
                    + userId);
        }
        // Only the mnemonic of the first view whose id equals the default id is returned.
        Set<ViewTemplate> views = getUserInfo(userId).getUserViews(typeNSource);
        for (ViewTemplate v : views) {
            if (v.getID() == defaultViewId) {
                return v.getMnemonic();
            }
        }

        throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_VIEW_ERROR.getErrCode(), "Invalid view id " + defaultViewId);
    }

    @Override
    protected GetOrderResponseType getOrder(GetOrderRequestType orderRequest, String userId, long domainId) throws EntityPersistenceException {
        GetOrderResponseType response = null;

        try {
            response = GetOrderOperationImpl.getOrder(getUserInfo(userId), orderRequest, true, domainId);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Received response for user[" + userId + "] response[\n" + response.toString() + "\n]");
            }
        } catch (OrderNotFoundFault x) {
            // The error text carries the requested order id, so callers can tell which entity was
            // missing.
            throw new EntityPersistenceException(EntityManagerErrorCode.ENTITY_NOT_FOUND.getErrCode(), x, "entity id = " + orderRequest.getOrderId());
        } catch (InvalidViewFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_VIEW_ERROR.getErrCode(), x, "view name = " + orderRequest.getView());
        } catch (Exception x) {
            LOG.error(x);
            throw new EntityPersistenceException(EntityManagerErrorCode.DB_RETRIEVING_ERROR.getErrCode(), x, x.getLocalizedMessage());
        }
        return response;
    }

    @Override
    protected FindOrderResponseType findOrder(FindOrderRequestType orderRequest, String userId, long domainId) throws EntityPersistenceException {

        FindOrderResponseType response = null;

        try {
            // Unlike the create, update and get calls, find goes through a new operation instance
            // made on every call.
            FindOrderOperationImpl findOrder = new FindOrderOperationImpl();
            response = findOrder.findOrder(getUserInfo(userId), orderRequest, true, domainId);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Received find order response for user[" + userId + "] response[\n" + response.toString() + "\n]");
            }

        } catch (NotAuthorizedFault x) {
            throw new EntityPersistenceException(EntityManagerErrorCode.OPERATION_NOT_ALLOWED.getErrCode(), x, "Not authorized on find operation.");
        } catch (InvalidFindOrderFault x) {
            // A malformed find and any other failure both map to DB_RETRIEVING_ERROR; only the
            // catch-all branch logs.
            throw new EntityPersistenceException(EntityManagerErrorCode.DB_RETRIEVING_ERROR.getErrCode(), x, x.getLocalizedMessage());
        } catch (Exception x) {
            LOG.error(x);
            throw new EntityPersistenceException(EntityManagerErrorCode.DB_RETRIEVING_ERROR.getErrCode(), x, x.getLocalizedMessage());
        }

        return response;
    }

    /**
     * Returns -1 without querying orders when no type/source pair is found, when the pair is not
     * amendable, or when no key value can be read from the root node. Otherwise it returns the id
     * given by the match lookup.
     */
    @Override
    protected long findOrderByKey(Element rootNode, OrderSpecificationType orderSpec, String userId) throws EntityPersistenceException {
        OrderTypeNSource orderTypeNSource = getOrderTypeNSource(orderSpec, userId);

        if (orderTypeNSource != null) {
            if (orderTypeNSource.isAmendable()) {
                String orderKey = null;

                try {
                    // The key value is read from the submitted root node according to the key
                    // definition of the type and source pair; failing to extract it counts as
                    // invalid data.
                    orderKey = OrderKeyHelper.getOrderKeyValue(orderTypeNSource, rootNode);
                } catch (OMSException e) {
                    LOG.error(e);

                    throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), e, e.getLocalizedMessage());
                }

                if (orderKey != null) {
                    long orderId = -1L;
                    try {
                        // Matching uses the specification's type, source, cartridge name and the
                        // extracted key; the cartridge version is not passed.
                        orderId = CreateOrderBySpecificationOperationImpl.getMatchOrderId(orderSpec.getType(), orderSpec.getSource(), orderSpec
                                .getCartridge().getName(), orderKey);
                        return orderId;
                    } catch (Exception e) {
                        LOG.error(e);

                        throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), e, e.getLocalizedMessage());
                    }

                }
            }
        }

        return -1L;
    }

    /**
     * Read from the global metadata manager on every call; this class keeps no copy between calls.
     */
    private UserInfo getUserInfo(String userId) {
        return MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userId);
    }

    private OrderTypeNSource getOrderTypeNSource(OrderSpecificationType orderSpec, String userId) throws EntityPersistenceException {
        CartridgeDef cartridge = null;
        UserInfo userInfo = getUserInfo(userId);
        // The cartridge is resolved by both name and version against the user's own metadata.
        cartridge = CreateOrderBySpecificationOperationImpl.getCartridge(orderSpec.getCartridge().getName(), orderSpec.getCartridge().getVersion(),
                userInfo.getMetaData());

        // A missing cartridge stops the lookup before source and type are resolved, with a message
        // formatted in the JVM default locale from the cartridge name and version.
        if (cartridge == null) {
            throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_ENTITY_DEFINITON.getErrCode(), "", I18NResources.formatErrorMessage(
                    "invalid_cartridge", orderSpec.getCartridge().getName(), orderSpec.getCartridge().getVersion(), Locale.getDefault()));
        }

        // Source and type names are looked up within the resolved cartridge's id, so the same
        // names in another cartridge are not matched.
        OrderSource orderSource = userInfo.getMetaData().getOrderSource(orderSpec.getSource(), cartridge.getID());
        OrderType orderType = userInfo.getMetaData().getOrderType(orderSpec.getType(), cartridge.getID());
        // The pair itself is resolved from the global metadata rather than from the user's
        // metadata used above.
        return MetaDataManager.getMetaData().getOrderTypeNSource(orderType, orderSource);
    }

}

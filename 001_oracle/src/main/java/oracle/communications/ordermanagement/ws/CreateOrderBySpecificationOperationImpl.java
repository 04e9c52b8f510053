package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationResponseType;
import com.metasolv.provisioning.ws.xmlbean.OrderSpecificationType;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderResponseType;
import com.brivanex.oms.handler.OrderDataInvalidException;
import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.CreationTask;
import com.brivanex.oms.request.CreateOrderRequest;
import com.brivanex.oms.response.CreateOrderResponse;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.util.I18NResources;

import java.util.List;
import java.util.Locale;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Process a CreateOrderBySpecification web services request. The order is created from its
 * specification (cartridge, type and source) and reference through CreateOrderHandlerEJB; its data,
 * its remark and the start of the order when requested then go through UpdateOrderOperationImpl
 * in the order's creation view, which also reports an amendment the start may cause.
 */
public final class CreateOrderBySpecificationOperationImpl {

	private static final Log log = LogFactory.getLog(CreateOrderBySpecificationOperationImpl.class);

	private CreateOrderBySpecificationOperationImpl() {
	}

	public static CreateOrderBySpecificationResponseType createOrderBySpecification(UserInfo userInfo,
			CreateOrderBySpecificationRequestType createOrderRequest, boolean requireLocalProcess, boolean requireNewTransaction)
			throws InvalidOrderSpecificationFault, InvalidOrderDataFault, OrderTransactionNotAllowedFault {
		// Domain id 0 is passed for callers that name no domain.
		return createOrderBySpecification(userInfo, createOrderRequest, requireLocalProcess, requireNewTransaction, 0L);
	}

	/**
	 * The order is started unless the request sets startOrder to false. Every error without a
	 * fault of its own is logged and rethrown wrapped in a RuntimeException.
	 */
	public static CreateOrderBySpecificationResponseType createOrderBySpecification(UserInfo userInfo,
			CreateOrderBySpecificationRequestType createOrderRequest, boolean requireLocalProcess, boolean requireNewTransaction,
			long domainId) throws InvalidOrderSpecificationFault, InvalidOrderDataFault, OrderTransactionNotAllowedFault {
		// Read outside the try, so an exception here is not wrapped by the catches below.
		OrderSpecificationType specification = createOrderRequest.getSpecification();
		try {
			if (log.isDebugEnabled()) {
				log.debug("createOrderBySpecification invoked cartridge[" + specification.getCartridge().getName() + "/"
						+ specification.getCartridge().getVersion() + "] type[" + specification.getType() + "] source["
						+ specification.getSource() + "]");
			}

			MetaData metaData = MetaDataManager.getMetaData();
			// An empty or missing version selects the cartridge's default version.
			CartridgeDef cartridge = getCartridge(specification.getCartridge().getName(), specification.getCartridge().getVersion(), metaData);
			if (cartridge == null) {
				throw new InvalidOrderSpecificationFault(I18NResources.formatErrorMessage("invalid_cartridge",
						specification.getCartridge().getName(),
						specification.getCartridge().getVersion(),
						Locale.getDefault()));
			}

			CreateOrderRequest request = new CreateOrderRequest(Request.XML_CLIENT, userInfo.getName());
			request.setCartridgeID(cartridge.getID());
			request.setOrderType(specification.getType());
			request.setOrderSource(specification.getSource());
			if (createOrderRequest.isSetReference()) {
				request.setReference(createOrderRequest.getReference());
			}
			// The order is never started on creation. A start goes through the update below,
			// together with the data and the remark.
			request.setStartOrder(false);
			request.setRequestedDomainId(domainId);
			if (requireLocalProcess) {
				// These flags are only set when true, and both are passed on to the update as
				// well.
				request.setParameter("DO_NOT_REFORWARD_REQUEST", true);
			}
			if (requireNewTransaction) {
				request.setParameter("NEW_TRANSACTION_REQUIRED", true);
			}

			CreateOrderResponse response = (CreateOrderResponse) RequestProcessorSupport.processRequest(request, userInfo);
			long orderId = response.getOrderID().longValue();

			CreateOrderBySpecificationResponseType createOrderResponse = CreateOrderBySpecificationResponseType.Factory.newInstance();
			createOrderResponse.addNewOrderSummary().setId(String.valueOf(orderId));

			// An absent startOrder means start.
			boolean startOrder = !createOrderRequest.isSetStartOrder() || createOrderRequest.getStartOrder();
			// Data counts only when it has an element child; text, comments or whitespace alone
			// count as no data.
			boolean hasData = getFirstChildElement(createOrderRequest.getData().getDomNode()) != null;
			// With nothing to apply, no creation view is looked up, and the response carries only
			// the order id.
			if (startOrder || hasData || createOrderRequest.isSetRemark()) {
				UpdateOrderRequestType updateOrderRequest = UpdateOrderRequestType.Factory.newInstance();
				updateOrderRequest.setOrderId(String.valueOf(orderId));
				// Zero or several creation views end as an InvalidOrderSpecificationFault.
				updateOrderRequest.setView(getCreationView(metaData, specification, cartridge));
				updateOrderRequest.setStartOrder(startOrder);
				if (hasData) {
					updateOrderRequest.setUpdatedOrder(createOrderRequest.getData());
				}
				if (createOrderRequest.isSetRemark()) {
					updateOrderRequest.setRemark(createOrderRequest.getRemark());
				}
				UpdateOrderResponseType updateOrderResponse = UpdateOrderOperationImpl.updateOrder(userInfo, updateOrderRequest,
						requireLocalProcess, requireNewTransaction, domainId);
				// The amendment summary is copied only when the start produced one.
				if (updateOrderResponse.isSetAmendmentSummary()) {
					createOrderResponse.setAmendmentSummary(updateOrderResponse.getAmendmentSummary());
				}
			}
			return createOrderResponse;
		} catch (InvalidOrderSpecificationFault x) {
			throw x;
		} catch (InvalidOrderDataFault x) {
			throw x;
		} catch (OrderTransactionNotAllowedFault x) {
			throw x;
		} catch (InvalidViewFault x) {
			// A view fault from the update is reported as a specification fault with the same
			// description.
			throw new InvalidOrderSpecificationFault(x.getDescription());
		} catch (OMSSecurityException | ParameterException | OrderViewNotFoundException x) {
			// A user without a creation task for the type and source, an unknown type or source, or
			// no usable creation view: the specification cannot be used by this user.
			throw new InvalidOrderSpecificationFault(x.getLocalizedMessage());
		} catch (OrderDataInvalidException x) {
			throw new InvalidOrderDataFault(x.getLocalizedMessage(), x);
		} catch (OrderTransactionNotAllowedException x) {
			// Turned into its fault by ProvisioningWSHelper.
			throw ProvisioningWSHelper.createOrderTransactionNotAllowedFault(x);
		} catch (Exception x) {
			// Anything without a fault of its own is logged here before it is wrapped.
			log.error("Error processing createOrderBySpecification", x);
			throw new RuntimeException(x);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("createOrderBySpecification end");
			}
		}
	}

	/**
	 * The cartridge of the given name and version; without a version, the cartridge of that name
	 * marked as the default version. Null when there is none.
	 */
	public static CartridgeDef getCartridge(String name, String version, MetaData metaData) {
		if (StringUtils.isEmpty(version)) {
			return metaData.getCartridgeWithDefaultVersion(name);
		}
		return metaData.getCartridge(name, version);
	}

	/**
	 * The view of the creation task of the order type and source, the one CreateOrderHandlerEJB
	 * creates an order in when no view is named: the creation task's only view.
	 */
	private static String getCreationView(MetaData metaData, OrderSpecificationType specification, CartridgeDef cartridge)
			throws OrderViewNotFoundException {
		OrderTypeNSource typeNSource = metaData.getOrderTypeNSource(specification.getType(), specification.getSource(), cartridge.getID());
		List<ViewTemplate> creationViews = ((CreationTask) typeNSource.getCreationTask()).getViews(typeNSource);
		// Exactly one view is required; for example, two views are treated as no view.
		if (creationViews.size() != 1) {
			throw new OrderViewNotFoundException("View is not found.");
		}
		return creationViews.get(0).getMnemonic();
	}

	/**
	 * Skips text, comment and whitespace nodes.
	 */
	private static Node getFirstChildElement(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return child;
			}
		}
		return null;
	}
}

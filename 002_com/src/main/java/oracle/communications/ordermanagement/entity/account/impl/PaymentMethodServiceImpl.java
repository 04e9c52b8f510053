/*
 * Adapts the shared entity service to payment methods. On create, preAction sets the ACTIVE state
 * and the initial version from the inherited versionProvider. determineOperation maps updates to
 * PaymentMethodUpdate and rejects every other operation except CREATE. A payment method is looked
 * up by the paymentMethod value under its PaymentMethodExtensions element.
 */
package oracle.communications.ordermanagement.entity.account.impl;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.EntityOperation;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.account.AccountUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.impl.EntityServiceImpl;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;

import org.w3c.dom.Node;

public class PaymentMethodServiceImpl extends EntityServiceImpl {
	private static final String DEFAULT_ENTITY_STATE = "ACTIVE";
	private static final String DEFAULT_UPDATE_OPERATION = "PaymentMethodUpdate";
	private static final String PAYMENT_METHOD_MNEMONIC_PATH = "./osm:PaymentMethodExtensions/osm:paymentMethod";

	public PaymentMethodServiceImpl(String entityType, EntityManager manager, CommercialEntityModelFactory modelFactory) {
		super(entityType, manager, modelFactory);
	}

	@Override
	public String getLookupKey(Node node) throws EntityManagerException {
		// The value is returned as AccountUtil.resolveField gives it; it is not trimmed,
		// case-folded or hashed here.
		return AccountUtil.resolveField(node, PAYMENT_METHOD_MNEMONIC_PATH);
	}
	
	@Override
	public void preAction(Node inboundReq, Node entityInDB, String operationName) throws EntityManagerException {
		/* For create operation:
		 * 1. Set state to be ACTIVE
		 * 2. Set the initial version
		 */
		if (operationName.equalsIgnoreCase("create")) {
			EntityUtil.setState(inboundReq, DEFAULT_ENTITY_STATE);
			EntityUtil.setVersion(inboundReq, String.valueOf(versionProvider.getInitialVersion()));
		}
	}

	@Override
	public String determineOperation(Node request, EntityOperation operation) throws EntityManagerException {
		switch (operation) {
		case CREATE:
			return super.determineOperation(request, operation);
		case UPDATE:
			return DEFAULT_UPDATE_OPERATION;
		default:
			// Only CREATE and UPDATE are handled; any other operation is rejected with
			// INVALID_DATA_ERROR.
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to determine payment method operation.");
		}
	}
}

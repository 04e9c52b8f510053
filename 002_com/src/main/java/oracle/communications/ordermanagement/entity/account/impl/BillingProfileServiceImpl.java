/*
 * Adapts the shared entity service to billing profiles. On create, preAction sets the ACTIVE state
 * and the initial version. determineOperation maps updates to BillingProfileUpdate and rejects
 * every other operation except CREATE. A profile is looked up by the text of its Name element. The
 * class also reports which relation names to ignore and which relations to expand recursively.
 */
package oracle.communications.ordermanagement.entity.account.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.EntityOperation;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.account.AccountUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.impl.EntityServiceImpl;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;

import org.w3c.dom.Node;

public class BillingProfileServiceImpl extends EntityServiceImpl {
	private static final String DEFAULT_ENTITY_STATE = "ACTIVE";	
	private static final String DEFAULT_UPDATE_OPERATION = "BillingProfileUpdate";
	private static final String BILLING_PROFILE_NAME = "./osm:Name";
	/**
	 * getRelationsToIgnore returns this single relation name.
	 */
	private static final List<String> RELATIONSHIP_LIST = Arrays.asList("primaryBillingProfile");
	/**
	 * The map is keyed by related entity type, and each value lists the relations to expand for
	 * that type. Here a related Contact has its address expanded.
	 */
	private static final Map<String, List<String>> RELATIONS_TO_EXPAND_IN_RECURSION;
	
	static {
		Map<String, List<String>> aMap = new HashMap<String, List<String>>();
		aMap.put("Contact", Arrays.asList("address"));
		RELATIONS_TO_EXPAND_IN_RECURSION = aMap;
	}
	
	public BillingProfileServiceImpl(String entityType, EntityManager manager, CommercialEntityModelFactory modelFactory) {
		super(entityType, manager, modelFactory);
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
			// Any operation other than CREATE or UPDATE is rejected with INVALID_DATA_ERROR.
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to determine billing profile operation.");
		}
	}
	@Override
	public String getLookupKey(Node node)
			throws EntityManagerException {
		// The Name value is used exactly as resolved; this class does not derive it from other
		// fields or normalise it.
		return AccountUtil.resolveField(node, BILLING_PROFILE_NAME);
	}

	@Override
	public List<String> getRelationsToIgnore() {
		return RELATIONSHIP_LIST;
	}
	
	@Override
	public Map<String, List<String>> getRelationsToExpandRecursively() {
		return RELATIONS_TO_EXPAND_IN_RECURSION;
	}
}

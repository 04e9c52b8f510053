/*
 * Adapts the shared entity service to address entities. On create, preAction sets the ACTIVE state
 * and the initial version from the inherited versionProvider. determineOperation maps updates to
 * AddressUpdate and rejects every operation other than CREATE and UPDATE. A key built from the six
 * generic address fields serves two purposes: getLookupKey returns the key as it stands, and
 * validate writes the key's decimal hash code into the request's Name element.
 */
package oracle.communications.ordermanagement.entity.account.impl;

import java.util.Arrays;
import java.util.List;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.EntityOperation;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.account.AccountUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.impl.EntityServiceImpl;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AddressServiceImpl extends EntityServiceImpl {
	private static final String DEFAULT_ENTITY_STATE = "ACTIVE";
	private static final String DEFAULT_UPDATE_OPERATION = "AddressUpdate";
	/**
	 * These paths are read through AccountUtil.resolveField, and generateUniqueKey joins their
	 * values in this order: lineOne, lineTwo, city, state, country, postalCode.
	 */
	private static final String LINE_ONE_MNEMONIC_PATH = "./osm:AddressGeneric/osm:lineOne";
	private static final String LINE_TWO_MNEMONIC_PATH = "./osm:AddressGeneric/osm:lineTwo";
	private static final String CITY_MNEMONIC_PATH = "./osm:AddressGeneric/osm:city";
	private static final String STATE_MNEMONIC_PATH = "./osm:AddressGeneric/osm:state";
	private static final String COUNTRY_MNEMONIC_PATH = "./osm:AddressGeneric/osm:country";
	private static final String POSTAL_CODE_MNEMONIC_PATH = "./osm:AddressGeneric/osm:postalCode";
	private static final List<String> RELATIONSHIP_LIST = Arrays.asList(
		"primaryAddress", "serviceAddress", "billingAddress", "shippingAddress");
	
	public AddressServiceImpl(String entityType, EntityManager manager, CommercialEntityModelFactory modelFactory) {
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
			// The version comes from the inherited versionProvider, so every newly created address
			// starts at the same initial version.
			EntityUtil.setVersion(inboundReq, String.valueOf(versionProvider.getInitialVersion()));
		}
	}

	@Override
	public String getLookupKey(Node node) throws EntityManagerException {
		// The lookup key is the full concatenated key, not its hash, so two requests that differ
		// only in case or in surrounding spaces resolve to the same key.
		return generateUniqueKey(node);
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
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to determine address operation.");
		}
	}
	
	@Override
	public void validate(Node request, String operationName) throws EntityManagerException {
		/* For create and update operations:
		 * Address Name is set to the hash code of a unique key
		 * built by concatenating the address fields.
		 */
		if (operationName.equalsIgnoreCase(EntityOperation.CREATE.toString()) || operationName.equalsIgnoreCase(DEFAULT_UPDATE_OPERATION)) {
			// addressName stays null if reading the name throws. The catch does nothing, whatever
			// the error code, so processing carries on and the name is written below.
			String addressName = null;
			try {
				addressName = EntityUtil.getName(request);
			} catch (EntityManagerException e) {
				if (EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode().equals(e.getErrorCode())) {
					// ignore
				}
			}
			String uniqueName = generateUniqueKey(request);
			// The name is written only when it is missing or differs from the key's hash code. A
			// request whose Name already holds the hash is left unchanged.
			if (addressName == null || !addressName.equals(String.valueOf(uniqueName.hashCode()))) {
				// NOTE: Add/change address name
				setAddressName(request, String.valueOf(uniqueName.hashCode()));
			}
		}
	}
	
	@Override
	public List<String> getRelationsToIgnore() {
		return RELATIONSHIP_LIST;
	}

	private void setAddressName(Node request, String addressName) throws EntityManagerException {
		final Document doc = request.getOwnerDocument();
		// The lookup uses the osm prefix. A new element is created in the ordermanagement
		// namespace with no prefix set and is appended as the request's last child.
		Node addressNameNode = DomUtil.getSingleNode(request, "./osm:Name");
		if (addressNameNode == null) {
			// A new Name element is added to the request node.
			Element nameElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "Name");
			request.appendChild(nameElement);
			addressNameNode = nameElement;
		}
		addressNameNode.setTextContent(addressName);					
	}

	/**
	 * Each field is resolved, then null becomes an empty string, and the value is trimmed and
	 * upper-cased. The values are joined with no separator. For example, lineOne " 1 Main St",
	 * city "Springfield" and postalCode "62701", with the other fields absent, give "1 MAIN
	 * STSPRINGFIELD62701".
	 */
	private String generateUniqueKey(Node node) throws EntityManagerException {
		StringBuilder sb = new StringBuilder();
		String temp=AccountUtil.resolveField(node, LINE_ONE_MNEMONIC_PATH);
		String lineOne = (temp == null) ? "" : temp.toUpperCase();
		sb.append(lineOne.trim().toUpperCase());
		temp=(AccountUtil.resolveField(node, LINE_TWO_MNEMONIC_PATH));
		String lineTwo = (temp == null) ? "" : temp.toUpperCase();
		sb.append(lineTwo.trim().toUpperCase());
		temp=AccountUtil.resolveField(node, CITY_MNEMONIC_PATH);
		String city = (temp == null) ? "" : temp.toUpperCase();
		sb.append(city.trim().toUpperCase());
		temp=(AccountUtil.resolveField(node, STATE_MNEMONIC_PATH));
		String state = (temp == null) ? "" : temp.toUpperCase();
		sb.append(state.trim().toUpperCase());
		temp=(AccountUtil.resolveField(node, COUNTRY_MNEMONIC_PATH));
		String country = (temp == null) ? "" : temp.toUpperCase();
		sb.append(country.trim().toUpperCase());
		temp=(AccountUtil.resolveField(node, POSTAL_CODE_MNEMONIC_PATH));
		String postalCode = (temp == null) ? "" : temp.toUpperCase();
		sb.append(postalCode.trim().toUpperCase());
		return sb.toString();
	}
}

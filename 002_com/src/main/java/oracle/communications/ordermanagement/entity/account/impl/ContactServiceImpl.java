/*
 * Adapts the shared entity service to contacts. On create, preAction sets the ACTIVE state and the
 * initial version. determineOperation maps updates to ContactUpdate and rejects every other
 * operation except CREATE. A key built from firstName, lastName and email serves two purposes:
 * getLookupKey returns the key itself, and validate stores the key's decimal hash code in the
 * contact's Name element, adding the element when it is absent.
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

public class ContactServiceImpl extends EntityServiceImpl {
	private static final String DEFAULT_ENTITY_STATE = "ACTIVE";
	private static final String DEFAULT_UPDATE_OPERATION = "ContactUpdate";
	/**
	 * These three paths feed generateUniqueKey in this order: first name, last name, email.
	 */
	private static final String FIRST_NAME = "./osm:firstName";
	private static final String LAST_NAME = "./osm:lastName";
	private static final String EMAIL = "./osm:email";
	private static final List<String> RELATIONSHIP_LIST = Arrays.asList("primaryContact");
	
	public ContactServiceImpl(String entityType, EntityManager manager, CommercialEntityModelFactory modelFactory) {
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
	public String getLookupKey(Node node) throws EntityManagerException {
		// The lookup key is the concatenated key itself, not its hash code.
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
			// Any operation other than CREATE or UPDATE is rejected with INVALID_DATA_ERROR.
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to determine contact operation.");
		}
	}
	
	@Override
	public void validate(Node request, String operationName) throws EntityManagerException {
		/* For create and update operations:
		 * Contact Name is set to the hash code of a unique key
		 * built by concatenating multiple fields (firstName, lastName, email) of the contact.
		 */
		
		if(operationName.equalsIgnoreCase(EntityOperation.CREATE.toString()) || operationName.equalsIgnoreCase(DEFAULT_UPDATE_OPERATION)){
			// If reading the name throws an EntityManagerException, it is caught whatever its
			// code, and contactName stays null. That null forces the name to be written below.
			String contactName = null;
			try {
				contactName = EntityUtil.getName(request);
			} catch(EntityManagerException e) {
				if(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode().equals(e.getErrorCode())){
					// ignore
				}
			}
			String uniqueName = generateUniqueKey(request);
			// The name is rewritten only when it is missing or differs from the key's hash code,
			// so repeating validate on the same request changes nothing.
			if(contactName == null || !contactName.equals(String.valueOf(uniqueName.hashCode()))){
				// NOTE: Add/change contact name
				setContactName(request,String.valueOf(uniqueName.hashCode()));
			}
		}
	}
	
	private void setContactName(Node request, String contactName) throws EntityManagerException {
		final Document doc = request.getOwnerDocument();
		// The lookup uses the osm prefix. A new element is created in the ordermanagement
		// namespace with no prefix and is appended after the existing children.
		Node contactNameNode = DomUtil.getSingleNode(request, "./osm:Name");
		if (contactNameNode == null) {
			// A new Name element is added under the request node.
			final Element nameElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "Name");
			request.appendChild(nameElement);
			contactNameNode = nameElement;
		}
		contactNameNode.setTextContent(contactName);					
	}


	/**
	 * Each field is resolved, then null becomes an empty string, and the value is trimmed and
	 * upper-cased. The values are joined with no separator. For example, firstName " Ann ",
	 * lastName "Lee" and no email give "ANNLEE".
	 */
	private String generateUniqueKey(Node node) throws EntityManagerException {
		StringBuilder sb = new StringBuilder();
		String temp = AccountUtil.resolveField(node, FIRST_NAME);
		String firstName = (temp == null) ? "" : temp.toUpperCase();
		sb.append(firstName.trim().toUpperCase());
		temp = AccountUtil.resolveField(node, LAST_NAME);
		String lastName = (temp == null) ? "" : temp.toUpperCase();
		sb.append(lastName.trim().toUpperCase());
		temp =  AccountUtil.resolveField(node, EMAIL);
		String email = (temp == null) ? "" : temp.toUpperCase();
		sb.append(email.trim().toUpperCase());
		return sb.toString();
	}

	@Override
	public List<String> getRelationsToIgnore() {
		// Only the primaryContact relation name is returned.
		return RELATIONSHIP_LIST;
	}

}

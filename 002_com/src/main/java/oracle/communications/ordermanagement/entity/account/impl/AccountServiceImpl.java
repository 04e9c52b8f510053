package oracle.communications.ordermanagement.entity.account.impl;

import com.metasolv.provisioning.ws.xmlbean.FindEntityItemResponseType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.EntityOperation;
import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.account.AccountUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.impl.EntityServiceImpl;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Entity service for accounts: on create it fills state, version and a generated account number,
 * and it grafts expanded related entities into account responses.
 */
public class AccountServiceImpl extends EntityServiceImpl {
	private static final String DEFAULT_ENTITY_STATE = "ACTIVE";
	private static final String DEFAULT_UPDATE_OPERATION = "AccountUpdate";
	private static final String NUMBER_MNEMONIC_PATH = "./osm:accountNumber";
	/**
	 * Relation names returned by getRelationsToIgnore; the list is fixed-size, so callers cannot
	 * add to it.
	 */
	private static final List<String> RELATIONSHIP_LIST = Arrays.asList(
		"primaryAddress", "primaryContact", "primaryBillingProfile", "serviceAddress", "billingAddress", "shippingAddress");
	/**
	 * Relation name to entity type; postResponseAction appends a new element for these on an
	 * account response instead of emptying the existing one.
	 */
	private static final Map<String, String> M2M_RELATIONS_MAP;
	/**
	 * Keyed by related entity type; each list names the relations of that type to expand on the
	 * next level.
	 */
	private static final Map<String, List<String>> RELATIONS_TO_EXPAND_IN_RECURSION;

	static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("address", "Address");
        aMap.put("billingProfile", "BillingProfile");
        aMap.put("contact", "Contact");
        M2M_RELATIONS_MAP = aMap;
    }
	
	static{
		Map<String,List<String>> aMap = new HashMap<String, List<String>>();
		aMap.put("BillingProfile", Arrays.asList("address","contact", "primaryPaymentMethod"));
		aMap.put("Contact", Arrays.asList("address"));
		RELATIONS_TO_EXPAND_IN_RECURSION = aMap;
	}
	
	public AccountServiceImpl(String entityType, EntityManager manager, CommercialEntityModelFactory modelFactory) {
		super(entityType, manager, modelFactory);
	}

	@Override
	public void preAction(Node inboundReq, Node entityInDB, String operationName) throws EntityManagerException {
		/* For create operation: 
		 * 1. Set state to be ACTIVE
		 * 2. Set the initial version
		 * 3. Create unique account number if no lookup key is present
		 */
		if (operationName.equalsIgnoreCase("create")) {
			EntityUtil.setState(inboundReq, DEFAULT_ENTITY_STATE);
			EntityUtil.setVersion(inboundReq, String.valueOf(versionProvider.getInitialVersion()));
			// A number is generated only when the request gives no account number, or an empty one,
			// so a caller-supplied value is kept.
			String lookupKey = getLookupKey(inboundReq);
			if (lookupKey == null || lookupKey.isEmpty()) {
				createUniqueAccountNumber(inboundReq);
			}
		}
	}

	@Override
	public String getLookupKey(Node node) throws EntityManagerException {
		return AccountUtil.resolveField(node, NUMBER_MNEMONIC_PATH);
	}
	
	@Override
	public String determineOperation(Node request, EntityOperation operation) throws EntityManagerException {
		// Only CREATE and UPDATE are supported; any other operation raises INVALID_DATA_ERROR.
		switch (operation) {
		case CREATE:
			return super.determineOperation(request, operation);
		case UPDATE:
			return DEFAULT_UPDATE_OPERATION;
		default:
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to determine account operation.");
		}
	}
	
	/**
	 * Replace the relation element in the response with the expanded one.<br>
	 * The existing relation element is emptied (or a new one is created and appended) and then
	 * filled with the element children of the expanded related entity.
	 * 
	 * @param responseDOM - The response element holding the relation.
	 * @param relEntityResponseDOM - The expanded related entity.
	 * @param relationshipName - The expanded related entity name
	 * @param nsTargetEntity - UNUSED.
	 */
	@Override
	public void postResponseAction(Node responseDOM, Node relEntityResponseDOM, String relationshipName, String nsTargetEntity) throws EntityManagerException {
		Document doc = responseDOM.getOwnerDocument();
		Node nodeToReplace = null;
		
		// A response counts as an account only when it has an accountNumber child, which is also
		// what supplies the namespace and prefix for a new element; any other response supplies its own.
		Node accountNumberNode =  EntityUtil.getRelationshipNodeFromName(responseDOM, "accountNumber", EntityType.ACCOUNT, EntityType.ACCOUNT);
		boolean responseIsAccount = accountNumberNode != null;
		Node namespaceNode = responseIsAccount ? accountNumberNode : responseDOM;
		
		try {		
			nodeToReplace = DomUtil.getSingleNode(responseDOM, "."+DomUtil.getNamespaceUnawareXpath(relationshipName));
		} catch(Exception e) {
				throw new EntityManagerException(EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(),e.getMessage());
		}
		
		// A new element is appended when none exists, or when the response is an account and the
		// relation is in the pseudo-bidirectional map, so each related entity gets its own
		// element.
		if(nodeToReplace == null || (responseIsAccount && getPseudoBidirectionalRelations().containsKey(relationshipName))){
			Element newNode = doc.createElementNS(namespaceNode.getNamespaceURI(),relationshipName);
			newNode.setPrefix(namespaceNode.getPrefix());
			newNode.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + namespaceNode.getPrefix(), namespaceNode.getNamespaceURI());
			nodeToReplace = newNode;
			responseDOM.appendChild(nodeToReplace);
		}else{
			// The NodeList is live, so removing item 0 until the length is 0 empties it; removing
			// by a rising index would skip every other node.
			final NodeList childNodes = nodeToReplace.getChildNodes();
			while (childNodes.getLength() > 0) {
				nodeToReplace.removeChild(childNodes.item(0)); // Remove the child-by-id + reverse-relation [req para for matching]
			}
		}
		
		final NodeList expandedAttributes = relEntityResponseDOM.getChildNodes();
		for (int i = 0; i < expandedAttributes.getLength(); i++) {
			final Node child = expandedAttributes.item(i);
			// Only element children are imported; text and whitespace nodes of the expanded entity
			// are dropped.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// A deep import is needed because the expanded entity belongs to another document
				// and cannot be appended here directly.
				final Node importedNode = doc.importNode(child, true);
				nodeToReplace.appendChild(importedNode);
			}
		}
	}
	
	/**
	 * 
	 * Pick the Entity Response from the given response, cross check its id with the relation elements validate that they match and 
	 * invoke account-specific <code>postResponseAction()</code> method for the perform the replacement of the node with
	 * <i>related entity</i> response.
	 * 
	 * @throws EntityManagerException when the XPATH expression is invalid.
	 */
	@Override
	public Map<Long, Node> associateExpandedEntityWithEntity(FindEntityItemResponseType[] items, List<Node> relEntityDetails, 
			String relEntityType, String relationshipName, String reverseRelationField) throws EntityManagerException {
		Map<Long, Node> entitiesExpanded = new HashMap<Long, Node>();
		// Indexes responses by id so that each related entity is matched by lookup rather than by
		// scanning all items.
		final Map<Long, Node> responseMap = new HashMap<Long, Node>(); // Gaurantees O(N)
		
		for (final FindEntityItemResponseType item : items) {
			// When two items share an id, the later one replaces the earlier.
			responseMap.put(item.getId(), DomUtil.getNewDocumentNode(item).getDocumentElement());
		}
		
		for (final Node relatedEntity : relEntityDetails) {
			// Selects the id under the reverse relation, e.g. "./customer/id" style, read from
			// each related entity.
			final XPath xPath = DomUtil.getXPath("."+DomUtil.getNamespaceUnawareXpath(reverseRelationField)+DomUtil.getNamespaceUnawareXpath("id"), true);
			Node relationNode = null;
			try {
			relationNode = (Node) xPath.selectSingleNode(relatedEntity);
			} catch(JaxenException je){
				throw new EntityManagerException(EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(),je.getMessage());
			}
			if (relationNode != null) {
				// The id text is trimmed before parsing; non-numeric text throws
				// NumberFormatException, which is not wrapped.
				final Long entityID =  Long.parseLong(relationNode.getTextContent().trim());
				// Related entities whose id matches no response are skipped and left out of the
				// result.
				if(responseMap.containsKey(entityID)){
					postResponseAction(responseMap.get(Long.parseLong(relationNode.getTextContent().trim())), relatedEntity, relationshipName, entityType);
					entitiesExpanded.put(entityID, responseMap.get(entityID));
				}
			}
		}
		
		return entitiesExpanded;
	}

	@Override
	public Map<String, String> getPseudoBidirectionalRelations() {
		return M2M_RELATIONS_MAP;
	}
	
	@Override
	public List<String> getRelationsToIgnore() {
		return RELATIONSHIP_LIST;
	}
	
	@Override
	public final Map<String, List<String>> getRelationsToExpandRecursively() {
		return RELATIONS_TO_EXPAND_IN_RECURSION;
	}
	
	private void createUniqueAccountNumber(Node inboundReq) throws EntityManagerException {
		// The path ignores namespaces, so it finds an accountNumber child whether qualified or not.
		Node acctNumNode = DomUtil.getSingleNode(inboundReq, "."+DomUtil.getNamespaceUnawareXpath("accountNumber"));
		if (acctNumNode == null) {
			Element accountNumberElement = inboundReq.getOwnerDocument().createElementNS(inboundReq.getNamespaceURI(), "accountNumber");
			accountNumberElement.setPrefix(inboundReq.getPrefix());
			inboundReq.appendChild(accountNumberElement);
			accountNumberElement.setTextContent("" + AccountUtil.generateRandomNumber());
		} else if (acctNumNode.getTextContent() == null || acctNumNode.getTextContent().isEmpty()) {
			acctNumNode.setTextContent("" + AccountUtil.generateRandomNumber());
		}
	}
}

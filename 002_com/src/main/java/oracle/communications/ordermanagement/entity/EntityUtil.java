/*
 * Reads and edits entity payloads held as DOM trees. Each helper takes a node and uses DomUtil to
 * find one child element by XPath. The readers return state, version, name, ids, a created date
 * and relationship ids. When a required element is absent or cannot be parsed, most of them raise
 * EntityManagerException with INVALID_DATA_ERROR. The setters append new elements in one fixed
 * namespace to the root element of the owner document, and the remove methods strip header
 * elements in place. Many readers take a namespaceAware flag that picks between an osm-prefixed
 * path and a local-name() path that matches the element in any namespace.
 */
package oracle.communications.ordermanagement.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import oracle.communications.ordermanagement.entity.asset.AssetState;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.apache.commons.lang3.StringUtils;
import org.jaxen.XPath;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EntityUtil {
	
	/**
	 * Appends an entityState element to the root element of the document that owns inboundReq, not
	 * to inboundReq itself, so each call adds one more entityState element there.
	 */
	public static void setState(Node inboundReq, String state) {
		
		Document doc = inboundReq.getOwnerDocument();
		Element stateNode = doc.createElementNS(
		                "http://xmlns.oracle.com/communications/ordermanagement", "entityState");
		doc.getDocumentElement().appendChild(stateNode);
		stateNode.setTextContent(state);
	}
	
	/**
	 * Appends an Id element holding the decimal text of id, so 42L gives "42". id must be
	 * non-null, because toString is called on it after the element is already attached.
	 */
	public static void setId(Node inboundReq, Long id) {
		
		Document doc = inboundReq.getOwnerDocument();
		Element idNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
		                                     "Id");
		doc.getDocumentElement().appendChild(idNode);
		idNode.setTextContent(id.toString());
	}
	
	/**
	 * Follows the same pattern as setState, with an entityVersion element. The version text is
	 * stored as given, so getOSMVersion can read it back only if it is plain decimal integer text.
	 */
	public static void setVersion(Node inboundReq, String version) {
		
		Document doc = inboundReq.getOwnerDocument();
		Element versionNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
		                                          "entityVersion");
		doc.getDocumentElement().appendChild(versionNode);
		versionNode.setTextContent(version);
	}
	
	/**
	 * Reads the State child and maps its text through AssetState.fromString. A missing element
	 * raises INVALID_DATA_ERROR, and fromString decides what happens with unrecognised text.
	 */
	public static AssetState.STATE getState(Node root, boolean namespaceAware) throws EntityManagerException {
		Node node = (namespaceAware
		                ? DomUtil.getSingleNode(root, "./osm:State")
		                : DomUtil.getSingleNode(root, "./*[local-name() = 'State']"));
		
		if (node != null) {
			String state = node.getTextContent();
			return AssetState.fromString(state);
		} else {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve entity state node");
		}
	}
	
	/**
	 * Reads back the entityState element that setState writes, using only the osm-prefixed path,
	 * and returns its raw text.
	 */
	public static String getOSMState(Node root) throws EntityManagerException {
		Node node = DomUtil.getSingleNode(root, "./osm:entityState");
		
		if (node != null) {
			return node.getTextContent();
		} else {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve entity state node");
		}
	}
	
	public static int getVersion(Node root, boolean namespaceAware) throws EntityManagerException {
		Node node = (namespaceAware
		                ? DomUtil.getSingleNode(root, "./osm:Version")
		                : DomUtil.getSingleNode(root, "./*[local-name() = 'Version']"));
		
		if (node != null) {
			// parseInt is outside any try, so "3" gives 3, while "3 " or "v3" escapes as
			// NumberFormatException rather than EntityManagerException.
			return Integer.parseInt(node.getTextContent());
		} else {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve entity version node");
		}
		
	}
	
	/**
	 * Reads back the entityVersion element written by setVersion, with the same parsing rule as
	 * getVersion.
	 */
	public static int getOSMVersion(Node root) throws EntityManagerException {
		Node node = DomUtil.getSingleNode(root, "./osm:entityVersion");

		if (node != null) {
			return Integer.parseInt(node.getTextContent());
		}
		else {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve entity version node");
		}
	
	}
	
	/**
	 * Get the Name value from the XML doc
	 * 
	 * @param root
	 *            the XML root node
	 * @return Name value
	 * @throws EntityManagerException
	 *             if errors
	 */
	public static String getName(Node root) throws EntityManagerException {
		try {
			Node nameNode = DomUtil.getSingleNode(root, "./osm:Name");
			if (nameNode == null) {
				// This exception is thrown only to be caught just below. An absent Name element
				// and any failure in the lookup therefore both end in the same
				// EntityManagerException.
				throw new Exception("name node does not exist");
			}
			return nameNode.getTextContent();
		} catch (Exception e) {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve entity name in payload");
		}
	}
	
	/**
	 * Get the ExternalId value from the XML doc
	 * 
	 * @param root
	 *            the XML root node
	 * @return ExternalId value
	 * @throws EntityManagerException
	 *             if errors
	 */
	public static String getExternalId(Node root, boolean namespaceAware) throws EntityManagerException {
		try {
			Node numberNode = (namespaceAware
			                ? DomUtil.getSingleNode(root, "./osm:ExternalId")
			                : DomUtil.getSingleNode(root, "./*[local-name() = 'ExternalId']"));
			
			// Unlike getName and getId, an absent ExternalId is not an error and yields null.
			if (numberNode == null) {
				return null;
			}
			return numberNode.getTextContent();
		} catch (Exception e) {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve entity external id in payload");
		}
	}
	
	/**
	 * Get the Id value from the XML doc
	 * 
	 * @param root
	 *            the XML root node
	 * @return Id value
	 * @throws EntityManagerException
	 *             if errors
	 */
	public static Long getId(Node root) throws EntityManagerException {
		try {
			Node idNode = DomUtil.getSingleNode(root, "./osm:Id");
			if (idNode == null) {
				throw new Exception("Id node does not exist");
			}
			// The parse runs inside the try, so "42" gives 42L, while "abc" or " 42" (not trimmed)
			// become INVALID_DATA_ERROR.
			return Long.parseLong(idNode.getTextContent());
		} catch (Exception e) {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve id in payload");
		}
	}
	
	/**
	 * Get the child ids from the root doc
	 * 
	 * @param root
	 *            the XML root node
	 * @return the child id list
	 * @throws EntityManagerException
	 *             if errors
	 */
	public static List<Long> getChildIds(Node root, boolean namespaceAware) throws EntityManagerException {
		try {
			List<Long> childIds = new ArrayList<Long>();
			// In namespace-aware mode the osm-prefixed path is queried.
			List<Node> childNodes = (namespaceAware
			                ? DomUtil.getNodeList(root, "./osm:childAsset/osm:id")
			                : DomUtil.getNodeList(root,
			                                      "./*[local-name() = 'childAsset']/*[local-name() = 'id']"));
			// With no matching nodes the result is an empty list. A single unparsable id aborts
			// the whole call, and no partial list is returned.
			if (childNodes != null) {
				for (Node node : childNodes) {
					long childId = Long.parseLong(node.getTextContent());
					childIds.add(childId);
				}
			}
			return childIds;
		} catch (Exception e) {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve child asset ids in payload");
		}
	}
	
	/**
	 * Remove element Id, Type, State and Version from the root doc
	 * 
	 * @param root
	 *            the XML root node
	 * @throws EntityManagerException
	 *             if error
	 */
	public static void removeEntityHeaders(Node root) throws EntityManagerException {
		// The removals run in sequence, and each runs only if the previous one did not throw. A
		// failure part way leaves the earlier removals applied. Only the osm-prefixed paths are
		// used.
		removeId(root);
		removeType(root);
		removeState(root);
		removeVersion(root);
	}
	
	/**
	 * Remove Id element node from root doc
	 * 
	 * @param root
	 *            the XML root node
	 * @throws EntityManagerException
	 *             if error
	 */
	public static void removeId(Node root) throws EntityManagerException {
		try {
			Node node = DomUtil.getSingleNode(root, "./osm:Id");
			if (node != null) {
				// The relative path "./osm:Id" selects a direct child, so the parent here is root
				// itself. The node is detached in place, which changes the caller's tree.
				node.getParentNode().removeChild(node);
			}
		} catch (Exception e) {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve id in payload");
		}
	}
	
	/**
	 * Remove Type element node from root doc
	 * 
	 * @param root
	 *            the XML root node
	 * @throws EntityManagerException
	 *             if error
	 */
	public static void removeType(Node root) throws EntityManagerException {
		try {
			Node node = DomUtil.getSingleNode(root, "./osm:Type");
			if (node != null) {
				node.getParentNode().removeChild(node);
			}
		} catch (Exception e) {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve type in payload");
		}
	}
	
	/**
	 * Remove State element node from root doc
	 * 
	 * @param root
	 *            the XML root node
	 * @throws EntityManagerException
	 *             if error
	 */
	public static void removeState(Node root) throws EntityManagerException {
		try {
			Node node = DomUtil.getSingleNode(root, "./osm:State");
			if (node != null) {
				node.getParentNode().removeChild(node);
			}
		} catch (Exception e) {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve state in payload");
		}
	}
	
	/**
	 * Remove Version element node from root doc
	 * 
	 * @param root
	 *            the XML root node
	 * @throws EntityManagerException
	 *             if error
	 */
	public static void removeVersion(Node root) throws EntityManagerException {
		try {
			Node node = DomUtil.getSingleNode(root, "./osm:Version");
			if (node != null) {
				node.getParentNode().removeChild(node);
			}
		} catch (Exception e) {
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", "Failed to resolve version in payload");
		}
	}
	
	public static String getRelationNodeIndexByID(Node entity, long id, String path) throws EntityManagerException {
		// Removes every "osm:" prefix before DomUtil's namespace-unaware conversion, so
		// "osm:a/osm:b" becomes "a/b".
		String xpath = path.replace("osm:", "");
		List<Node> allNodes = DomUtil.getNodeList(entity,
		                                          DomUtil.convert2NamespaceUnaware(xpath));
		// find the node with same id as deleted node
		for (Node node : allNodes) {
			Node idNode = DomUtil.getSingleNode(node, "./*[local-name() = 'id']");
			if (idNode != null) {
				String txt = idNode.getTextContent();
				// The comparison is an exact string match, so id 7 matches the text "7" but not "
				// 7" or "07". The first matching node wins, and its index attribute value is
				// returned.
				if (txt != null && txt.equals(String.valueOf(id))) {
					return node.getAttributes().getNamedItem("index").getNodeValue();
				}
			}
		}
		// null means no node on the path carries that id; setDeletedRelationNode turns this into
		// an exception.
		return null;
	}
	
	public static void setDeletedRelationNode(Node entity, Node deleteRequest, long id, String path)
	                throws EntityManagerException {
		try {
			Document reqDoc = deleteRequest.getOwnerDocument();
			
			String nodeIndex = getRelationNodeIndexByID(entity, id, path);
			// isNotEmpty rejects both null and "", so a missing relation or an empty index
			// attribute both go to the else branch.
			if (StringUtils.isNotEmpty(nodeIndex)) {
				Element dataChange = reqDoc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
				                                            "DataChange");
				reqDoc.getDocumentElement().appendChild(dataChange);
				Element delete = reqDoc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
				                                        "Delete");
				dataChange.appendChild(delete);
				
				String deletedChildXPath = String.format("/*[@index='%s']",
				                                         nodeIndex);
				delete.setAttribute("Path", deletedChildXPath);
			} else {
				String msg = String.format("Unable to find relation on path " +
				                path +
				                " with id %d", id);
				throw new EntityManagerException(
				                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
				                "", msg);
			}
		} catch (DOMException e) {
			String msg = String.format("Unable to delete relation on path " +
			                path +
			                " with id %d", id);
			throw new EntityManagerException(
			                EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			                "", msg);
		}
	}
	
	public static XMLGregorianCalendar getCreatedDate(Document root, boolean namespaceAware) throws Exception {
		XMLGregorianCalendar createdDate = null;
		Node createdDtNode = (namespaceAware
		                ? DomUtil.getSingleNode(root, "./osm:CreatedDate")
		                : DomUtil.getSingleNode(root, "./*[local-name() = 'CreatedDate']"));
		// An absent CreatedDate returns null rather than raising an error.
		if (createdDtNode != null) {
			String value = createdDtNode.getTextContent();
			// The text must be in XML Schema lexical date/time form, or newXMLGregorianCalendar
			// throws IllegalArgumentException. A new DatatypeFactory is obtained on every call.
			createdDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(value);
		}
		return createdDate;
	}
	
	public static String getExtendedTypesNamespace(EntityType entityType) {
		// Only ASSET and the five account-side types listed have an extension namespace. Any other
		// type returns null, so callers must handle null.
		switch (entityType) {
		case ASSET:
			return "OracleComms_OSM_Asset_Extension/1.0.0.0.0";
		case ACCOUNT:
		case ADDRESS:
		case BILLINGPROFILE:
		case CONTACT:
		case PAYMENTMETHOD:
			// all account entity types share one schema extension
			return "OracleComms_OSM_Account_Extension/1.0.0.0.0";
		default:
			return null;
		}
	}
	
	public static long getAccountRootId(Node root) throws EntityManagerException {
		try {
			Node rootNode = DomUtil.getSingleNode(root, "./*[local-name() = 'rootAccount']/*[local-name() = 'id']");
			if (rootNode == null) {
				// -1 is the value returned when there is no rootAccount/id element.
				return Long.valueOf(-1);
			}
			else {
				// The text is trimmed before parsing, so " 12 " gives 12. Non-numeric text becomes
				// INVALID_DATA_ERROR.
				return Long.parseLong(rootNode.getTextContent().trim());
			}
		} catch (Exception e) {
			throw new EntityManagerException(
							EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
							"", "Failed to resolve root id in payload");
		}
	}
	
	public static long getAccountParentId(Node root) throws EntityManagerException {
		try {
			Node parentNode = DomUtil.getSingleNode(root, "./*[local-name() = 'parentAccount']/*[local-name() = 'id']");
			if (parentNode == null) {
				// -1 is returned when there is no parentAccount/id element, as in
				// getAccountRootId.
				return Long.valueOf(-1);
			}
			else {
				// The text is not trimmed here, unlike getAccountRootId. "12" gives 12, but " 12 "
				// fails and becomes INVALID_DATA_ERROR.
				return Long.parseLong(parentNode.getTextContent());
			}
		} catch (Exception e) {
			throw new EntityManagerException(
							EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
							"", "Failed to resolve parent id in payload");
		}
	}
	
	/**
	 * Used to find all values for certain node 
	 * 
	 * @param root
	 * @param relationshipName
	 * 			    name of node to find relation
	 * @param entityType
	 * @return the ids found for the relationshipName element
	 * @throws EntityManagerException
	 */
	public static List<Long> getRelationshipIdListFromName(Node root, String relationshipName,  EntityType entityType) throws EntityManagerException{
		List<Long> relatedEntityIds = new ArrayList<Long>();
		
		// The leading "." anchors the converted namespace-unaware path at root, so the search
		// starts from the given node.
		String xpath = "."
				+ DomUtil.getNamespaceUnawareXpath(relationshipName);
		XPath xPath = DomUtil.getXPath(xpath, true);
		List<Node> relationshipNodeList = null;
		try {
			relationshipNodeList = xPath.<Node> selectNodes(root);
		} catch (Exception e) {
			// Selection errors become MODEL_DATATYPES_ERROR carrying the cause's message, a
			// different code from the INVALID_DATA_ERROR used by the other readers.
			throw new EntityManagerException(
					EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(),
					e.getMessage());
		}
		for (Node aNode: relationshipNodeList) {
			if (aNode != null && aNode.getTextContent() != null) {
				// Each node's text is trimmed and parsed, so " 15 " gives 15. This parse is
				// outside the try, so non-numeric text escapes as NumberFormatException.
				relatedEntityIds.add(Long.valueOf(aNode.getTextContent().trim()));
			}
		}
		return relatedEntityIds;
	}
	
	public static Long getRelationshipIdFromName(Node root, String relationshipName,  EntityType entityTypeOfRelationship, EntityType entityType) throws EntityManagerException{
		Node relationshipNode = getRelationshipNodeFromName(root, relationshipName, entityTypeOfRelationship, entityType);	
		// Returns null when the relationship element is absent. The text is trimmed before
		// parsing, and non-numeric text raises NumberFormatException.
		if (relationshipNode != null) {
			return Long.parseLong(relationshipNode.getTextContent().trim()); 
		}
		else {
			return null;
		}		
	}
	
	public static Node getRelationshipNodeFromName(Node root, String relationshipName,  EntityType entityTypeOfRelationship, EntityType entityType) throws EntityManagerException{												
		// Builds the path the same way as getRelationshipIdListFromName, but keeps only the single
		// node that DomUtil returns. A failed lookup raises MODEL_DATATYPES_ERROR.
		String xpath = "." + DomUtil.getNamespaceUnawareXpath(relationshipName);  
		Node relationshipNode = null;
		try {
			relationshipNode = DomUtil.getSingleNode(root, xpath);
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(),
					e.getMessage());
		}		
		return relationshipNode;
	}
	
	/**
	 * Checks whether a query field ending with '_id' has no value.
	 * 
	 * @param queryFieldName
	 * @param value
	 * @return true if the field ends with '_id' and the value is null or empty
	 */
	public static boolean queryNotPresentedRelation(String queryFieldName, String value) {
		// ("account_id", "") and ("account_id", null) give true, while ("account_id", "5") and
		// ("name", null) give false. queryFieldName must be non-null.
		if (queryFieldName.endsWith("_id") && (value == null || value.isEmpty())) {
			return true;
		}
		else {
			return false;
		}
		
	}
}

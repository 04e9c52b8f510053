/*
 * Reads, adds and removes the header fields of an entity XML payload held as a W3C DOM tree, and
 * builds delete requests for related entries. Getters query a root node through DomUtil XPath
 * helpers and convert the text to a string, long, int, enum value or calendar. Many of them take
 * an osm-prefixed path, or, when namespaceAware is false, match children by local name only. Most
 * lookup and parse failures are rethrown as EntityManagerException. Setters append new elements to
 * the document element of the node's owner document, and the remove methods detach matching
 * children from the given root. Every member is static, so calls share no state.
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
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static helpers; the public constructor allows instances, but they carry no
 * fields.
 */
public class EntityUtil
{  

     public EntityUtil()
     {
     }
     
	/*
	 * Sets entity state on an entity request
	 */
	public static void setState(Node inboundReq, String state){
		// The new element goes on the owner document's root, not on inboundReq itself, so passing
		// any node of the request gives the same result.
		Document doc = inboundReq.getOwnerDocument();

		Element stateNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
				"entityState");

		// appendChild adds after existing children, so a second call adds a second entityState
		// element instead of replacing the first.
		doc.getDocumentElement().appendChild(stateNode);

		stateNode.setTextContent(state);
	}

	/*
	 * Sets id on an entity request
	 */
	public static void setId(Node inboundReq, Long id){
		Document doc = inboundReq.getOwnerDocument();
		Element idNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
				"Id");

		doc.getDocumentElement().appendChild(idNode);

		// A null id throws NullPointerException here, after the empty Id element has already been
		// appended.
		idNode.setTextContent(id.toString());
	}

	/*
	 * Sets version on an entity request
	 */
	public static void setVersion(Node inboundReq, String version){
		Document doc = inboundReq.getOwnerDocument();
		Element versionNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
				"entityVersion");

		doc.getDocumentElement().appendChild(versionNode);

		versionNode.setTextContent(version);

	}
	

	
	/*
	 * Calculates entity state from the value of state node.
	 */
	public static AssetState.STATE getState(Node root, boolean namespaceAware) throws EntityManagerException
    {
		String state;
		// With namespaceAware false, the match ignores namespaces and selects a direct child whose
		// local name is State, whatever its prefix.
		Node node = namespaceAware ? DomUtil.getSingleNode(root, "./osm:State") : DomUtil.getSingleNode(root, "./*[local-name() = 'State']");

		if (node != null)
		{
			state = node.getTextContent();
		}
		else
		{
	        // A missing State child is treated as an error, with no default state.
	        throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve entity state node");
		}
		// Mapping the text to an enum constant is left to AssetState.fromString; the text is
		// passed untrimmed.
		return (AssetState.fromString(state));

	}

    /**
     * Reads the entityState element that setState writes, always through the prefixed path, and
     * returns its raw text without mapping it to AssetState.
     */
    public static String getOSMState(Node root) throws EntityManagerException
    {
        String state;
        Node node = DomUtil.getSingleNode(root, "./osm:entityState");

        if (node != null)
        {
            state = node.getTextContent();
        }
        else
        {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve entity state node");
        }
        return state;

    }
	/*
	 * Gets the entity version value from the root node.
	 */
	public static int getVersion(Node root, boolean namespaceAware) throws EntityManagerException
	{
		String version;
		Node node = namespaceAware ? DomUtil.getSingleNode(root, "./osm:Version") : DomUtil.getSingleNode(root, "./*[local-name() = 'Version']");

		if (node != null)
		{
			version = node.getTextContent();
		}
		else
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve entity version node");
		}
		// Integer.parseInt throws NumberFormatException for non-numeric or padded text such as "
		// 3"; this method does not wrap it, so it escapes unchecked.
		return Integer.parseInt(version);
	}

    /**
     * Counterpart of setVersion: reads entityVersion rather than Version, always through the
     * prefixed path.
     */
    public static int getOSMVersion(Node root) throws EntityManagerException
    {
        String version;
        Node node = DomUtil.getSingleNode(root, "./osm:entityVersion");

        if (node != null)
        {
            version = node.getTextContent();
        }
        else
        {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve entity version node");
        }
        return Integer.parseInt(version);
    }

	/*
	 * Gets entity name value from the root node.
	 */
	public static String getName(Node root) throws EntityManagerException
	{
		String name; 

		try
		{
			Node nameNode = DomUtil.getSingleNode(root, "./osm:Name");

			if(nameNode != null)
			{
				name = nameNode.getTextContent();
			}
			else
			{
				// The missing-node case throws a plain Exception only so that the catch below
				// turns it, like any lookup failure, into the same EntityManagerException.
				throw new Exception("name node does not exist");
			}
		}
		catch(Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve entity name in payload");
		}
		return name;
	}
	
	
	
	/*
	 * Gets entity external id value from the root node.
	 */
	public static String getExternalId(Node root, boolean namespaceAware) throws EntityManagerException
	{
		try
		{
			Node numberNode = namespaceAware ? DomUtil.getSingleNode(root, "./osm:ExternalId") : DomUtil.getSingleNode(root, "./*[local-name() = 'ExternalId']");
			// An absent ExternalId is not an error and gives null, while an empty element gives an
			// empty string.
			return(numberNode == null ? null : numberNode.getTextContent());
		}
		catch(Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve entity external id in payload");
		}
	}

	/*
	 * Gets entity id value from the root node
	 */
	public static long getId(Node root) throws EntityManagerException
	{
		long id;
		try
		{
			Node idNode = DomUtil.getSingleNode(root, "./osm:Id");

			if(idNode != null)
			{
				// Text "42" parses to 42. Text " 42" or "" fails parseLong and ends in the same
				// INVALID_DATA_ERROR as a missing node.
				id = Long.parseLong(idNode.getTextContent());
			}
			else
			{
				throw new Exception("Id node does not exist");
			}
		}
		catch(Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve id in payload");
		}
		return id;
	}

	/*
     * Gets a networked asset's child asset ids from the root node
	 */
	public static List<Long> getChildIds(Node root, boolean namespaceAware) throws EntityManagerException
	{
		try
		{
			List<Long> childIds = new ArrayList<Long>();
			// When namespaceAware is true the osm-prefixed path is queried.
			List<Node> childNodes = namespaceAware ? DomUtil.getNodeList(root, "./osm:childAsset/osm:id") : DomUtil.getNodeList(root, "./*[local-name() = 'childAsset']/*[local-name() = 'id']");

			if(childNodes != null)
			{
				for(Node node : childNodes)
				{
					// One non-numeric id fails the whole call, and the ids already collected are
					// discarded. With no childAsset entries the result is an empty list, not null.
					long childId = Long.parseLong(node.getTextContent());
					childIds.add(childId);
				}
			}

			return childIds;
		}
		catch(Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve child asset ids in payload");
		}
	}

	/*
	 * Removes entity headers from root node
	 */
	public static void removeEntityHeaders(Node root) throws EntityManagerException
    {
		// Only Id, Type, State and Version are stripped; Name and ExternalId stay in the payload.
		// Each removal does nothing when its element is absent, so repeated calls do no harm.
		removeId(root);
		removeType(root);
		removeState(root);
		removeVersion(root);
	}

	/*
	 * Removes Id value from node
	 */
	public static void removeId(Node root) throws EntityManagerException
	{
		try
		{
			Node node = DomUtil.getSingleNode(root, "./osm:Id");
			if(node != null)
			{
				// Removal goes through the matched node's own parent, which for a ./ path is root
				// itself.
				node.getParentNode().removeChild(node);
			}
		}
		catch(Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve id in payload");
		}
	}
	
	/*
	 * Removes type value from node
	 */
	public static void removeType(Node root) throws EntityManagerException
	{
		try
		{
			Node node = DomUtil.getSingleNode(root, "./osm:Type");
			if (node != null)
			{
				node.getParentNode().removeChild(node);
			}
		}
		catch (Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR
					.getErrCode(), "", "Failed to resolve type in payload");
		}
	}
	
	/*
	 * Removes name value from node
	 */
	public static void removeName(Node root) throws EntityManagerException
	{
		try
		{
			Node node = DomUtil.getSingleNode(root, "./osm:Name");
			if (node != null)
			{
				node.getParentNode().removeChild(node);
			}
		}
		catch (Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR
					.getErrCode(), "", "Failed to resolve name in payload");
		}
	}

	/*
	 * Removes external id value from node
	 */
	public static void removeExternalId(Node root) throws EntityManagerException
	{
		try
		{
			Node node = DomUtil.getSingleNode(root, "./osm:ExternalId");
			if (node != null)
			{
				node.getParentNode().removeChild(node);
			}
		}
		catch (Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR
					.getErrCode(), "", "Failed to resolve number in payload");
		}
	}

	/*
	 * Removes state value from node
	 */
	public static void removeState(Node root) throws EntityManagerException
	{
		try
		{
			Node node = DomUtil.getSingleNode(root, "./osm:State");
			if(node != null)
			{
				node.getParentNode().removeChild(node);
			}
		}
		catch(Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve state in payload");
		}
	}


	/*
	 * Removes version value from node
	 */
	public static void removeVersion(Node root) throws EntityManagerException
	{
		try
		{
			Node node =DomUtil.getSingleNode(root, "./osm:Version");
			if(node != null)
			{
				node.getParentNode().removeChild(node);
			}
		}
		catch(Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve version in payload");
		}
	}
	
	/**
	 * Given a relation that is a collection, find the relation node where the
	 * ID matches the primary key field value.
	 */
	public static String getRelationNodeIndexByID(Node entity, long id, String path)
			throws EntityManagerException
	{
		Document doc = entity.getOwnerDocument();

		String localPath = DomUtil.getLoalNameFromTagName(DomUtil.getTagNameFromPath(path));

		// The search covers the whole owner document, not just entity. An empty namespace URI
		// matches only elements in no namespace, returned in document order.
		NodeList allNodes = doc.getElementsByTagNameNS("", localPath);
			
		for (int i = 0; i < allNodes.getLength(); i++)
		{
			Element node = (Element) allNodes.item(i);
			// The unprefixed ./id path matches only an id child in no namespace.
			Node idNode = DomUtil.getSingleNode(node, "./id");
			
			if (idNode != null)
			{
				String txt = idNode.getTextContent();
				// Comparison is textual: id 7 matches "7" but not " 7" or "07".
				if (txt != null && txt.equals(String.valueOf(id)))
				{
					// The first matching element wins. Its index attribute value is returned for
					// use in an XPath predicate.
					return node.getAttributes().getNamedItem("index").getNodeValue();
				}
			}
		}

		// null means no element with that id was found.
		return null;
	}
	
	/**
	 * Given an entity and the id of a relation on the given path,
	 * find the matching relation and create a DataChange/Delete WS call
	 * for it.
	 */
	public static void setDeletedRelationNode(Node entity, Node deleteRequest,
			long id, String path) throws EntityManagerException
	{
		// prepare a delete relationship call
		try {

			Document reqDoc = deleteRequest.getOwnerDocument();

			String nodeIndex = getRelationNodeIndexByID(entity, id, path);

			// Both a null and an empty index string count as not found.
			if (StringUtils.isNotEmpty(nodeIndex) == false) {
				String msg = String.format("Unable to find relation on path " + path + " with id %d", id);

                throw new EntityManagerException(
                        EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", msg);
			} 
			
			// create element DataChange/Delete
			Element dataChange = reqDoc.createElementNS(
                    "http://xmlns.oracle.com/communications/ordermanagement",
                    "DataChange");
			// DataChange is appended to the delete request's document root, so each call adds one
			// more DataChange/Delete pair.
			reqDoc.getDocumentElement().appendChild(dataChange);
			
			Element delete = reqDoc.createElementNS(
                    "http://xmlns.oracle.com/communications/ordermanagement", "Delete");
			dataChange.appendChild(delete);
			
			String deletedChildXPath = String.format(
					"/*[@index='%s']", nodeIndex);
			delete.setAttribute(
                    "Path", deletedChildXPath);
		} catch (DOMException e) {
			
			// Only DOMException is converted here; the not-found EntityManagerException thrown
			// above is not a DOMException and passes straight out.
			String msg = String.format("Unable to delete relation on path " + path + " with id %d", id);
			
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", msg);
		}
	}

	/**
	 * Gets the entity created date from the root node, or null if it is absent.
	 */
	public static XMLGregorianCalendar getCreatedDate(Document root, boolean namespaceAware) throws Exception
	{
		XMLGregorianCalendar createdDate = null;
		Node createdDtNode = namespaceAware ? DomUtil.getSingleNode(root, "./osm:CreatedDate") : DomUtil.getSingleNode(root, "./*[local-name() = 'CreatedDate']");
		if (createdDtNode != null)
		{
			String value = createdDtNode.getTextContent();
			// Text that is not a lexical XML Schema date or time makes newXMLGregorianCalendar
			// throw IllegalArgumentException, and DatatypeFactory.newInstance can throw too, hence
			// the broad throws clause.
			createdDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(value);
		}	
		return createdDate;
	}
	/**
	 * Get entity Type 
	 * 
	 */	
    public static String getType(Document root) throws Exception
    {
		// The prefixed lookup is tried first. The unprefixed relative Type path is the fallback.
		Node type = DomUtil.getSingleNode(root, "./osm:Type");
		if (null == type) 
		{
			type = DomUtil.getSingleNode(root, "Type");
		}
		return type != null ? type.getTextContent() : null;
    }
	
    /*
     * Get the namespace for the custom entities.
     * 
     * @param entityType  - the type of the Domain entity
     * 
     * @return The namespace. Can be null.
     */
    public static String getExtendedTypesNamespace(EntityType entityType)
    {
    	 // ACCOUNT, ADDRESS, BILLINGPROFILE, CONTACT and PAYMENTMETHOD share one extension
    	 // namespace, ASSET has its own, and every other type falls to default and gets null.
    	 switch (entityType) {
         case ASSET:
             return "OracleComms_OSM_Asset_Extension/1.0.0.0.0";
         case ACCOUNT:
         case ADDRESS:
         case BILLINGPROFILE:
         case CONTACT:
         case PAYMENTMETHOD:
             return "OracleComms_OSM_Account_Extension/1.0.0.0.0";

         default:
             return null;
         }
    	
    }
    
	public static long getAccountRootId(Node root) throws EntityManagerException
	{
		long id;
		try
		{
			// The id is matched by local name under rootAccount, ignoring namespaces. Its text is
			// trimmed before parsing, so " 12 " yields 12.
			Node rootNode = DomUtil.getSingleNode(root, "./*[local-name() = 'rootAccount']/*[local-name() = 'id']");

			if(rootNode != null)
			{
				id = Long.parseLong(rootNode.getTextContent().trim());
			}
			else
			{
				// A missing rootAccount id is an error here, unlike the parent lookup below.
				throw new Exception("root Account node does not exist");
			}
		}
		catch(Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve root id in payload");
		}
		return id;
	}
	

	public static long getAccountParentId(Node root) throws EntityManagerException
	{
		long id;
		try
		{
			Node rootNode = DomUtil.getSingleNode(root, "./*[local-name() = 'parentAccount']/*[local-name() = 'id']");


			if(rootNode == null)
			{
				// -1 marks an account with no parentAccount id, while an id that is present but
				// non-numeric still throws. The text is not trimmed, unlike in getAccountRootId.
				return new Long(-1);
			}
			id = Long.parseLong(rootNode.getTextContent());
		}
		catch(Exception e)
		{
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve parent id in payload");
		}
		return id;
	}
	
    public static List<Long> getRelationshipIdListFromName(Node root,
            String relationshipName,
            EntityType entityType) 
        throws EntityManagerException
    {
        List<Long> relatedEntityIds = new ArrayList<Long>();
        // Prefixing "." to DomUtil's namespace-unaware form of relationshipName makes the
        // expression relative to root.
        String xpath = "." + DomUtil.getNamespaceUnawareXpath(relationshipName);
        XPath xPath = DomUtil.getXPath(xpath, true);    
        List<Node> relationshipNodeList = null;
        try
        {
            // Only the XPath evaluation is wrapped; a parse failure in the loop below escapes as
            // NumberFormatException.
            relationshipNodeList = xPath.selectNodes(root);            
        }
        catch(Exception e)
        {
            throw new EntityManagerException(EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(), e.getMessage());
        }
        
        for (Node aNode : relationshipNodeList)
        {
            if((aNode != null) && (aNode.getTextContent() != null))
            {
                // Each matched node's text is trimmed and parsed, so every match must hold a
                // numeric id; duplicates are kept in document order.
                relatedEntityIds.add(Long.parseLong(aNode.getTextContent().trim()));
            }
        }
        
        return relatedEntityIds;
    }
  
    public static Long getRelationshipIdFromName(Node root,
            String relationshipName,
            EntityType entityTypeOfRelationship,
            EntityType entityType)
            throws EntityManagerException
    {
        Node relationshipNode = getRelationshipNodeFromName(root, relationshipName, entityTypeOfRelationship, entityType);
        
        // A missing node gives null. Text that is present but non-numeric throws
        // NumberFormatException.
        if (relationshipNode != null)
            return Long.parseLong(relationshipNode.getTextContent().trim());
        else
            return null;
    }
    
    public static Node
            getRelationshipNodeFromName(Node root, String relationshipName,
                                        EntityType entityTypeOfRelationship,
                                        EntityType entityType) throws EntityManagerException {
        String xpath = "." + DomUtil.getNamespaceUnawareXpath(relationshipName);
        DomUtil.getXPath(xpath, true);
        Node relationshipNode = null;
        try {
            // The same relative path is evaluated through DomUtil.getSingleNode. Any failure there
            // becomes MODEL_DATATYPES_ERROR carrying the cause's message.
            relationshipNode = DomUtil.getSingleNode(root, xpath);
            return relationshipNode;
        } catch(Exception e) {
            throw new EntityManagerException(EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(), e.getMessage());
        }
    }

	    
}

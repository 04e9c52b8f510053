/*
 * Tailors the generic entity service to accounts. On create, preAction marks the request ACTIVE,
 * gives it the initial version, and adds a random ten-digit account number when the lookup key is
 * absent or empty. The account number is the lookup key. determineOperation hands create to the
 * parent, maps update to a fixed operation name and rejects anything else. When related entities
 * are expanded, associateExpandedEntityWithEntity parses each found account into a DOM and matches
 * each related entity back to it by the id under the reverse relation field. postResponseAction
 * then copies that entity's child elements into the account's relationship element. Three static
 * tables describe pseudo-bidirectional relations, relations to ignore, and relations to expand
 * again for each related type.
 */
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

public class AccountServiceImpl extends EntityServiceImpl {

    /**
     * Written into the request as its state, on create only, by preAction.
     */
    private static final String DEFAULT_ENTITY_STATE = "ACTIVE";
    /**
     * Operation name that determineOperation returns for every UPDATE, whatever the request holds.
     */
    private static final String DEFAULT_UPDATE_OPERATION = "AccountUpdate";
    /**
     * Location of the account number, which serves as the lookup key; resolveField retries it
     * without the osm: prefix when nothing matches.
     */
    private static final String NUMBER_MNEMONIC_PATH = "./osm:accountNumber";
    /**
     * Relationship names reported through getRelationsToIgnore for the account type.
     */
    private static final List<String> RELATIONSHIP_LIST =
        Arrays.asList("primaryAddress", "primaryContact", "primaryBillingProfile", "serviceAddress","billingAddress","shippingAddress");

    /**
     * Maps relationship names to entity type names; postResponseAction checks its keys to decide
     * whether a missing relationship element may be created on an account response.
     */
    private static final Map<String, String> M2M_RELATIONS_MAP = new HashMap<String, String>();
    static {
        M2M_RELATIONS_MAP.put("address","Address");
        M2M_RELATIONS_MAP.put("billingProfile","BillingProfile");
        M2M_RELATIONS_MAP.put("contact","Contact");
    }

    /**
     * Keyed by related entity type name, each value lists the relationship names to expand again
     * under that type; types with no entry, such as Address here, get no further expansion.
     */
    private static final Map<String, List<String>> RELATIONS_TO_EXPAND_IN_RECURSION= new HashMap<>();
    static {
        RELATIONS_TO_EXPAND_IN_RECURSION.put("BillingProfile",Arrays.asList("address","contact","primaryPaymentMethod"));
        RELATIONS_TO_EXPAND_IN_RECURSION.put("Contact",Arrays.asList("address"));
    }

    public AccountServiceImpl(String entityType, EntityManager manager,
                              CommercialEntityModelFactory modelFactory) {
        super(entityType, manager,modelFactory);
    }

    /**
     * Only a create operation, matched ignoring case, changes the request; every other operation
     * passes through untouched.
     */
    @Override
    public void preAction(Node inboundReq, Node entityInDB,
                          String operationName) throws EntityManagerException {
        if (operationName.equalsIgnoreCase("create")) {
            EntityUtil.setState(inboundReq, DEFAULT_ENTITY_STATE);
            EntityUtil.setVersion(inboundReq, String.valueOf(versionProvider.getInitialVersion()));
            // A number is generated only when none, or only an empty one, resolves under either
            // path form, so an account number supplied by the caller is kept.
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


    /**
     * CREATE is left to the parent, UPDATE always becomes "AccountUpdate", and any other
     * EntityOperation value fails with INVALID_DATA_ERROR.
     */
    @Override
    public String determineOperation(Node request,
                                     EntityOperation operation) throws EntityManagerException {
        switch (operation) {
        case CREATE:
            return super.determineOperation(request, operation);

        case UPDATE:
            return DEFAULT_UPDATE_OPERATION;

        default:
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                                             "Failed to determine account operation.");
        }

    }

    /**
     * The response is treated as an account only if an accountNumber relationship node resolves on
     * it. Errors while finding the relationship element are rethrown as MODEL_DATATYPES_ERROR. The
     * relationship element ends up holding copies of every element child of the related entity
     * response, replacing whatever it held before.
     */
    @Override
    public void postResponseAction(Node responseDOM, Node relEntityResponseDOM,
                                   String relationshipName,
                                   String nsTargetEntity) throws EntityManagerException {
        Document doc = responseDOM.getOwnerDocument();
        Node nodeToReplace=null;
        Node accountNumberNode=EntityUtil.getRelationshipNodeFromName(responseDOM,"accountNumber",EntityType.ACCOUNT,EntityType.ACCOUNT);
        boolean responseIsAccount = accountNumberNode!=null;
        try
        {
            nodeToReplace = DomUtil.<Node>getSingleNode(responseDOM, "."+DomUtil.getNamespaceUnawareXpath(relationshipName));
        }
        catch(Exception e)
        {
            throw new EntityManagerException(EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(),e.getMessage());
        }
        if(nodeToReplace == null)
        {
            // The element is created only for account responses and pseudo-bidirectional
            // relationships. In any other case there is nothing to expand into, and the response
            // is left unchanged.
            if(responseIsAccount && getPseudoBidirectionalRelations().containsKey(relationshipName))
            {   //create empty node
                // The new element takes the namespace URI and prefix of the accountNumber node and
                // declares that prefix itself. For relationship "address" and an
                // osm:accountNumber, this gives an osm:address element in the same namespace,
                // appended last under the response.
                Element newNode  = doc.createElementNS(accountNumberNode.getNamespaceURI(),relationshipName);
                newNode.setPrefix(accountNumberNode.getPrefix());
                newNode.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+accountNumberNode.getPrefix(),accountNumberNode.getNamespaceURI());
                nodeToReplace = newNode;
                responseDOM.appendChild(nodeToReplace);
            }
            else
            {
                return;
            }
        }
        else
        {
            //Replace the relationship node with empty node

            NodeList childNodes = nodeToReplace.getChildNodes();
            // Children are removed from the end because the NodeList is live; removing forward by
            // a rising index would skip every second child.
            for(int i=childNodes.getLength()-1;i>=0;i--) {
                nodeToReplace.removeChild(childNodes.item(i));
            }
        }
        // Only element children are copied, so text and whitespace between them are dropped.
        // importNode deep-copies each one into the response's document, which appendChild needs
        // for nodes owned by another document.
        NodeList expandedAttributes = relEntityResponseDOM.getChildNodes();
        for(int i=0;i<expandedAttributes.getLength();i++)
        {
            Node child = expandedAttributes.item(i);
            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
                Node importedNode = doc.importNode(child, true);
                nodeToReplace.appendChild(importedNode);
            }
        }
    }


    /**
     * Items are keyed by id, and each is parsed into its own new document. For each related
     * entity, the id under its reverse relation field picks the account it belongs to; ids not
     * among the items are skipped. For example, items 7 and 9 with related entities pointing at 7,
     * 7 and 12 give a map holding only 7. Because each postResponseAction call clears the
     * relationship element first, 7 ends up holding the second related entity's content.
     */
    @Override
    public Map<Long, Node> associateExpandedEntityWithEntity(FindEntityItemResponseType[] items,
                                                       List<Node> relEntityDetails,
                                                       String relEntityType,String relationshipName, String reverseRelationField) throws EntityManagerException {
        Map<Long,Node> entitiesExpanded = new HashMap<>();
        Map<Long,Node> responseMap = new HashMap<>();
        for(FindEntityItemResponseType item : items)
        {
            responseMap.put(item.getId(), DomUtil.getNewDocumentNode(item).getDocumentElement());
        }
        for(Node relatedEntity : relEntityDetails)
        {
            // The XPath is rebuilt for every related entity, although it depends only on
            // reverseRelationField.
            XPath xPath =
                DomUtil.getXPath("."+DomUtil.getNamespaceUnawareXpath(reverseRelationField)+DomUtil.getNamespaceUnawareXpath("id"), true);
            Node relationNode = null;
            try {
                relationNode = (Node) xPath.selectSingleNode(relatedEntity);
            } catch (JaxenException je) {
                throw new EntityManagerException(EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(),
                                                 je.getMessage());
            }
            if (relationNode != null)
            {
                // The id text is trimmed and parsed; text that is not a valid long throws
                // NumberFormatException, which this method does not catch.
                Long entityID = Long.parseLong(relationNode.getTextContent().trim());
                if(responseMap.containsKey(entityID)) {
                    postResponseAction(responseMap.get(Long.parseLong(relationNode.getTextContent().trim())),relatedEntity, relationshipName,
                                          entityType);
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

    /**
     * Looks for an unprefixed accountNumber child. If there is none, a new element with no
     * namespace is appended and filled. If one exists and is empty, it is filled in place. A
     * non-empty value is never overwritten.
     */
    private void createUniqueAccountNumber(Node inboundReq) throws EntityManagerException {
        Node acctNumNode = DomUtil.<Node>getSingleNode(inboundReq, "./accountNumber");
        if (acctNumNode == null) {
            Element accountNumberElement =
                inboundReq.getOwnerDocument().createElement("accountNumber");
            inboundReq.appendChild(accountNumberElement);
            accountNumberElement.setTextContent("" + AccountUtil.generateRandomNumber());
        }else
        {
            if(acctNumNode.getTextContent() ==null || acctNumNode.getTextContent().isEmpty())
            {
                acctNumNode.setTextContent("" + AccountUtil.generateRandomNumber());
            }
        }
    }
}

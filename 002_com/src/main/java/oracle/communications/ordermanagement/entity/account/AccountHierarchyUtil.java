package oracle.communications.ordermanagement.entity.account;

import com.metasolv.provisioning.ws.xmlbean.FindEntityItemResponseType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityRequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.impl.EntityManagerImpl;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks account update requests for hierarchy changes, rejecting a new parent that would create a
 * cycle and cascading a root change to the other accounts that share the old root.
 */
public class AccountHierarchyUtil {
    private EntityManagerImpl entityManager;

    public AccountHierarchyUtil(EntityManagerImpl entityManager) {
        this.entityManager = entityManager;
    }



    /**
     * Returns one request per distinct id, in HashMap order rather than input order. If two input
     * requests share an id, only the later one is kept. Requests added for descendants carry only
     * a rootAccount id.
     */
    public List<UpdateEntityRequestType> getAccountsWithModifiedHierarchy(List<UpdateEntityRequestType> accountUpdateRequest)
        throws EntityManagerException {

        //map for storing entity and its updated request for quick lookup
        Map<Long, UpdateEntityRequestType> updateEntityList = new HashMap<Long, UpdateEntityRequestType>();
        // The map is built before the loop so that descendants already in the input reuse their
        // own request instead of receiving a second, conflicting one.
        for (UpdateEntityRequestType anEntity : accountUpdateRequest) {
            updateEntityList.put(anEntity.getId(), anEntity);
        }

        /*
         * Loop for the initial list of requests
         */
        for (UpdateEntityRequestType anEntity : accountUpdateRequest) {
            long id = anEntity.getId();

            //get the entity that is about to be updated, this is loaded from the database
            GetEntityRequestType entity = GetEntityRequestType.Factory.newInstance();
            entity.setId(id);
            entity.setType(anEntity.getType());
            // The stored state is read before the update so the old and new parent and root ids
            // can be compared.
            Document doc = entityManager.getEntityAsDocument(entity);
            Node accountBeforeUpdate = doc.getDocumentElement();

            //parent and root info for entity before update
            long originalParentId = -1;
            long originalRootId = -1;
            try {
                originalParentId = EntityUtil.getAccountParentId(accountBeforeUpdate);
            } catch (EntityManagerException e) {
                originalParentId = -1;
            }
            try {
                originalRootId = EntityUtil.getAccountRootId(accountBeforeUpdate);
            } catch (EntityManagerException e) {
                originalRootId = -1;
            }

            //update request, parent and root info for entity after update
            Node updateRequest = DomUtil.getNewDocumentNode(anEntity).getDocumentElement();
            Node updatedParentNode =
                DomUtil.getSingleNode(updateRequest, "./*[local-name() = 'parentAccount']/*[local-name() = 'id']");
            Node updatedRoottNode =
                DomUtil.getSingleNode(updateRequest, "./*[local-name() = 'rootAccount']/*[local-name() = 'id']");
           
            /* 
             * If neither the root nor the parent are attempted to be set, 
             * then there is nothing to worry about and we can continue to the next record
             */
            if (updatedRoottNode == null && updatedParentNode == null) {
                // Requests that touch neither parentAccount nor rootAccount pass through
                // unchanged.
                continue;
            }

            /*
             * Load the parent id from update request. 
             * If the parent id is not set in the request, -1 is used
             * for further processing
             */
            long updatedParentId = 0;
            try {
                updatedParentId = EntityUtil.getAccountParentId(updateRequest);
            } catch (EntityManagerException e) {
                // A -1 here stands for "not given in the request". It therefore differs from any
                // stored parent id, so a root-only request also counts as a parent change.
                updatedParentId = -1;
            }

            /*
             * Load the root id from update request. 
             * If the root id is not set in the request, the stored root id is used
             * for further processing
             */
            long updatedRootId = 0;
            try {
                updatedRootId = updatedRoottNode == null ? originalRootId : EntityUtil.getAccountRootId(updateRequest);
            } catch (EntityManagerException e) {
                updatedRootId = originalRootId;
            }

            /*
             * Check if hierarchy is being changed!
             * a parent is set in the request ---> it must not be a descendant
             * parent IDs from db and update are different 
             * 
             */
            if (updatedParentId != -1 && updatedParentId != originalParentId) {

                //load the new hierarchy from the EntityManager
                List<Long> parentIdList = getHierarchyForAccount(updatedParentId, anEntity.getType());

                //if the hierarchy contains the current Account ID, then there is a cyclic dependency
                //we throw an error message stating so
                if (parentIdList.contains(id)) {
                    // The whole batch is rejected. No request has been sent yet, so nothing is
                    // partly applied.
                    throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                                                     "Account Hierarchy was attempted to be changed for account: " +
                                                     id + ", however with a parent of account id: " +
                                                     updatedParentId +
                                                     " a cyclic dependency " + "will be set which is not permitted." +
                                                     "  Please " +
                                                     "select another parent for this account, if you wish to" +
                                                     " update the hierarchy.");
                }
            }

            //if a parent change is not forthcoming and/or a root change is not request don't bother processing the child hierarchy
            if (updatedParentId != originalParentId && updatedRootId != originalRootId) {

                /*
                 * The Entity is being set to have a different parent, but the tree root is also being changed
                 * This needs to be traversed and cascaded down the tree
                 * 
                 */

                //set the original root ID
                long oldRootID = originalRootId == -1 ? anEntity.getId() : originalRootId;

                //run a query to find all entities where rootAccount is set to the oldRootID
                FindEntityItemResponseType[] entityList = findEntitiesByRootId(oldRootID, anEntity.getType());


                //load the upstream parent IDs of the account
                //this is used later to check which entities need to be set
                //below will become a list of entities that do not need to be updated
                List<Long> parentIdList = getHierarchyForAccount(originalParentId, anEntity.getType());


                for (FindEntityItemResponseType item : entityList) {


                    //if the parent Id list does not contain the id of the entity in hand
                    //and the entity lies below the account being moved, then we need to take further action
                    if (!parentIdList.contains(item.getId()) &&
                        getHierarchyForAccount(item.getId(), anEntity.getType()).contains(id)) {

                        //now we need to check if the item is already listed for update
                        //as we need to reuse this request if that is so so to save on db traffic

                        //if the item is already set to be updated, use the update request in the list
                        if (updateEntityList.containsKey(item.getId())) {
                            /*
                         * If there is an update for this entity already in the list,
                         * check the request for rootAccount and parentAccount and modify 
                         * the root accountid if needed
                         */

                            boolean rootUpdated = true;
                            // These flags record whether the existing request names a parent or a
                            // root at all. A lookup failure is taken to mean the element is
                            // absent.
                            boolean parentUpdated = true;


                            //get the updated requests and items from the DB
                            Node updateReq =
                                DomUtil.getNewDocumentNode((XmlObject)updateEntityList.get(item.getId())).getDocumentElement();
                            Node originalAccount =
                                DomUtil.getNewDocumentNode(item).getDocumentElement();


                            //placeholder for the root and parent id
                            //use zero as default value
                            long rootId = 0;
                            // The default of 0 differs from the -1 used for missing stored values.
                            // A request that omits a field therefore never matches a stored value
                            // of -1 in the equality check below.
                            long parentId = 0;

                            //placeholder for the previous root and parent
                            long dbRootId = 0;
                            long dbParentId = 0;


                            //Try to load the parent Id from the request
                            //default value here is 0 in the placeholder
                            try {
                                parentId = EntityUtil.getAccountParentId(updateReq);
                            } catch (EntityManagerException e) {
                                parentUpdated = false;
                            }

                            //try to load the root id
                            //default value here is 0 in the placeholder
                            try {
                                rootId = EntityUtil.getAccountRootId(updateReq);
                            } catch (EntityManagerException e) {
                                rootUpdated = false;
                            }

                            //get the original parent id
                            //here the default value is kept as -1 if it is not available
                            try {
                                dbParentId = EntityUtil.getAccountParentId(originalAccount);
                            } catch (EntityManagerException ex) {
                                dbParentId = -1;
                            }

                            //get the original roo id
                            //here the default value is kept as -1 if it is not available
                            try {
                                dbRootId = EntityUtil.getAccountRootId(originalAccount);
                            } catch (EntityManagerException ex) {
                                dbRootId = -1;
                            }


                            /*
                        * if neither the parent nor the root node was updated in the request, or
                        * the parent and root ids in the request and the db entry
                        * are the same, then the request needs the new root id
                        */
                            if (!parentUpdated && !rootUpdated || parentId == dbParentId && rootId == dbRootId) {


                                //ok this account needs a root change made to it

                            /*
                              * Because there is a root change being made to the entity there are two options
                              * either a new node needs to be appended to the new request, or an existing node
                              * needs to be updated.  Normally a root node is set, so this is the normal operation
                              */

                                //If a root id is set in the request then we need to modify the existing
                                //record.
                                if (rootId > 0) {

                                    //get the existing node
                                    XPath xPath =
                                        DomUtil.getXPath("." + DomUtil.getNamespaceUnawareXpath("rootAccount") +
                                                         DomUtil.getNamespaceUnawareXpath("id"), true);
                                    Node rootNode = null;
                                    try {
                                        rootNode = (Node)xPath.selectSingleNode(updateReq);
                                    } catch (JaxenException je) {
                                        throw new EntityManagerException(EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(),
                                                                         je.getMessage());
                                    }

                                    //if we have loaded a root node correctly, set the updated root Id
                                    if (rootNode != null) {
                                        // The DOM is edited in place and then parsed back into
                                        // the map, replacing the earlier request.
                                        rootNode.setTextContent(String.valueOf(updatedRootId));
                                        try {
                                            updateEntityList.put(item.getId(), UpdateEntityRequestType.Factory.parse(updateReq));
                                        } catch (XmlException xe) {
                                            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                                                                             "Failed to parse DOM response");
                                        }
                                    }

                                    //else the root Id is not set in the request,  in this case, a new node 
                                    //must be appended to the existing request, and this must be stored in the local list
                                } else {
                                    //append the node to the request
                                    UpdateEntityRequestType updatedRequest = appendNode(updateReq, updatedRootId);
                                    //store the request in the lookup list
                                    updateEntityList.put(item.getId(), updatedRequest);
                                }
                            }

                        } else {
                            /*
                         * If there is no update for this entity already in the list,
                         * create a new update request and put it in the map
                         */
                            UpdateEntityRequestType newUpdateReq = UpdateEntityRequestType.Factory.newInstance();
                            newUpdateReq.setId(item.getId());
                            // The type is taken from the triggering request, since every account
                            // in the tree is assumed to share it.
                            newUpdateReq.setType(anEntity.getType());

                            Node newRequest = DomUtil.getNewDocumentNode(newUpdateReq).getDocumentElement();
                            /*
                         * The new request has no root set, so a root node
                         * must be appended to it
                         */
                            UpdateEntityRequestType updatedRequest = appendNode(newRequest, updatedRootId);
                            updateEntityList.put(item.getId(), updatedRequest);
                        }
                    }
                }
            }
        }

        //re serialize the map into a list
        List<UpdateEntityRequestType> newAccountList = new ArrayList<UpdateEntityRequestType>();
        newAccountList.addAll(updateEntityList.values());

        //return the new list of update entity requests
        return newAccountList;
    }

    /**
     * Returns the ids of the given account's hierarchy, using the hierarchy view of the find. The
     * id of -1 (no parent) is queried as is.
     */
    private List<Long> getHierarchyForAccount(long accountId, String entityType) throws EntityManagerException {

        FindEntityRequestType findRequest = FindEntityRequestType.Factory.newInstance();
        findRequest.setType(entityType);

        // setup viewBy
        FindEntityRequestType.ViewBy viewBy = findRequest.addNewViewBy();
        viewBy.addView(AccountUtil.getSummaryView(EntityType.ACCOUNT));
        // Hierarchy mode makes the find return the account together with its ancestor chain, not
        // just the single record.
        viewBy.setHierarchy(true);

        // setup selectBy
        FindEntityRequestType.SelectBy selectBy = findRequest.addNewSelectBy();
        selectBy.setId(accountId);

        // execute find
        FindEntityResponseType findResponse = entityManager.findEntity(findRequest);
        FindEntityItemResponseType[] entityList = findResponse.getItemArray();

        List<Long> parentIdList = new ArrayList<Long>();
        for (FindEntityItemResponseType item : entityList) {
            parentIdList.add(item.getId());
        }

        return parentIdList;


    }


    /**
     * Finds every entity whose rootAccount field equals the given id, matched as a string.
     */
    private FindEntityItemResponseType[] findEntitiesByRootId(long rootAccountId, String entityType) throws EntityManagerException {

        FindEntityRequestType findRequest = FindEntityRequestType.Factory.newInstance();
        findRequest.setType(entityType);

        // setup viewBy
        FindEntityRequestType.ViewBy viewBy = findRequest.addNewViewBy();
        viewBy.addView(AccountUtil.getSummaryView(EntityType.ACCOUNT));


        // setup selectBy
        FindEntityRequestType.SelectBy selectBy = findRequest.addNewSelectBy();
        FindEntityRequestType.SelectBy.QueryField queryField = selectBy.addNewQueryField();
        queryField.setName("rootAccount");
        queryField.setEqualTo(String.valueOf(rootAccountId));

        // execute find
        FindEntityResponseType findResponse = entityManager.findEntity(findRequest);
        return findResponse.getItemArray();
    }

    /**
     * Adds a rootAccount/id element holding the new root under the request's document element,
     * then reparses the DOM into a new request object. The DOM passed in is modified as a side
     * effect.
     */
    private UpdateEntityRequestType appendNode(Node request, long newRootId) throws EntityManagerException {

        UpdateEntityRequestType updatedRequest = null;

        Document doc = request.getOwnerDocument();
        Element rootNode =
            doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "rootAccount");
        Element idNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "id");
        idNode.setTextContent(String.valueOf(newRootId));
        rootNode.appendChild(idNode);
        doc.getDocumentElement().appendChild(rootNode);
        try {
            updatedRequest = UpdateEntityRequestType.Factory.parse(request);
            return updatedRequest;
        } catch (XmlException e) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                                             "Failed to parse DOM response");

        }
    }

}

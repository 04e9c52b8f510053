/*
 * Tailors the generic entity service to contacts. On create, preAction marks the request ACTIVE
 * and gives it the initial version. The lookup key joins first name, last name and email, each
 * trimmed and uppercased. On create or update, validate stores the decimal hash of that key as the
 * Name, so contacts with the same three fields share a name. determineOperation hands create to
 * the parent, maps update to "ContactUpdate" and rejects every other operation.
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
     * The three key fields; resolveField retries each one without the osm: prefix when nothing
     * matches.
     */
    private static final String FIRST_NAME = "./osm:firstName";
    private static final String LAST_NAME = "./osm:lastName";
    private static final String EMAIL = "./osm:email";
    /**
     * Relationship names reported through getRelationsToIgnore for contacts.
     */
    private static final List<String> RELATIONSHIP_LIST =
        Arrays.asList("primaryContact");

    public ContactServiceImpl(String entityType, EntityManager manager,
                              CommercialEntityModelFactory modelFactory) {
        super(entityType, manager,modelFactory);
    }
    /**
     * Only a create operation, matched ignoring case, sets state and version.
     */
    @Override
    public void preAction(Node inboundReq, Node entityInDB,
                          String operationName) throws EntityManagerException {
        if (operationName.equalsIgnoreCase("create")) {
            EntityUtil.setState(inboundReq, DEFAULT_ENTITY_STATE);
            EntityUtil.setVersion(inboundReq, String.valueOf(versionProvider.getInitialVersion()));
        }
    }

    @Override
    public String getLookupKey(Node node) throws EntityManagerException {
        return generateUniqueKey(node);
    }

    /**
     * CREATE is left to the parent, UPDATE always becomes "ContactUpdate", and any other value
     * fails with INVALID_DATA_ERROR.
     */
    @Override
    public String determineOperation(Node request, EntityOperation operation)
        throws EntityManagerException {
        switch (operation) {
        case CREATE:
            return super.determineOperation(request, operation);

        case UPDATE:
            return DEFAULT_UPDATE_OPERATION;

        default:
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                                             "Failed to determine contact operation.");
        }

    }

    @Override
    public void validate(Node request, String operationName) throws EntityManagerException {
        // Runs only for an operation name equal, ignoring case, to the string form of
        // EntityOperation.CREATE or EntityOperation.UPDATE; any other name leaves the request
        // unchanged.
        if (operationName.equalsIgnoreCase(EntityOperation.CREATE.toString()) ||
            operationName.equalsIgnoreCase(EntityOperation.UPDATE.toString())) {
            String contactName = null;
            // Any EntityManagerException from getName is swallowed, whatever its code, so
            // contactName stays null and the name is written.
            try {
                contactName = EntityUtil.getName(request);
            } catch (EntityManagerException e) {
                if (EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode().equals(e.getErrorCode())) {
                    // a missing name is generated below
                }
            }

            String uniqueName = generateUniqueKey(request);

            // The name is the decimal String.hashCode of the key, which can be negative. A
            // matching stored name means the request is left as it is.
            if (contactName != null && contactName.equals(String.valueOf(uniqueName.hashCode()))) {
                return;
            }

            setContactName(request, String.valueOf(uniqueName.hashCode()));


        }
    }

    private void setContactName(Node request,
                                String contactName) throws EntityManagerException {
        Document doc = request.getOwnerDocument();

        // An existing osm:Name under the request is reused and overwritten. If there is none, an
        // unprefixed Name element in the ordermanagement namespace is created.
        Node contactNameNode = DomUtil.<Node>getSingleNode(request, "./osm:Name");
        if (contactNameNode == null) {
            Element nameElement;
            nameElement =
                    doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "Name");
            // The new element goes under the request node.
            request.appendChild(nameElement);
            contactNameNode = nameElement;
        }

        contactNameNode.setTextContent(contactName);
    }

    /**
     * Fields are joined in the order first name, last name, email, with no separator. Missing
     * fields add nothing. For firstName "Ann" and lastName " Lee ", with no email, the key is
     * "ANNLEE".
     */
    private String generateUniqueKey(Node node) throws EntityManagerException {
        StringBuilder sb = new StringBuilder();

        // all fields are optional, therefore all values in null string check - in case they are not null
        // then make them uppercase and trim

        // firstName
        String temp = AccountUtil.resolveField(node, FIRST_NAME);
        String firstName = (temp == null) ? "" : temp.toUpperCase();
        sb.append(firstName.trim().toUpperCase());

        // lastName
        temp = AccountUtil.resolveField(node, LAST_NAME);
        String lastName = (temp == null) ? "" : temp.toUpperCase();
        sb.append(lastName.trim().toUpperCase());

        // email
        temp = AccountUtil.resolveField(node, EMAIL);
        String email = (temp == null) ? "" : temp.toUpperCase();
        sb.append(email.trim().toUpperCase());

        return sb.toString();
    }

    @Override
    public List<String> getRelationsToIgnore() {
        return RELATIONSHIP_LIST;
    }
}

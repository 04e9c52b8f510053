/*
 * Tailors the generic entity service to billing profiles. On create, preAction marks the request
 * ACTIVE and gives it the initial version. The lookup key is the text of the Name element.
 * determineOperation hands create to the parent, maps update to "BillingProfileUpdate" and rejects
 * any other operation.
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

import org.w3c.dom.Node;

public class BillingProfileServiceImpl extends EntityServiceImpl {

    private static final String DEFAULT_ENTITY_STATE = "ACTIVE";
    private static final String DEFAULT_UPDATE_OPERATION = "BillingProfileUpdate";
    /**
     * Location of the lookup key; resolveField retries it without the prefix, and returns null
     * when neither form matches.
     */
    private static final String BILLING_PROFILE_NAME = "./osm:Name";
    /**
     * Relationship names reported through getRelationsToIgnore for billing profiles.
     */
    private static final List<String> RELATIONSHIP_LIST =
        Arrays.asList("primaryBillingProfile");

    public BillingProfileServiceImpl(String entityType,
                                     EntityManager manager, CommercialEntityModelFactory modelFactory) {
        super(entityType, manager, modelFactory);
    }
    /**
     * Only a create operation, matched ignoring case, sets state and version; other operations
     * leave the request as it is.
     */
    @Override
    public void preAction(Node inboundReq, Node entityInDB,
                          String operationName) throws EntityManagerException {
        if (operationName.equalsIgnoreCase("create")) {
            EntityUtil.setState(inboundReq, DEFAULT_ENTITY_STATE);
            EntityUtil.setVersion(inboundReq, String.valueOf(versionProvider.getInitialVersion()));
        }
    }


    /**
     * CREATE is left to the parent, UPDATE always becomes "BillingProfileUpdate", and any other
     * value fails with INVALID_DATA_ERROR.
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
                                             "Failed to determine billing profile operation.");
        }

    }

    @Override
    public String getLookupKey(Node node) throws EntityManagerException {
        return AccountUtil.resolveField(node, BILLING_PROFILE_NAME);
    }

    @Override
    public List<String> getRelationsToIgnore() {
        return RELATIONSHIP_LIST;
    }
}

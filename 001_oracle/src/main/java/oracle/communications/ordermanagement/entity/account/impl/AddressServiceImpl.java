/*
 * Tailors the generic entity service to addresses. On create, preAction marks the request ACTIVE
 * and gives it the initial version. The lookup key is built from six AddressGeneric fields,
 * trimmed, uppercased and joined. On create or AddressUpdate, validate writes the decimal hash of
 * that same key into the Name element, so addresses with the same key get the same name.
 * determineOperation hands create to the parent, maps update to "AddressUpdate" and rejects every
 * other operation.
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
     * All six field paths sit under AddressGeneric; resolveField retries each one without the osm:
     * prefixes when nothing matches.
     */
    private static final String LINE_ONE_MNEMONIC_PATH =
        "./osm:AddressGeneric/osm:lineOne";
    private static final String LINE_TWO_MNEMONIC_PATH =
        "./osm:AddressGeneric/osm:lineTwo";
    private static final String CITY_MNEMONIC_PATH =
        "./osm:AddressGeneric/osm:city";
    private static final String STATE_MNEMONIC_PATH =
        "./osm:AddressGeneric/osm:state";
    private static final String COUNTRY_MNEMONIC_PATH =
        "./osm:AddressGeneric/osm:country";
    private static final String POSTAL_CODE_MNEMONIC_PATH =
        "./osm:AddressGeneric/osm:postalCode";
    /**
     * Relationship names reported through getRelationsToIgnore for the address type.
     */
    private static final List<String> RELATIONSHIP_LIST =
        Arrays.asList("primaryAddress","serviceAddress","billingAddress","shippingAddress");

    public AddressServiceImpl(String entityType,
                              EntityManager manager, CommercialEntityModelFactory modelFactory) {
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
        // The same key feeds the stored Name in validate, so both stay in step for a given set of
        // address fields.
        return generateUniqueKey(node);
    }

    /**
     * CREATE is left to the parent, UPDATE always becomes "AddressUpdate", and any other value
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
                                             "Failed to determine address operation.");
        }
    }

    @Override
    public void validate(Node request, String operationName) throws EntityManagerException {
        // Runs for an operation name equal, ignoring case, to the string form of
        // EntityOperation.CREATE or to "AddressUpdate", the name determineOperation gives updates;
        // all other names leave the request unchanged.
        if (operationName.equalsIgnoreCase(EntityOperation.CREATE.toString()) ||
            operationName.equalsIgnoreCase(DEFAULT_UPDATE_OPERATION)) {
            String addressName = null;
            // Any EntityManagerException from getName is swallowed, whatever its code, so
            // addressName stays null and a name is written below.
            try {
                addressName = EntityUtil.getName(request);
            } catch (EntityManagerException e) {
                if (EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode().equals(e.getErrorCode())) {
                    // a missing name is generated below
                }
            }

            String uniqueName = generateUniqueKey(request);

            // The name is the decimal String.hashCode of the key, an int that may be negative.
            // When the stored name already equals it, nothing is rewritten.
            if (addressName != null && addressName.equals(String.valueOf(uniqueName.hashCode()))) {
                return;
            }

            setAddressName(request, String.valueOf(uniqueName.hashCode()));
        }
    }

    @Override
    public List<String> getRelationsToIgnore() {
        return RELATIONSHIP_LIST;
    }


    private void setAddressName(Node request,
                                String addressName) throws EntityManagerException {
        Document doc = request.getOwnerDocument();

        // An existing osm:Name under the request is reused. When there is none, a Name element in
        // the ordermanagement namespace, with no prefix, is created.
        Node addressNameNode = DomUtil.<Node>getSingleNode(request, "./osm:Name");
        if (addressNameNode == null) {
            Element nameElement;
            nameElement =
                    doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "Name");
            // The new element is appended to the document's root element, which lies under the
            // request only when the request is that root.
            doc.getDocumentElement().appendChild(nameElement);
            addressNameNode = nameElement;
        }

        addressNameNode.setTextContent(addressName);
    }

    /**
     * Fields are joined in a fixed order with no separator, and missing fields add nothing. For
     * lineOne " 1 Main St " and city "Paris", with the others missing, the key is "1 MAIN
     * STPARIS". Because there are no separators, lineOne "AB" with no lineTwo gives the same key
     * as lineOne "A" with lineTwo "B".
     */
    private String generateUniqueKey(Node node) throws EntityManagerException {
        StringBuilder sb = new StringBuilder();

        // all fields are optional, therefore all values in null string check - in case they are not null
        // then make them uppercase and trim

        // lineOne
        String temp = AccountUtil.resolveField(node, LINE_ONE_MNEMONIC_PATH);
        String lineOne = (temp == null) ? "" : temp.toUpperCase();
        sb.append(lineOne.trim().toUpperCase());

        // lineTwo
        temp = AccountUtil.resolveField(node, LINE_TWO_MNEMONIC_PATH);
        String lineTwo = (temp == null) ? "" : temp.toUpperCase();
        sb.append(lineTwo.trim().toUpperCase());

        // city
        temp = AccountUtil.resolveField(node, CITY_MNEMONIC_PATH);
        String city = (temp == null) ? "" : temp.toUpperCase();
        sb.append(city.trim().toUpperCase());

        // state
        temp = AccountUtil.resolveField(node, STATE_MNEMONIC_PATH);
        String state = (temp == null) ? "" : temp.toUpperCase();
        sb.append(state.trim().toUpperCase());

        // country
        temp = AccountUtil.resolveField(node, COUNTRY_MNEMONIC_PATH);
        String country = (temp == null) ? "" : temp.toUpperCase();
        sb.append(country.trim().toUpperCase());

        // postalCode
        temp = AccountUtil.resolveField(node, POSTAL_CODE_MNEMONIC_PATH);
        String postalCode = (temp == null) ? "" : temp.toUpperCase();
        sb.append(postalCode.trim().toUpperCase());

        return sb.toString();
    }

}

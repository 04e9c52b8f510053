/*
 * Holds fixed lookup tables that map four entity types to query view names, and offers static
 * helpers that read text values from a DOM payload by path and produce random numbers starting at
 * 1000000000. The field readers try the given path first and then retry once with every "osm:"
 * prefix removed, so a payload with or without that prefix still resolves.
 */
package oracle.communications.ordermanagement.entity.account;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.w3c.dom.Node;

public class AccountUtil {

    /**
     * Filled once in the static block below; a lookup for an entity type not put there returns
     * null.
     */
    private final static Map<EntityType, String> SUMMARY_VIEWS = new HashMap<EntityType, String>();
    private final static Map<EntityType, String> DETAILS_VIEWS = new HashMap<EntityType, String>();

    static {
        SUMMARY_VIEWS.put(EntityType.ACCOUNT, "AccountSummaryQuery");
        SUMMARY_VIEWS.put(EntityType.ADDRESS, "AddressSummaryQuery");
        SUMMARY_VIEWS.put(EntityType.BILLINGPROFILE, "BillingProfileSummaryQuery");
        SUMMARY_VIEWS.put(EntityType.CONTACT, "ContactSummaryQuery");

        DETAILS_VIEWS.put(EntityType.ACCOUNT, "AccountQuery");
        DETAILS_VIEWS.put(EntityType.ADDRESS, "AddressQuery");
        DETAILS_VIEWS.put(EntityType.BILLINGPROFILE, "BillingProfileQuery");
        DETAILS_VIEWS.put(EntityType.CONTACT, "ContactQuery");
    }

    public static String resolveField(Node root, String path) throws EntityManagerException {
        if (root == null) {
            return null;
        }
        try {
            Node node = DomUtil.getSingleNode(root, path);
            if (node != null) {
                return node.getTextContent();
            }
            // Fallback for payloads without the prefix, e.g. "osm:parentAccount/osm:id" is retried
            // as "parentAccount/id".
            node = DomUtil.getSingleNode(root, path.replaceAll("osm:", ""));
            if (node == null) {
                return null;
            }
            return node.getTextContent();
        } catch (Exception e) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                                             "Failed to resolve " + path + " in payload");
        }
    }

    public static ArrayList<String> resolveFields(Node root, String path) throws EntityManagerException {
        if (root == null) {
            // Null only for a null root; when neither path matches, an empty list is returned
            // instead.
            return null;
        }
        try {
            List<Node> nodes = DomUtil.getNodeList(root, path);
            // The unprefixed retry runs only when the prefixed path matched no node at all.
            if (nodes.isEmpty()) {
                nodes = DomUtil.getNodeList(root, path.replaceAll("osm:", ""));
            }
            ArrayList<String> result = new ArrayList<>();
            for (Node node : nodes) {
                result.add(node.getTextContent());
            }
            return result; 
        } catch (Exception e) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                                             "Failed to resolve " + path + " in payload");
        }
    }

    public static synchronized long generateRandomNumber() {
        long minNumber = 1000000000l;
        long maxNumber = 9999999999l;
        SecureRandom random = new SecureRandom();
        // The range is 9999999999 - 1000000000 + 1 = 9000000000; a draw of 0.5 gives 4500000000,
        // so the result is 5500000000.
        long range = maxNumber - minNumber + 1;
        long fraction = (long)(range * random.nextDouble());
        return fraction + minNumber;
    }

    public static String getSummaryView(EntityType entityType) {
        return SUMMARY_VIEWS.get(entityType);
    }

    public static String getDetailsView(EntityType entityType) {
        return DETAILS_VIEWS.get(entityType);
    }
}

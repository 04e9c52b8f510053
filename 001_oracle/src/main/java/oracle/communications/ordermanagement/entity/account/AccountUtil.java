package oracle.communications.ordermanagement.entity.account;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.w3c.dom.Node;

/**
 * Static helpers shared by the account, address, billing profile and contact services: XPath field
 * lookup with a namespace-prefix fallback, random account numbers, and the view names used to
 * query each entity.
 */
public class AccountUtil {
    private static final String ACCOUNT_DETAILS_VIEW = "AccountQuery";
    private static final String ACCOUNT_SUMMARY_VIEW = "AccountSummaryQuery";

    private static final String ADDRESS_DETAILS_VIEW = "AddressQuery";
    private static final String ADDRESS_SUMMARY_VIEW = "AddressSummaryQuery";

    private static final String BILLING_PROFILE_DETAILS_VIEW = "BillingProfileQuery";
    private static final String BILLING_PROFILE_SUMMARY_VIEW = "BillingProfileSummaryQuery";

    private static final String CONTACT_DETAILS_VIEW = "ContactQuery";
    private static final String CONTACT_SUMMARY_VIEW = "ContactSummaryQuery";

    /**
     * A util method to parse node value from a xML node.
     * The path is tried as given and, if nothing is found, again without the "osm:" prefixes.
     * @param node - DOM Node
     * @param path - XPath to resolve filed
     * @return node value if present else null
     * @throws EntityManagerException if it can't resolve the value
     */
    public static String resolveField(Node node, String path)
        throws EntityManagerException {

        if (node == null) {
            return null;
        }

        try {
            // The first lookup uses the path exactly as given, so a payload whose elements carry
            // the "osm" prefix is matched here.
            Node accountNumNode = DomUtil.<Node>getSingleNode(node, path);
            if (accountNumNode != null) {
                return accountNumNode.getTextContent();
            }

            // The fallback strips every "osm:" from the path, so "./osm:accountNumber" becomes
            // "./accountNumber" and matches a payload without that prefix. A prefixed match always
            // wins over an unprefixed one.
            accountNumNode = DomUtil.<Node>getSingleNode(node, path.replaceAll("osm:", ""));
            if (accountNumNode == null) {
                return null;
            }

            return accountNumNode.getTextContent();
        } catch (Exception e) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                                             "Failed to resolve " + path + " in payload");
        }
    }

    /**
     * A util method to parse multiple occurrence of nodes from a xML of same type of child nodes.
     * It throws an exception when the path contain an invalid input.
     *
     * @param node - DOM Node
     * @param path - XPath to resolve filed
     * @return list of node values for the resolved XPath
     * @throws EntityManagerException if it can't resolve the value
     */
    public static ArrayList<String> resolveFields(Node node, String path) throws EntityManagerException {

        // A null node gives null rather than an empty list, so callers must check for both.
        if (node == null) {
            return null;
        }

        try {
            List<Node> accountNumNode = DomUtil.<Node>getNodeList(node, path);
            // The fallback runs only when the prefixed path matched nothing. Results from the two
            // forms are never merged.
            if (accountNumNode.isEmpty()) {
                accountNumNode = DomUtil.<Node>getNodeList(node, path.replaceAll("osm:", ""));
            }

            ArrayList<String> values = new ArrayList<>();

            for (Node n : accountNumNode) {
                values.add(n.getTextContent());
            }

            return values;
        } catch (Exception e) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                                             "Failed to resolve " + path + " in payload");
        }
    }

    /**
     * A methods which generate 10 digit long random numbers
     *
     * @return random number
     */
    public static synchronized long generateRandomNumber() {
        final long minNumber = 1000000000l;
        final long maxNumber = 9999999999l;

        SecureRandom rand = new SecureRandom();

        // nextDouble is exclusive of the top value, so the range is widened by one
        // to let maxNumber be reached
        long range = maxNumber - minNumber + 1;

        // Range is 9000000000. nextDouble() is below 1.0, so frac lies in [0, 8999999999] and
        // adding minNumber gives at most 9999999999.
        long frac = (long) (range * rand.nextDouble());

        long randomNumber = frac + minNumber;

        return randomNumber;
    }


    /**
     * A method which returns the view name used to retrieve details Account Entity
     *
     * @return  ACCOUNT_DETAILS_VIEW
     */
    public static String getAccountDetailsView() {
        return ACCOUNT_DETAILS_VIEW;
    }

    /**
     * A method which returns the view name used to retrieve summary view of Account Entity
     *
     * @return ACCOUNT_SUMMARY_VIEW
     */
    public static String getAccountSummaryView() {
        return ACCOUNT_SUMMARY_VIEW;
    }

    /**
     * A method which returns the view name used to retrieve details Address Entity
     *
     * @return ADDRESS_DETAILS_VIEW
     */
    public static String getAddressDetailsView() {
        return ADDRESS_DETAILS_VIEW;
    }

    /**
     * A method which returns the view name used to retrieve summary view of Address Entity
     *
     * @return ADDRESS_SUMMARY_VIEW
     */
    public static String getAddressSummaryView() {
        return ADDRESS_SUMMARY_VIEW;
    }

    /**
     * A method which returns the view name used to retrieve details BillingProfile Entity
     *
     * @return BILLING_PROFILE_DETAILS_VIEW
     */
    public static String getBillingProfileDetailsView() {
        return BILLING_PROFILE_DETAILS_VIEW;
    }

    /**
     * A method which returns the view name used to retrieve summary view of BillingProfile Entity
     *
     * @return BILLING_PROFILE_SUMMARY_VIEW
     */
    public static String getBillingProfileSummaryView() {
        return BILLING_PROFILE_SUMMARY_VIEW;
    }

    /**
     * A method which returns the view name used to retrieve details Contact Entity
     *
     * @return CONTACT_DETAILS_VIEW
     */
    public static String getContactDetailsView() {
        return CONTACT_DETAILS_VIEW;
    }

    /**
     * A method which returns the view name used to retrieve summary view of Contact Entity
     *
     * @return CONTACT_SUMMARY_VIEW
     */
    public static String getContactSummaryView() {
        return CONTACT_SUMMARY_VIEW;
    }
}

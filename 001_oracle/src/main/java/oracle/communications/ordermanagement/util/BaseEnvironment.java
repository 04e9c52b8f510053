/*
 * Keeps one product name in a static field shared by all callers, with static get and set methods.
 */
package oracle.communications.ordermanagement.util;

public class BaseEnvironment {
    /**
     * Stays null until setProductName is called.
     */
    private static String productName;

    public static String getProductName() {
        return productName;
    }

    public static void setProductName(String productName) {
        BaseEnvironment.productName = productName;
    }
}

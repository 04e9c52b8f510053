package oracle.communications.ordermanagement.metadata;

/**
 * Provider for a cartridges application view provider.
 * 
 */
public interface WorkgroupViewDef{

    /**
     * @return The workgroup mnemonic, can never be <code>null</code>
     */
    String getWorkgroupMnemonic();

    /**
     * @return The view mnemonic of the view, can never be <code>null</code>
     */
    String getViewMnemonic();

}

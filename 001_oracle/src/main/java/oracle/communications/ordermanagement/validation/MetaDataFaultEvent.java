/*
 * Fault event that also names a cartridge, its version, and an entity with its type. It formats
 * all six values with its own template from the shared fault event bundle. Instances can be made
 * only through create, since the constructor is private.
 */
package oracle.communications.ordermanagement.validation;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MetaDataFaultEvent extends FaultEvent
{
    /**
     * This template the fault event will be formatted to
     */
    private static final String FAULT_EVENT_TEMPLATE = "MetatdataFaultEventTemplate";


    private static final long serialVersionUID = -6573649904163402086L;


    private final String cartridgeName;
    private final String cartridgeVersion;
    private final String entityName;
    private final String entityType;

    private MetaDataFaultEvent(Object source, String severity, String description,
                               String cartridgeName, String cartridgeVersion, String entityName, String entityType)
    {
        super(source, severity, description);
        this.cartridgeName = cartridgeName;
        this.cartridgeVersion = cartridgeVersion;
        this.entityName = entityName;
        this.entityType = entityType;
    }

    /**
     * Overrides the base format so that the subclass template is used; both versions read the
     * bundle named by getFileBaseName.
     */
    @Override
    String format()
    {
        // Placeholder order is 0 severity, 1 description, 2 cartridge name, 3 cartridge version, 4
        // entity name and 5 entity type, and the template must use these indices.
        Object args[] = {getSeverity(), getDescription(), cartridgeName, cartridgeVersion, entityName, entityType};
        MessageFormat formatter = new MessageFormat("");
        String baseName = getFileBaseName();
        ResourceBundle outputs = ResourceBundle.getBundle(baseName, new Locale("en", "US")); // TODO: how do we get the locale?
        formatter.applyPattern(outputs.getString(FAULT_EVENT_TEMPLATE));
        return formatter.format(args);
    }

    /**
     * Passes every argument through to the private constructor unchanged.
     */
    public static MetaDataFaultEvent create(Object source, String severity, String description,
                                            String cartridgeName, String cartridgeVersion, String entityName, String entityType)
    {
        return new MetaDataFaultEvent(source, severity, description,
                cartridgeName, cartridgeVersion, entityName, entityType);
    }
}

/*
 * Base fault event that holds a severity and a description alongside its source. It renders itself
 * to text through a template from the FaultEvents resource bundle.
 */
package oracle.communications.ordermanagement.validation;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class FaultEvent extends EventObject
{
    private static final long serialVersionUID = -7286207192522865392L;
    private final String description;
    private final String severity;

    /**
     * Subclasses look up their own templates in this same bundle through getFileBaseName.
     */
    private static final transient String FILE_BASE_NAME = "FaultEvents";

    private static final transient String FAULT_EVENT_TEMPLATE = "FAULT_EVENT_TEMPLATE";

    public FaultEvent(Object source, String severity, String description)
    {
        super(source);
        this.severity = severity;
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSeverity()
    {
        return severity;
    }


    /**
     * @return the base name of the resource bundle holding the fault event templates
     */
    static String getFileBaseName()
    {
        return FILE_BASE_NAME;
    }

    /**
     * Called by EventLogger for each stored event while flushing. Fills placeholder 0 with the
     * severity and placeholder 1 with the description, using the US English bundle. A missing
     * bundle or key throws MissingResourceException.
     */
    String format()
    {
        Object args[] = {severity, description};
        MessageFormat formatter = new MessageFormat("");
        ResourceBundle outputs = ResourceBundle.getBundle(getFileBaseName(), new Locale("en", "US")); // TODO: how do we get the locale?
        formatter.applyPattern(outputs.getString(FAULT_EVENT_TEMPLATE));
        return formatter.format(args);
    }
}

/*
 * XML entity provider of type orchestrationModel. It unwraps each supplied
 * OrchestrationModelDocument into its OrchestrationModelType and publishes the result as one
 * read-only list. The list is replaced whole on each setXmlObjects call, so getOrchestrationModels
 * returns the latest snapshot, or an empty list before any data arrives.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Converts the provided XmlObjects to orchestrationModels
 * 
 */
public class OrchestrationModelProvider extends XmlEntityProvider {

    private static Log log = LogFactory.getLog(OrchestrationModelProvider.class);

    public static final String XML_TYPE = "orchestrationModel";

    /**
     * Starts as the shared empty list, so readers never see null before setXmlObjects runs.
     */
    private List<OrchestrationModelType> models = Collections.emptyList();

    OrchestrationModelProvider() {
        super(XML_TYPE);
    }

    @Override
    protected void setXmlObjects(final List<? extends XmlObject> data) {
        if (log.isTraceEnabled()) {
            log.trace("enter setXmlObjects");
        }

        final List<OrchestrationModelType> newRules = new ArrayList<OrchestrationModelType>();

        for (XmlObject obj : data) {
            // Each element must be an OrchestrationModelDocument; any other XmlObject throws
            // ClassCastException and leaves the previous list in place.
            newRules.add(((OrchestrationModelDocument) obj).getOrchestrationModel());
        }
        models = Collections.unmodifiableList(newRules);

        if (log.isTraceEnabled()) {
            log.trace("exit setXmlObjects");
        }
    }

    /**
     * Retrieves the List of all orchestration models, ensuring a unmodifiable list is returned. 
     * 
     * @return unmodifiable List of OrchestrationModelTypes 
     */
    public List<OrchestrationModelType> getOrchestrationModels() {
        return models;
    }
}

/*
 * Registers a provider under the XML type "orchestrationModel" and keeps the orchestration models
 * taken from the documents it is handed. setXmlObjects unwraps each document into its model and
 * replaces the stored list, which getOrchestrationModels then returns to callers.
 */
package oracle.communications.ordermanagement.orchestration.transformation.model;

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
 * This class is used to register the OrderTransformationModel as an XmlObject based provider.
 *
 */
public class OrderTransformationModelProvider extends XmlEntityProvider
{
    private static final Log LOG = LogFactory.getLog(OrderTransformationModelProvider.class);

    public static final String XML_TYPE = "orchestrationModel";

    /**
     * Starts as an empty list, so getOrchestrationModels returns an empty list rather than null
     * before any data is set.
     */
    private List<OrchestrationModelType> models = Collections.emptyList();

    public OrderTransformationModelProvider()
    {
        super(XML_TYPE);
    }

    /**
     * Set the XmlObjects.
     *
     * @param data List of XmlObjects to process.
     */
    @Override
    protected void setXmlObjects(List<? extends XmlObject> data)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("enter setXmlObjects");
        }
        List<OrchestrationModelType> newRules = new ArrayList<OrchestrationModelType>();
        for (XmlObject obj : data){
            // Each element must be an OrchestrationModelDocument; any other XmlObject fails the
            // cast with a ClassCastException.
            newRules.add(((OrchestrationModelDocument)obj).getOrchestrationModel());
        }
        // The whole list is replaced by a read-only view, so callers cannot add to or remove from
        // the stored models.
        this.models = Collections.unmodifiableList(newRules);
        if (LOG.isTraceEnabled())
        {
            LOG.trace("exit setXmlObjects");
        }
    }
    
    public List<OrchestrationModelType> getOrchestrationModels()
    {
        return this.models;
    }
}

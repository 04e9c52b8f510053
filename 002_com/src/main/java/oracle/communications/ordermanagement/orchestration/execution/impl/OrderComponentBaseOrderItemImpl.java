/*
 * Holds the per-component fulfillment status of one order item: the component id, a database id
 * set after creation, the current fulfillment and processing states, the last external state and
 * description reported for it, and the order component specs it was decomposed against. The spec
 * references are transient and are rebuilt on deserialization from a serializable list of
 * qualified names that the constructor computes, so the two lists must stay in step.
 * setExternalState raises a translation-required flag whenever the external state or description
 * really changes, and setFulfillmentState lowers it, so callers record a raw external state first
 * and then store its translated fulfillment state.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class OrderComponentBaseOrderItemImpl implements OrderComponentBaseOrderItem
{
    private static final long serialVersionUID = 2370592545175971894L;

    private final Long componentId;

    private Long orderComponentOrderItemId;

    private FulfillmentState fulfillmentState = FulfillmentState.NO_STATE;

    private OrderComponentOrderItemProcessingState processingState =
            OrderComponentOrderItemProcessingState.NOT_STARTED;

    private String externalState;

    private String externalStateDescription;

    private boolean translationRequired;

    /**
     * Not serialized; readObject rebuilds it from orderComponentSpecNames, so after
     * deserialization the entries are new XML bean references carrying only a name and a
     * namespace.
     */
    private transient List<OrderComponentSpecRef> orderComponentSpecs;

    /**
     * Serializable mirror of orderComponentSpecs as namespace plus local name; it stays null when
     * the constructor gets a null or empty spec list, and then readObject leaves
     * orderComponentSpecs null too.
     */
    private List<QName> orderComponentSpecNames;

    /* Assigned only once; empty keys are ignored. */
    private String componentKey = null;

    public OrderComponentBaseOrderItemImpl(Long componentId, List<OrderComponentSpecRef> orderComponentSpecs)
    {
        this.componentId = componentId;
        this.orderComponentSpecs = orderComponentSpecs;
        // A null or empty list leaves orderComponentSpecNames null, while orderComponentSpecs
        // keeps whatever was passed, so an empty list becomes null after a serialization round
        // trip.
        if(CollectionUtils.isNotEmpty(orderComponentSpecs))
        {
            orderComponentSpecNames = new ArrayList<QName>();
            for(OrderComponentSpecRef orderComponentSpec : orderComponentSpecs)
            {
                orderComponentSpecNames.add(new QName(orderComponentSpec.getNamespace(),orderComponentSpec.getName()));
            }
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Restores all non-transient fields first, because the loop below needs
        // orderComponentSpecNames to be populated.
        in.defaultReadObject();
        if(CollectionUtils.isNotEmpty(orderComponentSpecNames))
        {
            orderComponentSpecs = new ArrayList<OrderComponentSpecRef>();
            for(QName orderComponentSpecName : orderComponentSpecNames)
            {
                // Each restored reference is created with the shared parse options and given only
                // the name and namespace saved in the QName; any other content of the first
                // reference is not carried over.
                OrderComponentSpecRef orderComponentSpecRef = OrderComponentSpecRef.Factory.newInstance(XmlEntityProvider.XMLBEAN_PARSE_OPTIONS);
                orderComponentSpecRef.setName(orderComponentSpecName.getLocalPart());
                orderComponentSpecRef.setNamespace(orderComponentSpecName.getNamespaceURI());
                orderComponentSpecs.add(orderComponentSpecRef);
            }
            
        }
    }
    
    public Long getComponentId()
    {
        return componentId;
    }
    
    public void setComponentKey(String componentKey){
        // Null keys are ignored as well, and a later different key never replaces the first, e.g.
        // setComponentKey("a") then setComponentKey("b") leaves "a".
        if(componentKey != null && componentKey.length() > 0 && this.componentKey == null){
            this.componentKey = componentKey;
        }
    }
    
    public String getComponentKey(){
        // Callers never see null: an unset key reads as an empty string.
        return componentKey != null ? componentKey : ""; 
    }

    public List<OrderComponentSpecRef> getOrderComponentSpecs()
    {
        return orderComponentSpecs;
    }

    public String getExternalState()
    {
        return this.externalState;
    }

    public String getExternalStateDescription()
    {
        return externalStateDescription;
    }

    public void setExternalState(String externalState, String externalStateDescription)
    {
        // A blank external state makes the whole call do nothing, including the description, so a
        // description cannot change without a non-blank state.
        if(StringUtils.isNotBlank(externalState)){
	        if(!externalState.equals(this.externalState)){
	            this.externalState = externalState;
	            setTranslationRequired(true);
	        }
	        // A null description keeps the previous one; each real change of state or description
	        // flags translation, while repeating the same values leaves the flag as it was.
	        if(externalStateDescription != null && !externalStateDescription.equals(this.externalStateDescription))
	        {
	            this.externalStateDescription = externalStateDescription;
	            setTranslationRequired(true);
	        }
        }
    }

    /**
     * Package-private; OrderComponentOrderItem reads it to decide whether the stored fulfillment
     * state must be recomputed.
     */
    boolean isTranslationRequired()
    {
        return translationRequired;
    }

    protected void setTranslationRequired(boolean flag)
    {
        this.translationRequired = flag;
    }

    public void setFulfillmentState(FulfillmentState state)
    {
        // A null or equal state keeps the current one, but the flag below is cleared either way,
        // so even a call with null marks the item as translated.
        if((state != null) && !(fulfillmentState.equals(state)))
        {
            fulfillmentState = state;
        }
        /* clear the translation required flag */
        this.translationRequired = false;
    }

    public FulfillmentState getCurrentFulfillmentState()
    {
        return fulfillmentState;
    }

    public OrderComponentOrderItemProcessingState getProcessingState()
    {
        return processingState;
    }

    public void setProcessingState(OrderComponentOrderItemProcessingState processingState)
    {
        this.processingState = processingState;
    }

    public void setOrderComponentOrderItemId(Long id)
    {
        this.orderComponentOrderItemId = id;
    }

    public Long getOrderComponentOrderItemId()
    {
        return this.orderComponentOrderItemId;
    }

}

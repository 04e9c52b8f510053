package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.compare.OtmReferenceAwareOrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitor;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.request.OrderNodeModification;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OtmProcessor;
import oracle.communications.ordermanagement.orchestration.generation.TransformedOrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationManager;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Transforms source order items through OTM for a provider function and, when requested,
 * merges the transformed items into the current order data.
 */
public class OtmGeneratorImpl {
    /**
     * Shared logger; every dump and per-item trace below runs only when debug logging is enabled.
     */
    private static final Log LOG = LogFactory.getLog(OtmGeneratorImpl.class);

    // The name of the provider function to invoke.
    private final String providerFunctionName;

    private final String providerFunctionNamespace;        // The namespace of the provider function to invoke.
    private final OrchestrationPlanOutputType generatedOrchestrationPlan;
    private final boolean updateOrder;                    // when true, the current order is updated with the OTM results.

    private final MetaData metaData;
    private final Model model;

    // declare variable to keep source order items.
    private final NodeList sourceOrderItems;

    // declare variable to keep output type as OTM items.
    private TransformedOrderItems otmResults;
    private final TaskContext taskContext;
    private Map<Long, String> submittedSourceIndexes;        // source index to source id of the submitted items
    private final Document currentOrder;
    private final OrchestrationPlan orchestrationPlan;

    /**
     * Implementation of the ProviderFunctionHolder interface.
     */
    public class ProviderFunctionHolderImpl implements ProviderFunctionHolder {
        private Map<Long, String> submittedSourceIndexes;    // source index to source id of the submitted items
        private Map<String, String> targetToSourceMap;        // the targetId,sourceId map members
        private Set<Long> transformedOrderItemIndexes;        // transformed Order Index members
        private String providerFunctionNamespace;            // the namespace of the provider function.
        private String providerFunctionName;

        /**
         * @param submittedSourceIndexes the submitted Source Indexes map to set.
         */
        @Override
        public void setSubmittedSourceIndexes(Map<Long, String> submittedSourceIndexes) {
            this.submittedSourceIndexes = submittedSourceIndexes;
        }

        /**
         * @return the submitted Source Indexes map
         */
        @Override
        public Map<Long, String> getSubmittedSourceIndexes() {
            return submittedSourceIndexes;
        }

        /**
         * @param map the OTM target Id to source Id map to set.
         */
        @Override
        public void setTargetToSourceMap(Map<String, String> map) {
            this.targetToSourceMap = map;
        }

        /**
         * @return the target map with targetId, sourceId map members
         */
        @Override
        public Map<String, String> getTargetToSourceMap() {
            return targetToSourceMap;
        }

        @Override
        public String getProviderFunctionNamespace() {
            return providerFunctionNamespace;
        }

        @Override
        public String getProviderFunctionName() {
            return providerFunctionName;
        }

        @Override
        public void setProviderFunction(String providerFunctionNamespace, String providerFunctionName) {
            this.providerFunctionNamespace = providerFunctionNamespace;
            this.providerFunctionName = providerFunctionName;
        }

        /**
         * @return all the current order Items which are transformed
         */
        @Override
        public Set<Long> getTransformedOrderItemIndexes() {
            return this.transformedOrderItemIndexes;
        }

        /**
         * Set all the current OrderItem indexes which are transformed
         *
         * @param orderItemIndexes all the Orderitems that are transformed
         */
        @Override
        public void setTransformedOrderItemIndexes(Set<Long> orderItemIndexes) {
            this.transformedOrderItemIndexes = orderItemIndexes;
        }
    }

    /**
     * Interface to keep holder object used to get source index and transformedOrderItemIndexes indexes
     */
    public interface ProviderFunctionHolder {
        void setSubmittedSourceIndexes(Map<Long, String> submittedSourceIndexes);

        Map<Long, String> getSubmittedSourceIndexes();

        void setTargetToSourceMap(Map<String, String> map);

        Map<String, String> getTargetToSourceMap();

        String getProviderFunctionNamespace();

        String getProviderFunctionName();

        void setProviderFunction(String providerFunctionNamespace, String providerFunctionName);


        Set<Long> getTransformedOrderItemIndexes();

        void setTransformedOrderItemIndexes(Set<Long> orderItemIndexes);
    }

    private Model getModel() {
        return model;
    }

    private MetaData getMetaData() {
        return metaData;
    }

    private OrchestrationPlanOutputType getGeneratedOrchestrationPlan() {
        return generatedOrchestrationPlan;
    }

    /**
     * OtmGeneratorImpl constructor.
     *
     * @param generatedOrchestrationPlan       the generated Orchestration Plan
     * @param metaData                         Order metaData
     * @param model                            the OTM Model to be used.
     * @param orderItems                       the source order items.
     * @param providerFunctionName             the name of the provider function.
     * @param providerFunctionNamespace        the namespace of the provider function.
     * @param updateOrder                      whether the current order is updated after calling the provider function.
     * @param taskContext                      the OMS TaskContext object used by other API.
     * @param currentOrder                     the current order in XML Document format.
     * @param orchPlan                         the orchestration plan that contains the order components and order items.
     */
    public OtmGeneratorImpl(OrchestrationPlanOutputType generatedOrchestrationPlan, MetaData metaData, Model model, NodeList orderItems,
                            String providerFunctionName, String providerFunctionNamespace, boolean updateOrder, TaskContext taskContext, Document currentOrder, OrchestrationPlan orchPlan) {
        // Only metaData and taskContext are checked here. The other arguments may be null, and any
        // such null only shows up once execute() uses it.
        Validate.notNull(metaData);
        Validate.notNull(taskContext);
        this.generatedOrchestrationPlan = generatedOrchestrationPlan;
        this.metaData = metaData;
        this.model = model;
        this.sourceOrderItems = orderItems;
        this.providerFunctionName = providerFunctionName;
        this.providerFunctionNamespace = providerFunctionNamespace;
        this.updateOrder = updateOrder;
        this.taskContext = taskContext;
        this.currentOrder = currentOrder;
        this.orchestrationPlan = orchPlan;
    }

    /**
     * Execute OTM transformation process to generate the OTM model instances and update the current order with the returned OTM instances.
     *
     * @throws TransformationException        the TransformationManager exceptions.
     * @throws OMSException                   the core OMSException found within OMS API
     * @throws SAXException                   exception parsing Document from XML String
     */
    public void execute() throws TransformationException, OMSException, SAXException, OrchestrationExecutionException, JaxenException {
        // Reject an empty or null input before any OTM work starts, so nothing is transformed and
        // the order is not touched.
        if (sourceOrderItems == null || sourceOrderItems.getLength() == 0) {
            throw new TransformationException("Source order items is null or empty");
        }

        //Invoke OTM and get back the transformed order items.

        this.otmResults = invokeOTM(sourceOrderItems);

        // Update 'current order' only when necessary.
        if (updateOrder && otmResults != null && !otmResults.isEmpty()) {
            updateOrder();

            // Writes the merged order to a file in the working directory. For order 1234 the file
            // is "1234GetMergedCurrentOrderData.xml", and each run overwrites it.
            if (LOG.isDebugEnabled()) {
                dumpMergedOrder();
            }
        }
    }

    /**
     * Retrieve the OTM results in the form of NodeList of type OrchestrationPlanOutputType.
     *
     * @return NodeList of type OrchestrationPlanOutputType.
     * @throws XmlException exception converting OTM result to OrchestrationProviderFunctionPlan XmlObject.
     */
    public NodeList getResults() throws XmlException {
        // Returns the results of the last execute(). otmResults stays unset until invokeOTM has
        // run.
        return new TransformedOrderItemConverter().toOPGOutputPlan(otmResults);
    }

    private TransformedOrderItems invokeOTM(NodeList inputOrderItems) throws TransformationException, OrchestrationExecutionException, JaxenException, OMSException {
        // Reference to the provider function to execute
        ProviderFunctionRefType providerFunctionRef = ProviderFunctionRefType.Factory.newInstance();
        providerFunctionRef.setName(this.providerFunctionName);
        providerFunctionRef.setNamespace(this.providerFunctionNamespace);


        // Convert the source order items into OTM order items
        OtmGeneratorUtil genUtil = new OtmGeneratorUtil();

        // Executable items and the current order's line id to index map let the converter tie each
        // source item back to its place in the current order.
        Map<Long, OrderItem> executableItems = genUtil.getExecuteableItems(orchestrationPlan);
        Map<String, Long> currentOrderLineIdToIndex = genUtil.getCurrentOrderLineIdToIndexMap(currentOrder, orchestrationPlan, getModel());
        OrderItemConverter converter = new OrderItemConverter(getMetaData(), getGeneratedOrchestrationPlan(), inputOrderItems, executableItems, currentOrderLineIdToIndex);

        // A fresh processor is built for every call. The model and cartridge must be set before
        // transform() runs.
        OtmProcessor proc = new OtmProcessor(OrderTransformationManager.makeInstance());
        proc.setModel(getModel());
        proc.setCartridgeId(SolutionContext.getSolutionContext());

        proc.setSourceItemsAsOtm(converter.getOrderItems());
        TransformedOrderItems outputItems = proc.transform(providerFunctionRef);
        // Read only after transform(). This field is what updateOrder() hands to the holder, so
        // execute() must call invokeOTM before updateOrder().
        submittedSourceIndexes = converter.getSubmittedSourceIndexes();

        for (MappedOrderItem o : outputItems.asOtmItems()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(" OTM mapped item " + XMLHelper.asXML(o.getElement()));
            }
        }
        return outputItems;
    }

    /**
     * @return orchestrationPlan
     */
    private OrchestrationPlan getOrchestrationPlan() {
        return orchestrationPlan;
    }

    /**
     * Builds the update for one provider function and merges it into the stored order. It relies
     * on otmResults and submittedSourceIndexes, which invokeOTM sets.
     */
    private void updateOrder() throws OMSException, SAXException, OrchestrationExecutionException, JaxenException {
        // Update 'current order' with the resultant OTM items
        OtmGeneratorUtil generatorUtil = new OtmGeneratorUtil();

        generatorUtil.getTargetLineIdToSource(currentOrder);
        // Indexes of the current order items this provider function has already transformed for
        // this order. The comparison visitor gets them through the holder.
        Set<Long> transformedOrderItemsByProvFunc = generatorUtil.getTransformedOrderItems(providerFunctionName,
                providerFunctionNamespace, taskContext.getOrderId());
        // The mappings are keyed by provider function QName. The lookup further down uses the same
        // namespace and name, and if this function has no entry the holder gets a null target map.
        Map<QName, Map<String, String>> providerFunctionMappings = generatorUtil.getTargetLineIdToSource(currentOrder);
        Map<Long, String> componentKeys = generatorUtil.getComponentKeys(currentOrder);
        // The property that carries the line id, found from the model and the OTM results. The
        // visitor uses it to match order lines.
        String lineIdPropertyName = generatorUtil.getLineIdPropertyName(getModel(), this.otmResults);
        ProviderFunctionHolder holder = new ProviderFunctionHolderImpl();
        // Must be built from the same namespace and name used to key providerFunctionMappings, or
        // the lookup below finds nothing.
        QName providerFunctionQname = new QName(providerFunctionNamespace, providerFunctionName);
        // map the source order Item and the source Id.
        holder.setSubmittedSourceIndexes(submittedSourceIndexes);

        //map the target Id to source Id of this provider function.
        holder.setTargetToSourceMap(providerFunctionMappings.get(providerFunctionQname));

        //  map the provider function name and name space.
        holder.setProviderFunction(providerFunctionNamespace, providerFunctionName);

        //  map the indexes of the order items transformed by this provider function
        holder.setTransformedOrderItemIndexes(transformedOrderItemsByProvFunc);

        // dumpProvHolder walks the holder collections (skipping a null target-to-source map), so it
        // only runs at debug level.
        if (LOG.isDebugEnabled()) {
            dumpProvHolder(holder);
        }

        List<OrderComponent> components = getOrchestrationPlan().getOrderComponents();
        // Components and component keys from the current order let the proxy place each OTM result
        // under the matching order component.
        OtmProxyOrderGenerator proxy = new OtmProxyOrderGenerator(generatedOrchestrationPlan, getMetaData(), model, components, componentKeys);

        Element parentElem = proxy.generateUpdatedNodesElement(this.otmResults);

        if (LOG.isDebugEnabled()) {
            dumpOtmProxyOrderUpdate(parentElem);
        }

        // The merge runs under the task's order id and user, so changes go to the order this task
        // is processing.
        merge(parentElem, taskContext.getOrderId(), taskContext, holder, lineIdPropertyName);

    }

    private void merge(Element updatedNodesElement, long orderID,
                       TaskContext taskContext, ProviderFunctionHolder holder, String lineIdPropertyName) throws SAXException,
            OMSException {

        // Serializing and reparsing turns the element into its own Document, so the tag search
        // below only sees the generated update.
        String xml = XMLHelper.asXML(updatedNodesElement);
        Document doc = null;
        doc = XMLHelper.parseText(xml, true, false, false);

        // Only the first UpdatedNodes element is used. It is cast to Element for the comparison.
        NodeList nl = doc.getElementsByTagName("UpdatedNodes");
        Node updateNode = nl.item(0);

        // A reference-aware visitor uses the holder's maps to turn the comparison into order data
        // modifications keyed by line id.
        UpdateOrderComparisonVisitor visitor = new OtmReferenceAwareOrderComparisonVisitor(orderID, holder,lineIdPropertyName);
        long viewID = 0L;

        // Compares the update against the stored order for this user and order id. Differences
        // collect in the visitor rather than being applied here.
        UpdateOrderProcessor.compareOrders((Element) updateNode, visitor,
                taskContext.getUser(), orderID, null, viewID, null);

        List<OrderNodeModification> dataChangeList = visitor
                .getOrderDataUpdates();

        // The collected modifications are applied in one call under the task's user.
        OtmOrderUpdater otmUpdater = new OtmOrderUpdater();
        otmUpdater.updateOrder(taskContext, taskContext.getUser(), dataChangeList);
    }

    private void dumpMergedOrder() {

        // Only failures to read the order or write the file are caught and logged. This debug dump
        // therefore never aborts execute() for those errors.
        try {
            int orderDataFormat = 8;

            Order order = OrderViewAndData.getCurrentOrder(orderDataFormat,
                    getMetaData(), taskContext.getOrderId(), taskContext.getUser());
            Document doc = order.getOrderDataAsDom();
            // Relative name, so the file lands in the process working directory.
            String fileName = taskContext.getOrderId() + "GetMergedCurrentOrderData.xml";

            File file = new File(fileName);
            try (Writer output = new BufferedWriter(new FileWriter(file))) {
                output.append(XMLHelper.asXML(doc));
                output.flush();
            }
        } catch (IOException e) {
            LOG.error("Cannot save merged order to filesystem", e);
        } catch (OMSException e) {
            LOG.error("Cannot save merged order to filesystem", e);
        }
    }

    private void dumpOtmProxyOrderUpdate(Element parentElem) {
        try {
            // For order 1234 the file is "1234_OtmProxyOrderUpdate.xml" in the working directory.
            // Each run overwrites it.
            String fileName = taskContext.getOrderId() + "_OtmProxyOrderUpdate.xml";
            File file = new File(fileName);
            try (Writer output = new BufferedWriter(new FileWriter(file))) {
                output.append(XMLHelper.prettyPrintXML(parentElem));
                output.flush();
                LOG.debug("OTM Proxy Order Output is available at: " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            LOG.error("Cannot save OTM Proxy Order to filesystem", e);
        }
    }

    /**
     * Logs each submitted source index to source id pair, then each target id to source id pair,
     * then every transformed item index.
     */
    private void dumpProvHolder(ProviderFunctionHolder holder) {
        for (Map.Entry<Long, String> entry : holder
                .getSubmittedSourceIndexes().entrySet()) {
            LOG.debug(" sourceIndex :" + entry.getKey() + " sourceId :"
                    + entry.getValue());
        }
        if (holder.getTargetToSourceMap() != null) {
            for (Map.Entry<String, String> entry : holder
                    .getTargetToSourceMap().entrySet()) {
                LOG.debug(" targetId :" + entry.getKey() + " sourceId :"
                        + entry.getValue());
            }
        }

        for (Long index : holder.getTransformedOrderItemIndexes()) {
            LOG.debug(" transformedOrderItemIndex  = " + index);
        }

    }
}

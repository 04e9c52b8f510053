/*
 * Runs source order items through a provider-function transformation and, for update operations,
 * merges the transformed items back into the stored order. execute checks the input, then
 * invokeOTM converts the items using the orchestration plan and current order, transforms them,
 * and keeps the converter's submitted source indexes. If the update flag is set and results exist,
 * updateOrder collects mappings from the current order into a holder, builds an updated-nodes
 * element, and merge compares it with the stored order and applies the changes. getResults
 * converts whatever execute stored, so it depends on execute having run first.
 */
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
 * One instance handles one transformation pass; state filled in by execute is read later by
 * updateOrder and getResults.
 */
public class OtmGeneratorImpl {
    private static final Log LOG = LogFactory.getLog(OtmGeneratorImpl.class);

    /**
     * Groups the per-provider-function data that merge hands to the reference-aware comparison
     * visitor: submitted source indexes, target-to-source line mapping, the function's name and
     * namespace, and already transformed item indexes.
     */
    public interface ProviderFunctionHolder {
        void setSubmittedSourceIndexes(Map<Long, String> submittedSourceIndexes);

        Map<Long, String> getSubmittedSourceIndexes();

        void setTargetToSourceMap(Map<String, String> mapping);

        Map<String, String> getTargetToSourceMap();

        String getProviderFunctionNamespace();

        String getProviderFunctionName();

        void setProviderFunction(String namespace, String providerFunctionName);

        Set<Long> getTransformedOrderItemIndexes();

        void setTransformedOrderItemIndexes(Set<Long> orderItemIndexes);
    }

    /**
     * Mutable holder whose setters store the given references directly and whose getters return
     * them. As a non-static inner class it needs an enclosing generator, which updateOrder
     * supplies.
     */
    public class ProviderFunctionHolderImpl implements ProviderFunctionHolder {

        @Override
        public void setSubmittedSourceIndexes(Map<Long, String> submittedSourceIndexes) {
            this.submittedSourceIndexes = submittedSourceIndexes;
        }

        @Override
        public Map<Long, String> getSubmittedSourceIndexes() {
            return this.submittedSourceIndexes;
        }

        @Override
        public void setTargetToSourceMap(Map<String, String> mapping) {
            this.targetToSourceMap = mapping;
        }

        @Override
        public Map<String, String> getTargetToSourceMap() {
            return this.targetToSourceMap;

        }

        @Override
        public String getProviderFunctionNamespace() {
            return this.providerFunctionNamespace;
        }

        @Override
        public String getProviderFunctionName() {
            return this.providerFunctionName;
        }

        @Override
        public void setProviderFunction(String namespace, String providerFunctionName) {
            this.providerFunctionNamespace = namespace;
            this.providerFunctionName = providerFunctionName;
        }

        @Override
        public Set<Long> getTransformedOrderItemIndexes() {
            return transformedOrderItemIndexes;
        }

        @Override
        public void setTransformedOrderItemIndexes(Set<Long> orderItemIndexes) {
            this.transformedOrderItemIndexes = orderItemIndexes;
        }

        /**
         * All holder fields stay null until their setters run; updateOrder sets every one before
         * the holder is used.
         */
        private Map<Long, String> submittedSourceIndexes;
        private Map<String, String> targetToSourceMap;
        private Set<Long> transformedOrderItemIndexes;
        private String providerFunctionNamespace;
        private String providerFunctionName;

    }

    private final String providerFunctionName;
    private final String providerFunctionNamespace;
    /**
     * Plan passed to both the item converter and the proxy order generator, so both work from the
     * same plan.
     */
    private final OrchestrationPlanOutputType generatedOrchestrationPlan;
    /**
     * When false, execute only stores transformation results and never touches the stored order.
     */
    private final boolean updateOrder;
    private final MetaData metaData;
    private final Model model;
    /**
     * Items as they were before transformation; execute rejects null or an empty list.
     */
    private final NodeList sourceOrderItems;
    /**
     * Null until execute runs invokeOTM; getResults and updateOrder read it afterwards.
     */
    private TransformedOrderItems otmResults;
    private final TaskContext taskContext;
    //contains two types of source indexes:
    // one is the actual index of source transformed order item element (added upon OSSOtmSourceMessageBean submission)
    // second one is auto generate index for source item that was not transformed is submitted to OTM
    private Map<Long, String> submittedSourceIndexes;
    /**
     * DOM of the order as it stands now, read for line-id indexes, component keys and existing
     * target-to-source mappings.
     */
    private final Document currentOrder;
    /**
     * Supplies executable items for the converter and order components for the proxy generator.
     */
    private final OrchestrationPlan orchestrationPlan;

    /**
     * Otm Generator constructor.
     * 
     * @param generatedOrchestrationPlan an input orchestration plan
     * @param metaData order's metadata
     * @param model current model
     * @param orderItems source order items (before transformation)
     * @param providerFunctionName provider function used for transformation
     * @param providerFunctionNamespace provider function namespace
     * @param updateOrderOperation flag that determines how to treat result's order items
     * @param taskContext current order task context
     * @param currentOrder current order
     */
    public OtmGeneratorImpl(OrchestrationPlanOutputType generatedOrchestrationPlan, MetaData metaData,
            Model model, NodeList orderItems,
            String providerFunctionName, String providerFunctionNamespace,
            boolean updateOrderOperation, TaskContext taskContext, Document currentOrder,
            OrchestrationPlan orchestrationPlan) {
        // Validate.notNull throws NullPointerException for a null metadata or task context; the
        // other arguments are not checked here.
        Validate.notNull(metaData);
        Validate.notNull(taskContext);

        this.generatedOrchestrationPlan = generatedOrchestrationPlan;
        this.metaData = metaData;
        this.model = model;
        this.sourceOrderItems = orderItems;
        this.providerFunctionName = providerFunctionName;
        this.providerFunctionNamespace = providerFunctionNamespace;
        this.updateOrder = updateOrderOperation;
        this.taskContext = taskContext;
        this.currentOrder = currentOrder;
        this.orchestrationPlan = orchestrationPlan;
    }

    /**
     * Fixed order: transform first, then merge, because the merge needs both otmResults and
     * submittedSourceIndexes, which invokeOTM sets.
     */
    public void execute() throws TransformationException, OMSException, SAXException,
            OrchestrationExecutionException, JaxenException {
        // Failing here, before anything else, means an empty NodeList never reaches the
        // transformation processor.
        if (sourceOrderItems == null || sourceOrderItems.getLength() == 0) {
            throw new TransformationException("Source order items is null or empty");
        }
        otmResults = invokeOTM(sourceOrderItems);
        // Merging is skipped when the flag is off or when the transformation returned nothing, so
        // an empty result never changes the stored order.
        if (updateOrder && otmResults != null && ! otmResults.isEmpty()) {
            updateOrder();
            // dump the merged order to filesystem
            if (LOG.isDebugEnabled()) {
                // Runs after the merge, so the written file shows the order with the transformed
                // items applied.
                dumpMergedOrder();
            }
        }
    }

    /**
     * Converts the stored results into the plan-generation output form; it relies on execute
     * having set otmResults.
     */
    public NodeList getResults() throws XmlException {
        return new TransformedOrderItemConverter().toOPGOutputPlan(otmResults);
    }

    /**
     * Builds the provider-function reference and the converter input, runs the transform, and
     * records which source indexes were submitted.
     */
    private TransformedOrderItems invokeOTM(NodeList inputOrderItems) throws TransformationException,
            OrchestrationExecutionException, JaxenException, OMSException {
        ProviderFunctionRefType providerFunctionRef = ProviderFunctionRefType.Factory.newInstance();
        providerFunctionRef.setName(providerFunctionName);
        providerFunctionRef.setNamespace(providerFunctionNamespace);

        OtmGeneratorUtil genUtil = new OtmGeneratorUtil();
        // Executable items keyed by index, plus a map from current-order line id to index, let the
        // converter relate incoming items to lines already in the order.
        Map<Long, OrderItem> executableItems = genUtil.getExecuteableItems(orchestrationPlan);
        Map<String, Long> currentOrderLineIdToIndex = genUtil.getCurrentOrderLineIdToIndexMap(
                currentOrder, orchestrationPlan, getModel());

        OrderItemConverter converter = new OrderItemConverter(getMetaData(),
                getGeneratedOrchestrationPlan(),
                inputOrderItems, executableItems, currentOrderLineIdToIndex);
        // Model, cartridge id and source items are set on the processor before transform is
        // called.
        OtmProcessor proc = new OtmProcessor(OrderTransformationManager.makeInstance());
        proc.setModel(this.getModel());
        proc.setCartridgeId(SolutionContext.getSolutionContext());
        proc.setSourceItemsAsOtm(converter.getOrderItems());

        TransformedOrderItems outputItems = proc.transform(providerFunctionRef);
        // Read after transform and stored in a field, because updateOrder later passes these
        // indexes to the holder.
        submittedSourceIndexes = converter.getSubmittedSourceIndexes();

        // This loop only logs each mapped item and leaves outputItems unchanged.
        for (MappedOrderItem o : outputItems.asOtmItems()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(" OTM mapped item " + XMLHelper.asXML(o.getElement()));
            }
        }
        return outputItems;
    }

    private Model getModel() {
        return this.model;
    }

    private MetaData getMetaData() {
        return this.metaData;
    }

    private OrchestrationPlanOutputType getGeneratedOrchestrationPlan() {
        return this.generatedOrchestrationPlan;
    }

    private OrchestrationPlan getOrchestrationPlan() {
        return this.orchestrationPlan;
    }

    /**
     * Builds the holder from the current order's data, generates the updated-nodes element from
     * otmResults, and merges it into the stored order.
     */
    private void updateOrder() throws OMSException, SAXException, OrchestrationExecutionException,
            JaxenException {
        OtmGeneratorUtil generatorUtil = new OtmGeneratorUtil();

        generatorUtil.getTargetLineIdToSource(currentOrder);
        // get current transformed updated order items
        Set<Long> transformedOrderItemsByProvFunc = generatorUtil.getTransformedOrderItems(
                providerFunctionName, providerFunctionNamespace, taskContext.getOrderId());
        // get orderLineId to target Line Id map before the order update
        Map<QName, Map<String, String>> providerFunctionMappings = generatorUtil.getTargetLineIdToSource(currentOrder);
        // Component keys by index let the proxy generator place updated items under the right
        // order components.
        Map<Long, String> componentKeys = generatorUtil.getComponentKeys(currentOrder);
        // Property the comparison visitor uses to match line ids between transformed and stored
        // items.
        String lineIdPropertyName = generatorUtil.getLineIdPropertyName(getModel(), otmResults);

        ProviderFunctionHolder holder = new ProviderFunctionHolderImpl();
        QName providerFunctionQname = new QName(providerFunctionNamespace, providerFunctionName);

        holder.setSubmittedSourceIndexes(submittedSourceIndexes);
        // Map.get returns null when this function has no entry, so the holder can carry a null
        // target-to-source map.
        holder.setTargetToSourceMap(providerFunctionMappings.get(providerFunctionQname));
        holder.setProviderFunction(providerFunctionNamespace, providerFunctionName);
        holder.setTransformedOrderItemIndexes(transformedOrderItemsByProvFunc);

        // dumpProvHolder skips a null target-to-source map, but relies on the other two holder
        // collections being non-null when debug logging is on.
        if (LOG.isDebugEnabled()) {
            dumpProvHolder(holder);
        }

        List<OrderComponent> components = getOrchestrationPlan().getOrderComponents();
        OtmProxyOrderGenerator proxy = new OtmProxyOrderGenerator(
                generatedOrchestrationPlan,
                getMetaData(),
                model, components, componentKeys);

        // Element holding the updated nodes to merge; it is written to a file first when debug
        // logging is on.
        Element parentElem = proxy.generateUpdatedNodesElement(otmResults);
        if (LOG.isDebugEnabled()) {
            dumpOtmProxyOrderUpdate(parentElem);
        }

        merge(parentElem, taskContext.getOrderId(), taskContext, holder, lineIdPropertyName);

    }

    /**
     * Serializes the element to text and parses it into a separate Document, then compares its
     * first UpdatedNodes element with the stored order and applies the changes the visitor
     * collected.
     */
    private void merge(Element updatedNodesElement, long orderID, TaskContext taskContext,
            ProviderFunctionHolder holder, String lineIdPropertyName) throws SAXException,
            OMSException {

        String xml = XMLHelper.asXML(updatedNodesElement);
        Document doc = null;
        doc = XMLHelper.parseText(xml, true, false, false);

        // getElementsByTagName returns matches in document order, so item(0) is the first
        // UpdatedNodes element.
        NodeList nl = doc.getElementsByTagName("UpdatedNodes");
        Node updateNode = nl.item(0);
        // The visitor gets the holder so comparison can take source indexes and target-to-source
        // references into account.
        UpdateOrderComparisonVisitor visitor = new OtmReferenceAwareOrderComparisonVisitor(orderID,
                holder, lineIdPropertyName);

        long viewID = 0;
        UpdateOrderProcessor
                .compareOrders((Element) updateNode, visitor, taskContext.getUser(), orderID,
                        null, viewID, null);

        // Read only after compareOrders has run, because the visitor gathers modifications while
        // the comparison walks the nodes.
        List<OrderNodeModification> dataChangeList = visitor.getOrderDataUpdates();
        OtmOrderUpdater otmUpdater = new OtmOrderUpdater();
        otmUpdater.updateOrder(taskContext, taskContext.getUser(), dataChangeList);

    }

    /**
     * Loads the current order after the merge and writes it as XML to a file named after the order
     * id, for example 1234GetMergedCurrentOrderData.xml for order 1234. Failures are logged and
     * not rethrown, so debug output never stops execute.
     */
    private void dumpMergedOrder() {
        Writer output = null;
        try {
            int orderDataFormat = 8;
            Order order = OrderViewAndData.getCurrentOrder(orderDataFormat, getMetaData(),
                    taskContext.getOrderId(), taskContext.getUser());
            Document doc = order.getOrderDataAsDom();
            String fileName = taskContext.getOrderId() + "GetMergedCurrentOrderData.xml";
            // A relative file name resolves against the process working directory, and FileWriter
            // overwrites any existing file with the same name.
            File file = new File(fileName);
            output = new BufferedWriter(new FileWriter(file));
            output.append(XMLHelper.asXML(doc));
        } catch (IOException e) {
            LOG.error("Cannot save merged order to filesystem", e);
        } catch (OMSException e) {
            LOG.error("Cannot save merged order to filesystem", e);
        } finally {
            // Flush and close happen in finally so the writer is released even when writing fails;
            // an error here is only logged.
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    LOG.error("Cannot save merged order to filesystem", e);
                }
            }
        }
    }

    /**
     * Writes the pretty-printed updated-nodes element to a file named after the order id, for
     * example 1234_OtmProxyOrderUpdate.xml, and logs its absolute path. Errors are logged and not
     * rethrown.
     */
    private void dumpOtmProxyOrderUpdate(Element parentElem) {
        Writer output = null;
        try {
            String fileName = taskContext.getOrderId() + "_OtmProxyOrderUpdate.xml";
            File file = new File(fileName);
            output = new BufferedWriter(new FileWriter(file));
            output.append(XMLHelper.prettyPrintXML(parentElem));
            LOG.debug("OTM Proxy Order Output is available at: " + file.getAbsolutePath());
        } catch (IOException e) {
            LOG.error("Cannot save OTM Proxy Order to filesystem", e);
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    LOG.error("Cannot save OTM Proxy Order to filesystem", e);
                }
            }
        }
    }

    /**
     * Logs each submitted source index and source id, each target-to-source pair, and each
     * transformed item index, one debug line per entry.
     */
    private void dumpProvHolder(ProviderFunctionHolder holder) {
        for (Map.Entry<Long, String> entry : holder.getSubmittedSourceIndexes().entrySet()) {
            LOG.debug(" sourceIndex :" + entry.getKey() + " sourceId :" + entry.getValue());
        }
        if (holder.getTargetToSourceMap() != null) {
            for (Map.Entry<String, String> entry : holder.getTargetToSourceMap().entrySet()) {
                LOG.debug(" targetId :" + entry.getKey() + " sourceId :" + entry.getValue());
            }
        }
        for (Long index : holder.getTransformedOrderItemIndexes()) {
            LOG.debug(" transformedOrderItemIndex  = " + index);
        }
    }
}

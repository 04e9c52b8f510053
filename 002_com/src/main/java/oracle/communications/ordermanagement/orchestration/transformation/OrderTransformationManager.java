package oracle.communications.ordermanagement.orchestration.transformation;

import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;

import java.util.Collection;

import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Public entry point to the order transformation subsystem.
 */
public final class OrderTransformationManager {
    /**
     * Debug output is built only when debug logging is enabled, so the string concatenation costs
     * nothing otherwise.
     */
    private static final Log LOG = LogFactory.getLog(OrderTransformationManager.class);
    /**
     * One stats collector is shared by every instance; each transform call starts and stops its
     * own timer on it.
     */
    private static final ExecutionStatsCollector STATS = ExecutionStats.getCollector(OrderTransformationManager.class);

    /**
     * Creates an instance of the order transformation manager.
     *
     * @return the new manager instance
     */
    public static OrderTransformationManager makeInstance() {
        // Each call returns a new manager, and the manager keeps no per-call state, so callers may
        // share one or create many.
        return new OrderTransformationManager();
    }

    /**
     * Transforms source order items using the sequence and mapping rules specified by the provider function.
     *
     * @param cartridgeId the ID of the cartridge to be used for transformation
     * @param providerFunction the provider function to be applied to perform the transformation
     * @param sourceOrderItems the order items to be transformed
     * @return the mapped order items resulting from the transformation
     * @throws TransformationException if the transformation fails
     */
    public Collection<? extends MappedOrderItem> transform(long cartridgeId, ProviderFunctionRefType providerFunction, Collection<? extends OrderItem> sourceOrderItems)
            throws TransformationException
    {
        // Passing null view data means the transformation runs without a viewData element; XQuery
        // rules calling otmfn:viewData then get null.
        return transform(cartridgeId, providerFunction, sourceOrderItems, null);
    }
    /**
     * Transforms source order items using the sequence and mapping rules specified by the provider function, where an
     * optional viewData element is made available to the transformation.
     *
     * @param cartridgeId the ID of the cartridge to be used for transformation
     * @param providerFunction the provider function to be applied to perform the transformation
     * @param sourceOrderItems the order items to be transformed
     * @param viewData optional view data element, may be null
     * @return the mapped order items resulting from the transformation
     * @throws TransformationException if the transformation fails
     */
    public Collection<? extends MappedOrderItem> transform(long cartridgeId, ProviderFunctionRefType providerFunction, Collection<? extends OrderItem> sourceOrderItems, Element viewData)
            throws TransformationException
    {
        if (LOG.isDebugEnabled()) {
            // sourceOrderItems.size() is evaluated here only under debug logging, so a null
            // collection fails here under debug and otherwise fails later in the executor.
            LOG.debug("OTM transform invoked with cartridgeId: " + cartridgeId + ", provider function: " + OrderItems.getUniversalName(providerFunction) + ", " + sourceOrderItems.size() + " order items");
        }
        // A new factory is made per call for the given cartridge and released in the finally
        // block, so no factory outlives the call.
        OrderTransformationFactory contextFactory = OrderTransformationFactory.makeInstance(cartridgeId);
        // The timer key includes the namespace and name, for example "transform-{ns}Fn", so stats
        // are kept per provider function. A null providerFunction fails here, before the try, so
        // release is not reached.
        ExecutionStatsTimer t = STATS.startTimer("transform-{" + providerFunction.getNamespace() + "}" + providerFunction.getName());
        try {
            // View data must be set before the executor is made and run, because XQuery rules read
            // it back from the current transformation context during the run.
            contextFactory.setViewData(viewData);
            return contextFactory.makeTransformationSequenceExecutor().applyProviderFunction(providerFunction, sourceOrderItems);
        }
        finally {
            // Release runs on both success and failure, before the timer stops, so the factory is
            // freed even when the transformation throws.
            contextFactory.release();
            t.stop();
        }
    }

    /**
     * Forward-maps an attribute value using the named mapping rule.
     *
     * @param cartridgeId the ID of the cartridge to be used for transformation
     * @param rule the name of the mapping rule
     * @param mappingRuleItem the mapping rule item to apply
     * @param attributeValue the attribute value to be forward-mapped
     * @return the value resulting from the forward mapping
     * @throws TransformationException if the transformation fails
     */
    public String forwardMapAttributeValue(long cartridgeId, String rule, String mappingRuleItem, String attributeValue)
            throws TransformationException
    {
        if (LOG.isDebugEnabled()) {
            LOG.debug("OTM forwardMapAttributeValue invoked with cartridgeId: " + cartridgeId + ", rule: " + rule + ", item: " + mappingRuleItem + ", value: " + attributeValue);
        }
        OrderTransformationFactory contextFactory = OrderTransformationFactory.makeInstance(cartridgeId);
        try {
            // The rule is looked up by name in the cartridge model; the mapping executor comes
            // from the same factory, so both use one cartridge.
            String result = contextFactory.makeMappingRuleExecutor().forwardMap(contextFactory.getModel().getMappingRule(rule), mappingRuleItem, attributeValue);
            if (LOG.isDebugEnabled()) {
                LOG.debug("OTM forwardMapAttributeValue returns " + result);
            }
            return result;
        }
        finally {
            // The factory is released even if the lookup or mapping throws.
            contextFactory.release();
        }
    }

    /**
     * Reverse-maps an attribute value using the named mapping rule.
     *
     * @param cartridgeId the ID of the cartridge to be used for transformation
     * @param rule the name of the mapping rule
     * @param mappingRuleItem the mapping rule item to apply
     * @param attributeValue the attribute value to be reverse-mapped
     * @return the value resulting from the reverse mapping
     * @throws TransformationException if the transformation fails
     */
    public String reverseMapAttributeValue(long cartridgeId, String rule, String mappingRuleItem, String attributeValue)
            throws TransformationException
    {
        if (LOG.isDebugEnabled()) {
            LOG.debug("OTM reverseMapAttributeValue invoked with cartridgeId: " + cartridgeId + ", rule: " + rule + ", item: " + mappingRuleItem + ", value: " + attributeValue);
        }
        OrderTransformationFactory contextFactory = OrderTransformationFactory.makeInstance(cartridgeId);
        try {
            // Same pattern as forward mapping, but reverseMap is applied to the value.
            String result = contextFactory.makeMappingRuleExecutor().reverseMap(contextFactory.getModel().getMappingRule(rule), mappingRuleItem, attributeValue);
            if (LOG.isDebugEnabled()) {
                LOG.debug("OTM reverseMapAttributeValue returns " + result);
            }
            return result;
        }
        finally {
            // The factory is released even if the lookup or mapping throws.
            contextFactory.release();
        }
    }

}

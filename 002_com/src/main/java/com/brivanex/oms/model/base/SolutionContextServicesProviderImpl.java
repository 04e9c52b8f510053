/*
 * Answers the solution-context service questions by delegating to BaseMetaData. These cover
 * cartridge ids, names and versions, class loaders, composite-cartridge relations, URI resolution,
 * order view templates and order node indexes. Composite relations come from the
 * CompositeCartridgeProvider held by BaseMetaData. Type inheritance checks go through the globally
 * installed ComplexTypeResolver. Fulfillment-state questions build a transformation factory for
 * the current solution context and release it after each call. Entity ids come from the context
 * order when there is one, otherwise from a process-wide counter.
 */
package com.brivanex.oms.model.base;

import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationFactory;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;

import org.apache.commons.logging.Log;

public class SolutionContextServicesProviderImpl implements SolutionContextServicesProvider {

    /**
     * These view node names are looked up by hasTransformedOrderItem, TransformedOrderItem being a
     * child of ControlData under the template root.
     */
    public static final String CONTROLDATA = "ControlData";
    public static final String TRANSFORMEDORDERITEM = "TransformedOrderItem";

    /**
     * Source for every cartridge, class loader, provider, resolver and template lookup below; set
     * once by the constructor.
     */
    final BaseMetaData baseMetaData;

    public SolutionContextServicesProviderImpl(BaseMetaData baseMetaData) {
        this.baseMetaData = baseMetaData;
    }

    @Override
    public ClassLoader getSolutionClassLoader(Long solutionContextId) {
        ClassLoader classLoader = null;
        // Id -1L asks for the model class loader not tied to a cartridge; any other id asks for
        // the loader of that cartridge.
        if (solutionContextId.longValue() == -1L) {
            classLoader = baseMetaData.getModelClassLoader();
        } else {
            classLoader = baseMetaData.getModelClassLoader(baseMetaData.getCartridge(solutionContextId.longValue()));
        }

        // If a cartridge has no loader of its own, the cartridge-independent loader is used, so
        // callers never get null from this path.
        if (classLoader == null) {
            classLoader = baseMetaData.getModelClassLoader();
        }
        return classLoader;
    }

    @Override
    public Long getCartridgeId(String namespace, String version) {
        CartridgeDef cartridge = baseMetaData.getCartridge(namespace, version);
        // Returns null when no cartridge matches the namespace and version.
        // CompositeCartridgeProvider skips references that resolve to null.
        return cartridge == null ? null : Long.valueOf(cartridge.getID());
    }

    @Override
    public boolean isSolutionCartridge(Long cartridgeId) {
        return baseMetaData.isCompositeCartridge(cartridgeId.longValue());
    }

    @Override
    public List<Long> getReferencedCartridges(Long compositeCartridgeId) {
        CompositeCartridgeProvider compositeCartridgeProvider = baseMetaData.getCompositeCartridgeProvider();
        List<Long> emptyList = Collections.emptyList();
        // With no composite provider registered, callers get an empty list rather than null.
        return compositeCartridgeProvider == null ? Collections.unmodifiableList(emptyList) : compositeCartridgeProvider.getReferencedCartridges(compositeCartridgeId);
    }

    @Override
    public String getCartridgeNamespace(Long cartridgeId) {
        CartridgeDef cartridge = baseMetaData.getCartridge(cartridgeId.longValue());
        // An unknown id yields an empty string, not null; getCartridgeVersion below does the same.
        return cartridge == null ? "" : cartridge.getMnemonic();
    }

    @Override
    public String getCartridgeVersion(Long cartridgeId) {
        CartridgeDef cartridge = baseMetaData.getCartridge(cartridgeId.longValue());
        return cartridge == null ? "" : cartridge.getVersion();
    }

    @Override
    public List<Long> getReferencedByCartridges(Long cartridgeId) {
        CompositeCartridgeProvider compositeCartridgeProvider = baseMetaData.getCompositeCartridgeProvider();
        List<Long> emptyList = Collections.emptyList();
        // Reverse direction from getReferencedCartridges: for cartridge 5 contained by solutions
        // 10 and 11, this returns 10 and 11.
        return compositeCartridgeProvider == null ? Collections.unmodifiableList(emptyList) : compositeCartridgeProvider.getCompositeCartridges(cartridgeId);
    }

    @Override
    public boolean isInvalidCallSequenceTraceEnable(Log log) {
        // Call-sequence tracing follows the debug level of the log the caller passes in.
        return log.isDebugEnabled();
    }

    @Override
    public String safeResolveUri(String uri) throws IOException {
        CatalogModuleUriResolver resolver = baseMetaData.getModuleUriResolver();
        String resolvedUri;
        // Without a module resolver, the URI is returned unchanged.
        if (resolver == null) {
            resolvedUri = uri;
        } else {
            resolvedUri = resolver.safeResolveUri(uri);
        }
        return resolvedUri;
    }

    @Override
    public boolean isCartridgeHasOrder(Long cartridgeId) {
        return baseMetaData.isCartridgeHasOrder(cartridgeId);
    }

    @Override
    public boolean isAllowAccessToSystemScope(Long cartridgeId) {
        return baseMetaData.isAllowAccessToSystemScope(cartridgeId);
    }

    @Override
    public boolean isInstanceOf(String complexType, String baseComplexType) {
        // Asks the resolver most recently installed by ComplexTypeEntityProvider, using the
        // manager fetched without a solution id.
        ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
        // arguments are passed to isExtend in reverse order
        return complexTypeMgr.isExtend(baseComplexType, complexType);
    }

    @Override
    public boolean isExpectedExternalFulfillmentState(String ruleName, String ruleNs, String componentName, String componentNs, String externalState) {
        return isExpectedExternalFulfillmentStateImpl(ruleName, ruleNs, componentName, componentNs, externalState);
    }

    /**
     * Static so the same check can be made without an instance. A factory is made per call for the
     * current solution context and released in finally, even when the model lookup throws.
     */
    public static boolean isExpectedExternalFulfillmentStateImpl(String ruleName, String ruleNs, String componentName, String componentNs, String externalState) {
        OrderTransformationFactory factory = OrderTransformationFactory.makeInstance(SolutionContext.getSolutionContext());
        try {
            return factory.getModel().isExpectedExternalFulfillmentState(ruleName, ruleNs, componentName, componentNs, externalState);
        } finally {
            factory.release();
        }
    }

    @Override
    public boolean hasExpectedExternalFulfillmentStateFilter(String ruleName, String ruleNs, String componentName, String componentNs) {
        return hasExpectedExternalFulfillmentStateFilterImpl(ruleName, ruleNs, componentName, componentNs);
    }

    /**
     * Same per-call factory pattern as isExpectedExternalFulfillmentStateImpl, with release
     * guaranteed by finally.
     */
    public static boolean hasExpectedExternalFulfillmentStateFilterImpl(String ruleName, String ruleNs, String componentName, String componentNs) {
        OrderTransformationFactory factory = OrderTransformationFactory.makeInstance(SolutionContext.getSolutionContext());
        try {
            return factory.getModel().hasExpectedExternalFulfillmentStateFilter(ruleName, ruleNs, componentName, componentNs);
        } finally {
            factory.release();
        }
    }

    /**
     * Seeded from the clock so ids differ between runs; the increment is synchronized, so
     * concurrent callers get distinct ids.
     */
    private static long idCounter = System.currentTimeMillis();

    private static synchronized long nextIdCounter() {
        // Pre-increment means the first id handed out is the seed plus one. The method is
        // synchronized on the class, so concurrent callers never see the same value.
        return ++idCounter;
    }

    @Override
    public long getNextEntityId() {
        // Inside an order context, ids come from that order's node index. Outside one, they come
        // from the process-wide counter.
        Long orderId = SolutionContext.getContextOrderId();
        return orderId == null ? nextIdCounter() : OrderViewAndData.getNextOrderNodeIndex(orderId);
    }

    @Override
    public boolean hasTransformedOrderItem(long orderId) throws Exception {
        OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderId);
        // The view template is keyed by the view template, order type and order source ids
        // recorded for this order.
        OrderViewTemplate viewTemplate = baseMetaData.getOrderViewTemplate(typeNSource.getViewTemplate().getID(), typeNSource.getOrderType().getID(), typeNSource.getOrderSource().getID());
        ViewNode rootViewNode = viewTemplate.getRootViewNode();
        ViewNode controlDataViewNode = rootViewNode.findChild(CONTROLDATA);
        // Only a TransformedOrderItem directly under ControlData, itself directly under the root,
        // counts. A missing ControlData gives false rather than an exception.
        ViewNode transformedLineViewNode = controlDataViewNode == null ? null : controlDataViewNode.findChild(TRANSFORMEDORDERITEM);

        return transformedLineViewNode != null;
    }
}

package oracle.communications.ordermanagement.orchestration.transformation;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;

import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;
import oracle.communications.ordermanagement.orchestration.transformation.rule.Mapper;
import oracle.communications.ordermanagement.orchestration.transformation.rule.MappingRuleExecutor;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContext;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContextImpl;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationSequenceExecutor;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

import org.w3c.dom.Element;

/**
 * Abstract class for constructing instances of OSM Order Transformation mapping rule objects. This class also represents
 * the context for the current transformation process. It is created when the cartridge is initially processed using the
 * static {@link #makeInstance(long)} method, with a thread-specific cartridge id as an argument. It may be retrieved at any
 * point in the cartridge processing thread, using the {@link #instance()} method. The context must also be released when
 * the cartridge processing completes via the {@link #release()} method.
 * <p>
 * A custom implementation class may be supplied through {@link #setCustomImplementation(ThreadLocal)}; otherwise the
 * default implementation is used.
 * </p>
 *
 */
public abstract class OrderTransformationFactory {
    /**
     * This holder is static, so every thread reads through the same holder. A ThreadLocal holder
     * still lets each thread choose its own class.
     */
    private static ThreadLocal<Class<? extends OrderTransformationFactory>> customImplementation;

    private static final ThreadLocal<OrderTransformationFactory> THREAD_INSTANCE = new ThreadLocal<OrderTransformationFactory>();

    private TransformationContextImpl transformationContext;

    /* Stores view data for UI pluggable transformations */
    private Element viewData;

    /**
     * Returns a new OrderTransformationFactory instance that is used to retrieve further context related information.
     *
     * @param cartridgeId
     *          cartridge id, used to retrieve order transformation model
     * @return new factory instance, never null
     */
    public static OrderTransformationFactory makeInstance(final long cartridgeId) {
        // Only one factory may be bound per thread. A previous factory must be released before
        // another one is made.
        if (THREAD_INSTANCE.get() != null) {
            throw new IllegalArgumentException("OrderTransformationFactory already instantiated for this thread");
        } else {
            OrderTransformationFactory factory;
            if (customImplementation == null || customImplementation.get() == null) {
                factory = new OrderTransformationFactoryImpl();
            } else {
                try {
                    // The custom class needs an accessible no-argument constructor. Any failure to
                    // create it is rethrown as IllegalArgumentException.
                    factory = customImplementation.get().newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException("Unable to instantiate OrderTransformationFactory", e);
                }
            }
            // The cartridge context is initialised before the factory is published. If
            // initialisation throws, the thread stays unbound.
            factory.initCartridgeContext(cartridgeId);

            THREAD_INSTANCE.set(factory);

            return factory;
        }
    }

    /**
     * Return the instance of the factory for this thread, previously created by {@link #makeInstance(long)}.
     *
     * @return factory instance, null if none
     */
    public static OrderTransformationFactory instance() {

        // Callers such as OrderItems.getAttributeName and makeOrderItemsContainer assume this is
        // not null, so they work only between makeInstance and release.
        return THREAD_INSTANCE.get();
    }

    /**
     * Get the model, if any associated with this factory
     *
     * @return model for this transformation process
     */
    public abstract OrderTransformationModel getModel();

    /**
     * Returns a new TransformationSequenceExecutor object.
     *
     * @return TransformationSequenceExecutor object, never null
     */
    public abstract TransformationSequenceExecutor makeTransformationSequenceExecutor();

    /**
     * Construct a new mapping rule executor for this model.
     *
     * @return mapping rule executor, never null
     */
    public abstract MappingRuleExecutor makeMappingRuleExecutor();

    /**
     * Create a mapping item implementation to match the supplied implementation class.
     *
     * @param rule
     *          rule object
     * @param ruleItem
     *          rule item definition that is to be mapped
     *
     * @return new mapper instance, never null
     */
    public abstract Mapper makeRuleItemMapper(final MappingRuleType rule, final AbstractMappingRuleItemType ruleItem);

    /**
     * Create a mapper for handling action rules.
     *
     * @param rule
     *          rule that defines action mapping
     *
     * @return new mapper instance that handles action mapping, never null
     */
    public abstract Mapper makeActionMapper(final MappingRuleType rule);

    /**
     * Create a mapper for handling special mapping.
     *
     * @param specialMapping
     *          special mapping type
     * @return new mapper instance that handles special mapping, never null
     */
    public abstract Mapper makeSpecialPropertyMapper(final TransformationContext.Modifiers specialMapping);

    /**
     * Obtain the model helper.
     *
     * @return xqueryexpressionrulehelper instance to match the model definition version
     */
    public abstract XQueryExpressionRuleHelper getXqueryExpressionRuleHelper();

    /**
     * Obtain the document builder to be used by the current implementation.
     *
     * @return document builder, never null
     */
    public abstract DocumentBuilder getDocumentBuilder();

    /**
     * Provide the transformation context for subsequent calls to getTransformationContext().
     *
     * @param transformationContext
     *          transformation context for this transformation
     */
    public void setTransformationContext(final TransformationContextImpl transformationContext) {
        this.transformationContext = transformationContext;
    }

    /**
     * Return the transformation context for this factory instance.
     *
     * @return transformation context, may be null
     */
    public TransformationContextImpl getTransformationContext() {

        return transformationContext;
    }

    /**
     * Release the current factory instance from this thread.
     */
    public void release() {
        // Only the factory currently bound to this thread may release it. A second release call
        // throws, because the binding has already been cleared.
        if (THREAD_INSTANCE.get() != this) {
            throw new IllegalArgumentException("Attempt to release OrderTransformationFactory not associated with this thread");
        } else {
            // Setting null keeps the ThreadLocal entry, whereas remove() would drop it. Either
            // way, instance() returns null afterwards.
            THREAD_INSTANCE.set(null);
        }
    }

    /**
     * This handles the initialization of any context for the provided cartridge id.
     *
     * @param cartridgeId
     *          cartridge id
     */
    protected abstract void initCartridgeContext(final long cartridgeId);

    /**
     * Returns the holder of the custom factory implementation class.
     *
     * @return holder of the class of custom factory instance, may be null
     */
    protected static ThreadLocal<Class<? extends OrderTransformationFactory>> getCustomImplementation() {

        return customImplementation;
    }

    /**
     * When creating a new factory, if a custom factory class is held by the supplied holder, it will be used as the
     * implementation class. If the holder or the class it holds is null, the default factory instance will be created.
     *
     * @param customClass
     *          null or holder of the custom implementation class to subsequently use.
     *
     */
    protected static void setCustomImplementation(final ThreadLocal<Class<? extends OrderTransformationFactory>> customClass) {

        OrderTransformationFactory.customImplementation = customClass;
    }

    /**
     * Return the view data for UI pluggable transformations
     * Representation of this Element is specific to each OrderTransformationModel implementation
     *
     * @return the view data
     */
    public Element getViewData() {
        return viewData;
    }

    /**
     * Set the view data for UI pluggable transformations
     * Representation of this Element is specific to each OrderTransformationModel implementation
     *
     * @param viewData
     *          the view data
     */
    public void setViewData(Element viewData) {
        this.viewData = viewData;
    }

}

/*
 * Keeps a fixed-size pool of orchestration model instances, one set for the system and one per
 * solution cartridge, and hands each calling thread the instance in the slot picked from its hash
 * code. The pool size comes from a system property read once at class load. setXmlObjects stores
 * the documents through the superclass and rebuilds every system slot from a fresh copy of the
 * models. It then passes the original models to an indexer, whose processSortedResources builds
 * per-cartridge instances into a new array and swaps that array in. getModel serves the
 * cartridge's instance when one exists and otherwise the system instance.
 */
package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.context.AbstractSolutionResourceSorter;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;
import oracle.communications.ordermanagement.util.xmlbeans.XmlOptionsFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.values.XmlObjectBase;

/**
 * Class provides baseline model initialization and retrieval. The system model and each solution model are
 * held in a pool of copies, one of which is picked per thread.
 */
public class OrderTransformationModelWrapper extends OrderTransformationModelProvider
{
    private final static Log LOG = LogFactory.getLog(OrderTransformationModelWrapper.class);
    private static final int DEFAULT_CONCURRENCY_LEVEL = 3;
    private static final int MAX_CONCURRENCY_LEVEL = 500;
    private static final int MIN_CONCURRENCY_LEVEL = 1;
    private static final String CONCURRENCY_LEVEL_PARAM = "oracle.communications.ordermanagement.orchestration.generation.model.ConcurrencyLevel";
    /**
     * The static block sets this before any instance exists, so both pool arrays of every instance
     * are sized with the final, clamped value.
     */
    private static int concurrencyLevel = DEFAULT_CONCURRENCY_LEVEL;
    private final OrderTransformationModel[] systemModel = new OrderTransformationModel[concurrencyLevel];
    /**
     * Slots stay null until the indexer first runs; getSolutionModel treats a null slot as having
     * no solution model.
     */
    private Map<Long, OrderTransformationModel>[] solutionModels = new HashMap[concurrencyLevel];

    static {
        try {
            // A value that does not parse as an int lands in the catch and falls back to 3; a
            // parsed value is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500.
            concurrencyLevel = Integer.valueOf(System.getProperty(CONCURRENCY_LEVEL_PARAM, String.valueOf(DEFAULT_CONCURRENCY_LEVEL)));
            concurrencyLevel = Math.max(concurrencyLevel, MIN_CONCURRENCY_LEVEL);
            concurrencyLevel = Math.min(concurrencyLevel, MAX_CONCURRENCY_LEVEL);
        } catch (Exception x) {
            LOG.warn(x.getMessage(), x);
            concurrencyLevel = DEFAULT_CONCURRENCY_LEVEL;
        }
    }

    /**
     * Fills the system slots from whatever getOrchestrationModels returns at construction, so
     * getModel has a system instance before setXmlObjects is first called.
     */
    public OrderTransformationModelWrapper()
    {
        // perform initial system model creation
        createModel();
    }

    /**
     * Gives each pool slot its own deep copy of every model through XmlBeans _copy, so the slots
     * do not share one XML tree; null or empty input yields an empty list.
     */
    private Collection<OrchestrationModelType> copy(Collection<OrchestrationModelType> orchestrationModels)
    {
        if (CollectionUtils.isEmpty(orchestrationModels)) {
            return Collections.emptyList();
        }

        Collection<OrchestrationModelType> result = new ArrayList<>(orchestrationModels.size());

        for (OrchestrationModelType orchModel : orchestrationModels) {
            result.add((OrchestrationModelType) ((XmlObjectBase) orchModel)
                    ._copy(XmlOptionsFactory.getXmlOptions(XmlOptionsFactory.XMLOptions.SYNCRONIZED_DOMAIN)));
        }
        return result;
    }

    @Override
    public void setXmlObjects(List<? extends XmlObject> data)
    {
        super.setXmlObjects(data);

        SolutionContext sctx = null;
        // success stays false when any exception, not only a validation failure, leaves the loop,
        // so the finally block logs the error.
        boolean success = false;

        LOG.debug("Refreshing OTM system model.");

        try
        {
            // -1 is the context ID this class uses for the system model; getModel maps the same ID
            // to the system instance.
            sctx = SolutionContext.enterSolutionContext(Long.valueOf(-1L));
            // initialize baseline model instances
            for (int counter = 0; counter < systemModel.length; counter++) {
                // Each slot is built from its own copy; only system instances pass true here,
                // while solution instances use the one-argument constructor.
                systemModel[counter] = new OrderTransformationModelImpl(copy(getOrchestrationModels()), true);
            }
            success = true;
        }
        catch(ModelValidationException e)
        {
            e.addPrefixToMessage("Failed to load OTM system model: ");
            // Rethrowing stops setXmlObjects before indexing, so the solution models from the
            // previous load stay in place.
            throw e;
        }
        finally
        {
            SolutionContext.exitSolutionContext(sctx);

            if (!success)
            {
                LOG.error("Failed to load OTM system model. The system may be in an inconsistent state.");
            }
        }

        // index solution model instances using the original data
        Map<OrchestrationModelType, OrchestrationModelType> localMap = new HashMap<>();

        // Indexing works on the models taken straight from the documents, not on the copies;
        // processSortedResources makes its own copy for each slot.
        for (XmlObject xmlObject: data) {
            OrchestrationModelType orchestrationModelType = ((OrchestrationModelDocument)xmlObject).getOrchestrationModel();
            localMap.put(orchestrationModelType, orchestrationModelType);
        }

        OrderTransformationModelIndexer indexer = new OrderTransformationModelIndexer();
        // To avoid additional boiler-plate, let's register & process resources on the fly
        indexer.sort(localMap);
    }

    private void createModel()
    {
        SolutionContext sctx = null;

        LOG.debug("Creating OTM system model.");

        try
        {
            sctx = SolutionContext.enterSolutionContext(Long.valueOf(-1L));
            // initialize baseline model instances
            for (int counter = 0; counter < systemModel.length; counter++) {
                systemModel[counter] = new OrderTransformationModelImpl(copy(getOrchestrationModels()), true);
            }
        }
        catch(ModelValidationException e)
        {
            e.addPrefixToMessage("Failed to load OTM system model: ");
            throw e;
        }
        finally
        {
            SolutionContext.exitSolutionContext(sctx);
        }
        //No need to create solution model instances here, as that is done by the resource indexer.
    }

    public OrderTransformationModel getModel(long cartridgeID)
    {
        OrderTransformationModel foundModel = null;

        // -1 always selects the system model; for other IDs the solution lookup can miss, for
        // example for a cartridge without a dedicated pool, and then the system model is returned
        // as well.
        if (cartridgeID != -1L)
        {
            foundModel = getSolutionModel(cartridgeID);
        }

        return foundModel ==  null ? getSystemModel() : foundModel;
    }

    private OrderTransformationModel getSolutionModel(Long solutionContextId)
    {
        // Read once into a local so the slot index and the lookup use the same array even if
        // processSortedResources swaps in a new one meanwhile.
        Map<Long, OrderTransformationModel>[] models = solutionModels;
        Map<Long, OrderTransformationModel> slot = models[modelIndex(Thread.currentThread().hashCode(), models.length)];
        return slot == null ? null : slot.get(solutionContextId);
    }

    /**
     * Picks a slot from the thread's hash; for example, hash 7 with length 3 gives slot 1, so a
     * thread keeps landing on the same slot of a given array.
     */
    private int modelIndex(int hash, int length) {
        return Math.abs(hash) % length;
    }

    private OrderTransformationModel getSystemModel()
    {
        // Indexes systemModel using solutionModels.length; both arrays are created with
        // concurrencyLevel entries, so the index stays in range.
        return this.systemModel[modelIndex(Thread.currentThread().hashCode(), solutionModels.length)];
    }

    class OrderTransformationModelIndexer extends AbstractSolutionResourceSorter<OrchestrationModelType, OrchestrationModelType> {

        public OrderTransformationModelIndexer() {
            super(":CARTRIDGE_ID");
        }

        @Override
        protected void processSortedResources(Map<OrchestrationModelType, OrchestrationModelType> xmlObjectMap, Map<Long, Collection<OrchestrationModelType>> solutionCartResources, Map<Long, Boolean> dedicatedPool) {

            // Built aside and assigned to solutionModels only at the end, so readers see either
            // the old set of maps or the complete new one.
            Map<Long, OrderTransformationModel>[] newSolutionModels = new HashMap[concurrencyLevel];

            for (int counter = 0; counter < newSolutionModels.length; counter++) {
                newSolutionModels[counter] = new HashMap<>();
            }

            for (Long solutionCartId : solutionCartResources.keySet()){

                Boolean createPool = dedicatedPool.get(solutionCartId);
                // The system ID -1 is skipped because setXmlObjects builds the system instances;
                // cartridges without a dedicated pool get no entry and fall back to the system
                // model in getModel.
                if (solutionCartId.longValue() != -1L && createPool) {

                    Collection<OrchestrationModelType> solutionModelTypes = solutionCartResources.get(solutionCartId);

                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("Refreshing OTM model for solution cartridge " + solutionCartId);
                    }

                    if (!solutionModelTypes.isEmpty()) {
                        SolutionContext sctx = null;
                        boolean success = false;

                        try
                        {
                            // create new instances of corresponding solution models
                            sctx = SolutionContext.enterSolutionContext(solutionCartId);

                            // Creates one instance per slot, each from its own copy and built
                            // under the cartridge's solution context.
                            for (int counter = 0; counter < solutionModels.length; counter++) {
                                OrderTransformationModel solutionModel = new OrderTransformationModelImpl(copy(solutionModelTypes));
                                newSolutionModels[counter].put(solutionCartId, solutionModel);
                            }
                            success = true;
                        }
                        catch(ModelValidationException e)
                        {
                            // format the model name and package it with validation errors
                            String cartridgeName = "ID " + solutionCartId;
                            // Builds a readable name: for example, cartridge 42 with namespace N
                            // and version V becomes "N, version V, ID 42", and parts the provider
                            // cannot supply are left out.
                            SolutionContextServicesProvider solutionContextServicesProvider = SolutionContext.getSolutionContextServicesProvider();
                            if (solutionContextServicesProvider != null)
                            {
                                if (solutionContextServicesProvider.getCartridgeVersion(solutionCartId) != null) {
                                    cartridgeName = "version " + solutionContextServicesProvider.getCartridgeVersion(solutionCartId) + ", " + cartridgeName;
                                }

                                if (solutionContextServicesProvider.getCartridgeNamespace(solutionCartId) != null) {
                                    cartridgeName = solutionContextServicesProvider.getCartridgeNamespace(solutionCartId) + ", " + cartridgeName;
                                }
                            }

                            e.addPrefixToMessage("Failed to load OTM model for cartridge " + cartridgeName + ": ");
                            // Throwing skips the final swap, so the previous solution models stay
                            // in use and any instances built earlier in this pass are dropped.
                            throw e;
                        }
                        finally
                        {
                            SolutionContext.exitSolutionContext(sctx);

                            if (!success)
                            {
                                LOG.error("Failed to load OTM solution models. The system may be in an inconsistent state.");
                            }
                        }
                    }
                }
            }

            solutionModels = newSolutionModels;
        }
    }
}

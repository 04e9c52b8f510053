/*
 * Lazily builds one process-wide OrchestrationPlanGenerator that is also an orchestration-model
 * provider registered with XmlObjectMetaData. To spread load, it keeps CONCURRENCY_LEVEL
 * independent compiled Model copies: one system model per slot and, per slot, a map from solution
 * cartridge id to that solution's model. Each thread picks its slot from its own hash code. When
 * model XML is supplied, setXmlObjects rebuilds every system slot and hands the models to a
 * sorter, whose callback builds the per-solution maps. Plan creation resolves the current
 * SolutionContext to a model and delegates to OrchestrationPlanGeneratorImpl.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationProcessType;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.context.AbstractSolutionResourceSorter;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.impl.xpath.XPathException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.values.XmlObjectBase;
import org.w3c.dom.Document;

public final class OrchestrationPlanGeneratorFactory {
    private static final Log LOG = LogFactory.getLog(OrchestrationPlanGeneratorFactory.class);
    /**
     * Volatile, so the double-checked lazy initialisation in getOrchestrationPlanGenerator
     * publishes a fully built wrapper.
     */
    private static volatile OrchestrationPlanGenerator generatorInstance = null;
    private static final int DEFAULT_CONCURRENCY_LEVEL = 8;
    private static final int MAX_CONCURRENCY_LEVEL = 500;
    private static final int MIN_CONCURRENCY_LEVEL = 1;
    
    private static final String CONCURRENCY_LEVEL_PARAM = "oracle.communications.ordermanagement.orchestration.generation.model.ConcurrencyLevel";
    
    /**
     * Number of model copies in each array; it defaults to 8 and is read once from the system
     * property when the class loads.
     */
    private static int CONCURRENCY_LEVEL = DEFAULT_CONCURRENCY_LEVEL;

    static {
        try {
            // The value is parsed, then clamped to 1..500: for example 0 becomes 1 and 900 becomes
            // 500. A non-numeric value throws, is logged as a warning, and the default 8 is used.
            CONCURRENCY_LEVEL = Integer.valueOf(System.getProperty(CONCURRENCY_LEVEL_PARAM, String.valueOf(DEFAULT_CONCURRENCY_LEVEL)));
            CONCURRENCY_LEVEL = Math.max(CONCURRENCY_LEVEL, MIN_CONCURRENCY_LEVEL);
            CONCURRENCY_LEVEL = Math.min(CONCURRENCY_LEVEL, MAX_CONCURRENCY_LEVEL);
            
        } catch (Exception x) {
            LOG.warn(x.getMessage(), x);
            CONCURRENCY_LEVEL = DEFAULT_CONCURRENCY_LEVEL;
        }
    }

    /**
     * Prevent accidental construction.
     */
    private OrchestrationPlanGeneratorFactory() {
    }

    public static OrchestrationPlanGenerator getOrchestrationPlanGenerator() throws OrchestrationPlanGeneratorException {

        // The unsynchronised read skips the lock once the instance exists; the second check keeps
        // two threads that both saw null from building two wrappers.
        if (generatorInstance == null) {
            synchronized (OrchestrationPlanGeneratorFactory.class) {
                if (generatorInstance == null) {
                    final XmlObjectMetaData metadata = XmlObjectMetaData.instance();

                    final OrchestrationPlanGeneratorImplWrapper wrapper = new OrchestrationPlanGeneratorImplWrapper();

                    // The wrapper is registered as a metadata provider before it is published, so
                    // it is already in the registry when any caller receives it.
                    metadata.registerProvider(wrapper);
                    generatorInstance = wrapper;
                }
            }
        }
        
        return generatorInstance;

    }

    public static Model getOrchestrationPlanModel() throws OrchestrationPlanGeneratorException {

        // The cast holds because this wrapper is the only generator ever stored.
        final OrchestrationPlanGeneratorImplWrapper wrapper = (OrchestrationPlanGeneratorImplWrapper) getOrchestrationPlanGenerator();
        
        return wrapper.getModel();
    }
    

    static class OrchestrationPlanGeneratorImplWrapper extends OrchestrationModelProvider implements OrchestrationPlanGenerator {

        
        /**
         * One model per slot, so threads that land on different slots do not share a Model
         * instance.
         */
        private final Model[] systemModel = new Model[CONCURRENCY_LEVEL];

        /**
         * Each slot maps solution cartridge id to that solution's model; the sorter callback
         * replaces the whole array rather than editing it.
         */
        private Map<Long, Model>[] solutionModels = new HashMap[CONCURRENCY_LEVEL];

        OrchestrationPlanGeneratorImplWrapper() {

            createModel();

        }

        private int modelIndex(int hash, int length) {
            // Maps a hash to a slot: for example, hash -13 with length 8 gives 13 % 8 = 5.
            return Math.abs(hash) % length;
        }

        private Model getSystemModel() {
            // Both arrays have CONCURRENCY_LEVEL entries, so indexing with solutionModels.length
            // picks the same slot that systemModel.length would.
            return systemModel[modelIndex(Thread.currentThread().hashCode(), solutionModels.length)];
        }

        private Model getSolutionModel(Long solutionContextId) {
            return solutionModels[modelIndex(Thread.currentThread().hashCode(), solutionModels.length)].get(new Long(solutionContextId));
        }
        
        private Model getModel() {

            // -1 means no solution context. In that case, or when the solution has no model in
            // this thread's slot, the system model is used.
            final long solutionContextId = SolutionContext.getSolutionContext();
            Model foundModel = null;

            if (solutionContextId != -1L) {
                foundModel = getSolutionModel(solutionContextId);
            }

            return ((foundModel == null) ? getSystemModel() : foundModel);
        }

        @Override
        public OrchestrationPlan createOrchestrationPlan(final OrchestrationProcessType orchProcess, final Document order) throws OrchestrationPlanGeneratorException {

            try {

                final Model solutionModel = getModel();

                return OrchestrationPlanGeneratorImpl.createOrchestrationPlan(orchProcess, solutionModel, order);

            } catch (final XPathException e) {

                // XPathException and every other Exception are wrapped the same way, with the same
                // message.
                throw new OrchestrationPlanGeneratorException("Could not create Orchestration Plan", e);

            } catch (final Exception e) {

                throw new OrchestrationPlanGeneratorException("Could not create Orchestration Plan", e);

            }
        }

        @Override
        public void serializeOrchestrationPlan(final OrchestrationPlan orchestrationPlan, final Writer output) throws OrchestrationPlanGeneratorException {

            try {

                OrchestrationPlanGeneratorImpl.serializeOrchestrationPlan(orchestrationPlan, output);

            } catch (final IOException e) {

                throw new OrchestrationPlanGeneratorException("Exception serializing Orchestration Plan", e);

            }
        }

        //
        // Copies each orchestration model into a new XmlBeans locale
        // (COPY_USE_NEW_LOCALE).
        //
        private Collection<OrchestrationModelType> copy(
                final Collection<OrchestrationModelType> orchestrationModels) {

            // Null or empty input returns an empty list without copying.
            if (CollectionUtils.isEmpty(orchestrationModels)) {
                
                return Collections.emptyList();
                
            }

            final Collection<OrchestrationModelType> result = new ArrayList<OrchestrationModelType>(orchestrationModels.size());

            XmlOptions copyOptions = new XmlOptions();
            // Each copy goes into a new XmlBeans locale, so the copies held by different slots
            // share no locale with each other or with the source.
            copyOptions.put("COPY_USE_NEW_LOCALE");

            for (OrchestrationModelType orchModel : orchestrationModels) {
                // The cast to XmlObjectBase exposes _copy, which takes the options; each call
                // yields a distinct copy.
                result.add((OrchestrationModelType) ((XmlObjectBase) orchModel)._copy(copyOptions));
            }

            return result;

        }

        @Override
        protected void setXmlObjects(final List<? extends XmlObject> data) {

            // The superclass first refreshes the model list that the loop below copies from.
            super.setXmlObjects(data);

            SolutionContext sctx = null;

            try {

                // System models are built inside solution context -1, the same value getModel
                // treats as having no solution.
                sctx = SolutionContext.enterSolutionContext(Long.valueOf(-1L));

                for (int counter = 0; counter < systemModel.length; counter++) {
                    systemModel[counter] = OrchestrationPlanGeneratorImpl.createOrchestrationModel(copy(getOrchestrationModels()));
                }

            } finally {

                // Exiting in finally restores the context even when model creation throws.
                SolutionContext.exitSolutionContext(sctx);

            }

            // Maps each model to itself, since the sorter takes a map of keys to values.
            final Map<OrchestrationModelType, OrchestrationModelType> localMap = new HashMap<OrchestrationModelType, OrchestrationModelType>();

            for (XmlObject xmlObject : data) {

                final OrchestrationModelType orchestrationModelType = ((OrchestrationModelDocument) xmlObject).getOrchestrationModel();

                localMap.put(orchestrationModelType, orchestrationModelType);

            }

            final OrchestrationModelIndexer indexer = new OrchestrationModelIndexer();
            indexer.sort(localMap);
        }

        /**
         * Runs from the constructor while the superclass list still holds its initial empty value,
         * so each slot starts with a model built from an empty collection.
         */
        private void createModel() {

            SolutionContext sctx = null;

            try {

                sctx = SolutionContext.enterSolutionContext(Long.valueOf(-1L));

                for (int counter = 0; counter < systemModel.length; counter++) {

                    systemModel[counter] = OrchestrationPlanGeneratorImpl.createOrchestrationModel(copy(getOrchestrationModels()));
                }

            } finally {

                SolutionContext.exitSolutionContext(sctx);

            }
        }

        class OrchestrationModelIndexer extends AbstractSolutionResourceSorter<OrchestrationModelType, OrchestrationModelType> {

            public OrchestrationModelIndexer() {
                super(":CARTRIDGE_ID");
            }

            @Override
            protected void processSortedResources(final Map<OrchestrationModelType, OrchestrationModelType> xmlObjectMap,
                    final Map<Long, Collection<OrchestrationModelType>> solutionCartResources,
                    final Map<Long, Boolean> dedicatedPool) {

                // Built fresh and assigned in one step at the end, so the live maps are never
                // partly filled.
                Map<Long, Model>[] newSoultionModels = new HashMap[CONCURRENCY_LEVEL];

                for (int counter = 0; counter < newSoultionModels.length; counter++) {
                    newSoultionModels[counter] = new HashMap<Long, Model>();
                }

                for (Long solutionCartId : dedicatedPool.keySet()) {

                    Boolean createPool = dedicatedPool.get(solutionCartId);
                    // Only solutions flagged for a dedicated pool get their own models, and -1 is
                    // skipped because it denotes the system model; unflagged solutions fall back
                    // to the system model in getModel.
                    if (solutionCartId.longValue() != -1L && createPool) {

                        Collection<OrchestrationModelType> solutionModelTypes = solutionCartResources.get(solutionCartId);

                        // Solutions with no model resources get no entry, so they also fall back
                        // to the system model.
                        if (!solutionModelTypes.isEmpty()) {
                            SolutionContext sctx = null;

                            try {

                                // Models are compiled inside that solution's context, which is
                                // exited in finally.
                                sctx = SolutionContext.enterSolutionContext(solutionCartId);

                                for (int counter = 0; counter < solutionModels.length; counter++) {
                                    
                                    // Builds a separate copy for each slot, as with the system
                                    // models.
                                    final Model solutionModel = OrchestrationPlanGeneratorImpl.createOrchestrationModel(copy(solutionModelTypes));
                                    
                                    newSoultionModels[counter].put(solutionCartId, solutionModel);
                                }

                            } finally {
                                SolutionContext
                                        .exitSolutionContext(sctx);
                            }
                        }

                    }
                }

                solutionModels = newSoultionModels;

            }
        }

    }
}

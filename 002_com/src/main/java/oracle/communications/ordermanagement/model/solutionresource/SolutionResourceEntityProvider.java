/*
 * Keeps several independent copies of a model built from XML documents and hands each thread one
 * of them. setXmlObjects converts the documents through the retriever, builds concurrencyLevel
 * system models under solution context -1, then passes the documents to ModelIndexer, whose
 * callback builds concurrencyLevel copies for each dedicated solution cartridge. getModel picks a
 * slot from the calling thread's hash code and prefers the model for the current solution context,
 * falling back to a system model. Each rebuild assigns freshly built lists instead of editing the
 * ones in use.
 */
package oracle.communications.ordermanagement.model.solutionresource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.context.AbstractSolutionResourceSorter;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.values.XmlObjectBase;

public class SolutionResourceEntityProvider<M,MT extends XmlObject> extends XmlEntityProvider {

    private static Log log = LogFactory.getLog(SolutionResourceEntityProvider.class);

    /**
     * Holds the typed documents from the last update as a read-only list, and starts empty.
     */
    private List<MT> models = Collections.emptyList();

    private final SolutionResourceModelRetriever<M,MT> retriever;

    private final int concurrencyLevel;

    //The following store solution pattern models, one copy per concurrency slot

    //MODEL - used for non solution context calls and as fallback

    private List<M> systemModels;
    //SOLUTION_CART_ID, MODEL - used for dedicated pool under solution context
    private List<Map<Long, M>> solutionModels;

    public SolutionResourceEntityProvider(String entityType, int concurrencyLevel, SolutionResourceModelRetriever<M,MT> retriever) {
        super(entityType);
        this.retriever = retriever;
        systemModels = new ArrayList<M>();
        this.concurrencyLevel = concurrencyLevel;
    }

    @Override
    protected void setXmlObjects(List<? extends XmlObject> data) {
        if (log.isTraceEnabled()) {
        	log.trace("enter setXmlObjects");
		}
        List<MT> list = new ArrayList<MT>();
        for (XmlObject obj: data) {
            list.add(this.retriever.retrieveModelType(obj));
        }
        this.models = Collections.unmodifiableList(list);

        SolutionContext sctx = null;
        try {
        	// System-pool models are built under context -1, and the finally block exits the
        	// context even when createModel throws.
        	sctx = SolutionContext.enterSolutionContext(Long.valueOf(-1L));

            List<M> newSystemModels = new ArrayList<>();
            for (int counter = 0; counter<concurrencyLevel; counter++) {
                // Each copy gets its own deep copies of the documents, so no two model copies
                // share XML nodes.
                newSystemModels.add(retriever.createModel(-1L, copy(models)));
            }
            // Readers keep using the old list until this fully built one is assigned.
            systemModels  = newSystemModels;

        } finally {
        	SolutionContext.exitSolutionContext(sctx);
        }

        // LinkedHashMap keeps the documents in their input order, and each type maps to itself.
        Map<MT, MT> localMap = new LinkedHashMap<MT, MT>();
        for (XmlObject xmlObject : data) {
            MT modelType = this.retriever.retrieveModelType(xmlObject);
            localMap.put(modelType, modelType);
        }
        // ModelIndexer's processSortedResources override is where solutionModels is rebuilt from
        // the per-cartridge groups.
        new ModelIndexer().sort(localMap);
        if (log.isTraceEnabled()) {
        	log.trace("exit setXmlObjects");
		}
    }

    private Collection<MT> copy(Collection<MT> modelsToCopy) {
        // Null or empty input gives an empty immutable list.
        if (CollectionUtils.isEmpty(modelsToCopy)) {
            return Collections.emptyList();
        } else {
            Collection<MT> result = new ArrayList<MT>(modelsToCopy.size());
            XmlOptions copyOptions = new XmlOptions();
            // COPY_USE_NEW_SYNC_DOMAIN (formerly COPY_USE_NEW_LOCALE) puts each copy in a new
            // XmlBeans locale, apart from the source document.
            copyOptions.put(XmlOptions.COPY_USE_NEW_SYNC_DOMAIN);
            for (MT model: modelsToCopy) {
                result.add((MT)((XmlObjectBase)model)._copy(copyOptions));
            }
            return result;
        }
    }

    /**
     * For example, hash -7 with length 3 gives 7 % 3 = 1.
     */
    private int modelIndex(int hash, int length) {
    	return Math.abs(hash) % length;
    }
    
    private M getSystemModel() {
        // The same thread maps to the same slot as long as the list size stays the same.
        return systemModels.get(modelIndex(Thread.currentThread().hashCode(), systemModels.size()));
    }

    public M getSolutionModel(Long solutionContextId) {
        // Returns null when the chosen slot has no model for the id, which lets getModel fall
        // back.
        return solutionModels.get(modelIndex(Thread.currentThread().hashCode(), solutionModels.size())).get(new Long(solutionContextId));
    }

    public M getModel() {
        // A value of -1 marks the system context, which always uses the system pool.
        long solutionContextId = SolutionContext.getSolutionContext();
        M foundModel = null;
        if (solutionContextId != -1L) {
        	foundModel = getSolutionModel(solutionContextId);
        }
        return foundModel == null ? getSystemModel() : foundModel;
    }

    class ModelIndexer extends AbstractSolutionResourceSorter<MT, MT> {

        public ModelIndexer() {
            super(":CARTRIDGE_ID");
        }

        @Override
        protected void processSortedResources(Map<MT, MT> xmlObjectMap,
                Map<Long, Collection<MT>> solutionCartResources,
                Map<Long, Boolean> dedicatedPool) {

            SolutionContextServicesProvider servicesProvider = SolutionContext.getSolutionContextServicesProvider();
            List<Map<Long, M>> newSoultionModels = new ArrayList<>();
            // There is one map per slot, indexed the same way as systemModels.
            for (int counter = 0; counter < concurrencyLevel; counter++) {
                newSoultionModels.add(new HashMap<Long, M>());
            }

            for (Long solutionCartId : solutionCartResources.keySet()) {
                // Only real solution cartridges flagged for a dedicated pool get their own models,
                // and others are served by the system pool.
                if (solutionCartId != -1L && servicesProvider.isSolutionCartridge(solutionCartId) && dedicatedPool.get(solutionCartId)) {
                    Collection<MT> solutionModelTypes = solutionCartResources.get(solutionCartId);
                    if (!solutionModelTypes.isEmpty()) {
                        SolutionContext sctx = null;
                        try {
                        	sctx = SolutionContext.enterSolutionContext(solutionCartId);
                        	// Every slot gets its own model for this cartridge, each built from
                        	// fresh copies of the cartridge's documents.
                        	for (int counter = 0; counter < concurrencyLevel; counter++) {
                                M  model= retriever.createModel(solutionCartId, copy(solutionModelTypes));
                                newSoultionModels.get(counter).put(solutionCartId, model);
                            }
                        } finally {
                        	SolutionContext.exitSolutionContext(sctx);
                        }
                    }
                }
            }
            // The new list is swapped in whole after all cartridges are built.
            solutionModels = newSoultionModels;
        }

    }
}

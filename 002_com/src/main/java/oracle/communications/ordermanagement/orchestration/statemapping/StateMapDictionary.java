/*
 * Indexes state maps in a tree whose levels follow a fixed key order, and resolves an external
 * fulfillment state to the matching StateMapData entries. addStateMap turns each fulfillment state
 * mapping into a key sequence (external state, orchestration sequence, one order component key per
 * stage, fulfillment mode, product spec, current fulfillment state) and stores the data where that
 * path ends. getMapData builds a sequence in the same order from the order's values and walks down
 * from the root, trying a key's StateMapKey alternates (parent specs or ALL_KEY) where the key
 * itself has no child. If the walk stops short, it backs up one level at a time and retries with
 * alternates for earlier keys.
 */
package oracle.communications.ordermanagement.orchestration.statemapping;

import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentStateRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationStageType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.StateMapType;
import com.oracle.xmlns.communications.ordermanagement.model.StateMappingCriteriaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.generation.Model;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlOptions;

public class StateMapDictionary {

    private final static Log LOG = LogFactory.getLog(StateMapDictionary.class);

    /**
     * Root of the tree; its key is null, so its pathString is ROOT->, and every path built by
     * addStateMap starts below it.
     */
    private final StateMapTreeNode rootNode;

    public StateMapDictionary() {
        this.rootNode = new StateMapTreeNode(null);
        this.rootNode.setParent(null);
    }

    /**
     * Builds one key sequence per fulfillment state mapping. The criteria keys after the external
     * state are rebuilt from the same criteria for each mapping, so only the external state, the
     * target state and the processing state vary between mappings.
     */
    public void addStateMap(final Model model, final StateMapType stateMap) {

        for (StateMapType.FulfillmentStateMapping stateMapping : stateMap.getFulfillmentStateMappingArray()) {

            List<StateMapKey> key = new ArrayList<>();
            key.add(new StateMapKey(stateMapping.getExternalFulfillmentState()));

            OrchestrationSequenceRefType sequenceRef = stateMap.getMappingCriteria().getOrchestrationSequence();
            key.add(new StateMapKey(sequenceRef));

            // Adds one key per stage of the sequence. getStateMapKeySequence puts the caller's
            // order component specs at this same position, so their count and order must match
            // these per-stage keys for a lookup to follow the same path.
            addOrderComponentSpecCriteria(stateMap, key, sequenceRef, model);

            // With no fulfillment mode criterion the mapping applies to any mode and is stored
            // under ALL_KEY. Lookups reach it because a fulfillment mode key's alternate is
            // ALL_KEY.
            if (stateMap.getMappingCriteria().getFulfillmentMode() == null)
                key.add(StateMapKey.ALL_KEY);
            else
                key.add(new StateMapKey(stateMap.getMappingCriteria().getFulfillmentMode()));

            // A product spec getter that returns null gives a key named * with no namespace, which
            // equals ALL_KEY.
            key.add(new StateMapKey(stateMap.getMappingCriteria().getProductSpec()));

            // Stays null when the mapping sets no processing state; otherwise it is looked up by
            // its string form.
            OrderComponentOrderItemProcessingState processingState = null;
			if(stateMapping.isSetProcessingState()){
                processingState = OrderComponentOrderItemProcessingState.lookup(stateMapping.getProcessingState().toString());
            }

            StateMapData data = new StateMapData(stateMap.getName(), stateMap.getMappingCriteria().getMappingConditionArray(),
                    model.getFulfillmentState(stateMapping.getFulfillmentState()), processingState);

            // Without current-state criteria the data goes under ALL_KEY as the last key.
            // Otherwise the same data object is stored once per listed current state: the state
            // key is appended, the path is built, and the key is removed so the next state reuses
            // the shared prefix.
            if (ArrayUtils.isEmpty(stateMap.getMappingCriteria().getCurrentFulfillmentStateArray())) {
                key.add(StateMapKey.ALL_KEY);
                createTree(key, data);
            } else
                for (FulfillmentStateRef currentFulfillmentState : stateMap.getMappingCriteria()
                        .getCurrentFulfillmentStateArray()) {
                    StateMapKey currentStatekeyPart = new StateMapKey(currentFulfillmentState);
                    key.add(currentStatekeyPart);
                    createTree(key, data);
                    key.remove(currentStatekeyPart);
                }
        }
    }

    /**
     * Appends, for each stage of the mapping's orchestration sequence, the order component spec
     * that the criteria name for that stage, or, when none is named, the spec the stage produces.
     * Only the first criteria entry whose stage name matches is used.
     */
    private void addOrderComponentSpecCriteria(StateMapType stateMap, List<StateMapKey> key, OrchestrationSequenceRefType sequenceRef, Model model) {

        OrchestrationSequenceType orchestrationSequence = (OrchestrationSequenceType) model.getEntity(
                sequenceRef.getName(), sequenceRef.getNamespace(), OrchestrationSequenceType.type);
        Map<String, OrchestrationStageType> stagesInSequence = model.getSequenceStages(orchestrationSequence);

        for(Map.Entry<String, OrchestrationStageType> entry : stagesInSequence.entrySet()){

            boolean currentStageCriteriaExists = false;

            String stageName = entry.getKey();

            for(StateMappingCriteriaType.StageOrderComponentSpec stageOrderComponentSpec : stateMap.getMappingCriteria().getStageOrderComponentSpecArray()){

                if(stageName.equals(stageOrderComponentSpec.getStage().getStringValue())){
                    currentStageCriteriaExists = true;
                    key.add(new StateMapKey(stageOrderComponentSpec.getOrderComponentSpec()));
                    break;
                }
            }

            if(!currentStageCriteriaExists){

                key.add(new StateMapKey(entry.getValue().getProduces()));
            }
        }
    }

    /**
     * Inserts data at the end of keySeq. It reuses existing nodes for the longest matching prefix
     * and creates nodes for the remaining keys. Example: if the tree holds A->B and keySeq is
     * A,B,C,D, the first loop stops at i = 2, and the second adds C under B and D under C. Keys
     * match exactly here, with no alternates, and entries ending on the same path share one node's
     * data list.
     */
    private void createTree(List<StateMapKey> keySeq, StateMapData data) {

        StateMapTreeNode node = rootNode;
        int i = 0;

        while (i < keySeq.size() && node.get(keySeq.get(i)) != null) {
            node = node.get(keySeq.get(i));
            ++i;
        }

        for (int j = i; j < keySeq.size(); j++) {
            node.addChild(keySeq.get(j));
            node = node.get(keySeq.get(j));
        }
        node.addData(data);
    }

    /**
     * Returns the read-only entries at the node resolved for these order values, or an empty list
     * when nothing matches. currentState must not be null, because its name and namespace are read
     * to build the last key.
     */
    public List<StateMapData> getMapData(final Model model, final OrchestrationSequenceRefType orchestrationSequence, 
    		final FulfillmentModeRef fulfillmentMode, final ProductSpecRef productSpec, 
    		final List<OrderComponentSpecRef> orderComponentSpecs, 
    		final FulfillmentState currentState, final String externalFulfillmentState) {

        StringBuilder path = new StringBuilder();

        List<StateMapKey> keySeq = getStateMapKeySequence(orchestrationSequence, fulfillmentMode, productSpec, orderComponentSpecs, currentState,externalFulfillmentState);

        List<StateMapData> mapDataList = getMapData(keySeq, model, path);

        if (LOG.isDebugEnabled()) LOG.debug("Path to fetch StateMapData " + path.toString());

        // The private lookup returns null when not even the first key matches; that case and an
        // empty result both give the empty list here.
        if (CollectionUtils.isNotEmpty(mapDataList))
            return Collections.unmodifiableList(mapDataList); //Read-only view.
        else
            return Collections.emptyList();
    }

    /**
     * Options used to create the lookup FulfillmentStateRef: comments and whitespace are stripped,
     * and XmlBeans' internal synchronization is turned off for objects created with them.
     */
    public static final XmlOptions XMLBEAN_PARSE_OPTIONS = new XmlOptions()
            .setLoadStripComments()
            .setLoadTrimTextBuffer()
            .setLoadStripWhitespace()
            .setUnsynchronized();

    /**
     * The order of the key is important here as it represents the order of types on which the
     * state-map resolution works. For example, the first element of the sequence is the external
     * fulfillment state that is to be mapped back to an order item.
     */
    private static List<StateMapKey> getStateMapKeySequence(final OrchestrationSequenceRefType orchestrationSequence,
                                                            final FulfillmentModeRef fulfillmentMode, final ProductSpecRef productSpec,
                                                            final List<OrderComponentSpecRef> orderComponentSpecs,
                                                            final FulfillmentState currentState, final String externalFulfillmentState) {
        final List<StateMapKey> keySequence = new ArrayList<StateMapKey>();

        // Built from a plain string, so its alternate is ALL_KEY.
        StateMapKey externalStateKey = new StateMapKey(externalFulfillmentState);

        keySequence.add(externalStateKey);

        keySequence.add(new StateMapKey(orchestrationSequence));
        for (OrderComponentSpecRef orderComponentSpec : orderComponentSpecs) {
            keySequence.add(new StateMapKey(orderComponentSpec));
        }
        // A null fulfillment mode or product spec gives a key equal to ALL_KEY.
        keySequence.add(new StateMapKey(fulfillmentMode));
        keySequence.add(new StateMapKey(productSpec));

        /**
         * This type of creation will be resolved in the getAlternateKey method of {@link StateMapKey}. We
         * need it because, a {@link FulfillmentState} may have a parent and we may want to
         * resolve the stateMap to identify a mapping equivalent to the parent state.
         */
        FulfillmentStateRef fulfillmentStateRef = FulfillmentStateRef.Factory.newInstance(XMLBEAN_PARSE_OPTIONS);
        fulfillmentStateRef.setName(currentState.getName());
        fulfillmentStateRef.setNamespace(currentState.getNamespace());

        keySequence.add(new StateMapKey(fulfillmentStateRef));

        return keySequence;
    }

    /**
     * Tries the direct walk first. If the walk stops at a key index above zero, it falls back to
     * getDataInAlternatePath from the node where it stopped. It returns null when the external
     * state key at index 0 finds no child, even after trying its alternate, ALL_KEY.
     */
    private List<StateMapData> getMapData(List<StateMapKey> keySeq, Model model, StringBuilder path) {


        StateMapTreeNode node = rootNode;

        DataNodeAndIndex dataNodeAndIndex = getDataNodeAndIndexFromRoot(node, keySeq, model, path);

        // A reached node counts as success even when it holds no data, so this can return an empty
        // list without trying any alternate path.
        if (dataNodeAndIndex.isDataAvailable()) {

            return dataNodeAndIndex.getMapData();
        } else {

            List<StateMapData> alternateData = null;

            int indexInKeySequence = dataNodeAndIndex.getIndexInKeySequence();

            //no sub trees from the root is matching, hence no data will be returned.
            if (indexInKeySequence == 0) {

                return null;
            }

            StateMapTreeNode nodeWithNoValidChild = dataNodeAndIndex.getNodeWithNoValidChild();

            alternateData = getDataInAlternatePath(keySeq, nodeWithNoValidChild, indexInKeySequence, model, path);

            return alternateData;
        }
    }

    /**
     * Follows the keys in 'keySeq' down from 'rootNode', trying alternate keys where a key has no child.
     * Returns the reached node, or the node and key index at which no matching child was found.
     */
    private DataNodeAndIndex getDataNodeAndIndexFromRoot(StateMapTreeNode rootNode, List<StateMapKey> keySeq, Model model, StringBuilder path) {

        // path is cleared when the walk fails, so after a failure it keeps none of the keys tried.
        StateMapTreeNode currentNode = rootNode;
        path.append(currentNode.pathString());

        for(int i = 0; i < keySeq.size(); i++){

            // getChildNode may substitute an alternate key, so the node reached need not carry
            // keySeq.get(i); path records that node's own key.
            StateMapTreeNode childNode = getChildNode(currentNode, keySeq.get(i), model);

            if(childNode == null){

                path.setLength(0);

                LOG.debug("No Mapping found for key " + keySeq.get(i) + " at node " + currentNode);

                return new DataNodeAndIndex(currentNode, i); //here as currentNode represents a valid sub tree which is consuming few of the keys.
            }else {

                currentNode = childNode;
                path.append(currentNode.pathString());

                // A leaf ends the walk even if keys remain, and its data is returned without
                // checking those keys.
                if(currentNode.isLeafNode())
                    break;
            }
        }
        // Reached when every key is consumed or a leaf was hit; the node may be an interior node
        // with no data.
        return new DataNodeAndIndex(currentNode);
    }


    /**
     * Result of one walk: either the node reached (dataNode set, index -1), or the node whose
     * children had no match for the key at indexInKeySequence.
     */
    private final class DataNodeAndIndex{

        private final StateMapTreeNode dataNode;
        private final StateMapTreeNode nodeWithNoValidChildren;
        private final int indexInKeySequence;
        private DataNodeAndIndex(StateMapTreeNode dataNode){
            this.dataNode = dataNode;
            this.nodeWithNoValidChildren = null;
            this.indexInKeySequence = -1;
        }
        private DataNodeAndIndex(StateMapTreeNode nodeWithNoValidChildren, int index){
            this.dataNode = null;
            this.nodeWithNoValidChildren = nodeWithNoValidChildren;
            this.indexInKeySequence = index;
        }

        private boolean isDataAvailable(){
            return dataNode != null;
        }

        /**
         * Only meaningful when isDataAvailable() is true; otherwise dataNode is null and this
         * throws NullPointerException.
         */
        private List<StateMapData> getMapData(){
            return dataNode.getData();
        }

        private StateMapTreeNode getNodeWithNoValidChild(){
            return this.nodeWithNoValidChildren;
        }

        private int getIndexInKeySequence(){
            return this.indexInKeySequence;
        }
    }


    /**
     * Look for a data object starting from 'rootNode' for the keys in 'keySeq', allowing the system to try various
     * alternatives in key values if no data is found for a given key. The keys tried are appended to the path.
     */
    @Deprecated
    private List<StateMapData> getDataFromRoot(StateMapTreeNode rootNode, List<StateMapKey> keySeq, Model model, StringBuilder path) {

        // Unlike the private getMapData, this tries no alternate path after a failed walk.
        DataNodeAndIndex dataNodeAndIndex = getDataNodeAndIndexFromRoot(rootNode, keySeq, model, path);
        return dataNodeAndIndex.getMapData();
    }

    /**
     * look for an alternate path to the data up the key sequence from the given node. Essentially, this implements the
     * concept that if an order component isn't found we search for its parents, then all_key.
     *
     * @param keySeq                of state map keys to follow
     * @param nodeWithNoValidChild  the node with no valid child on the given sequence.
     * @param indexInKeySequence    index of the key for which no child was found
     * @param path                  collecting the path taken along the way
     * @return found data, null otherwise
     */
    private List<StateMapData> getDataInAlternatePath(List<StateMapKey> keySeq, StateMapTreeNode nodeWithNoValidChild, int indexInKeySequence, Model model, StringBuilder path) {

        // The failing node sits at depth indexInKeySequence (the root is depth 0 and each consumed
        // key adds one). Its parent's children are therefore keyed by key indexInKeySequence-1,
        // the first key to retry.
        StateMapTreeNode currentNode = nodeWithNoValidChild.getParentNode();

        // Walks back toward the root by one key per pass. i stops at 1, so the external state key
        // at index 0 is never replaced. Example: after a failure at index 4, pass i=3 searches
        // from the depth-3 node with alternates of key 3 plus keys 4 onward, then i=2 from the
        // depth-2 node, then i=1.
        for(int i=indexInKeySequence-1; i> 0; i--){

            List<StateMapKey> newKeySeq = new ArrayList<>(keySeq.size()-i);
            newKeySeq.addAll(keySeq.subList(i,keySeq.size()));

            path.setLength(0);
            // Rebuilds path from the keys above the node being searched;
            // getDataNodeAndIndexFromRoot then appends that node's own key.
            for (int k = 0; k < i-1; k++) {
                path.append(keySeq.get(k).pathString());
            }

            final int initialSize = path.length();
            final StateMapKey originalKey = newKeySeq.get(0);

            // The first walk already followed this key, or an alternate of it, and failed further
            // down. So only its alternates are tried, in chain order, until getAlternateKey
            // returns null, as it does after ALL_KEY.
            StateMapKey alternateFirstKeyInNewSeq = originalKey.getAlternateKey(model);

            while(alternateFirstKeyInNewSeq != null){

                newKeySeq.set(0,alternateFirstKeyInNewSeq);

                path.setLength(initialSize);


                // The remaining keys again get their own alternates inside getChildNode, and
                // reaching a leaf ends the search early.
                DataNodeAndIndex dataNodeAndIndex = getDataNodeAndIndexFromRoot(currentNode, newKeySeq, model, path);

                if(dataNodeAndIndex.isDataAvailable()){

                    return dataNodeAndIndex.getMapData();
                }else{

                    alternateFirstKeyInNewSeq = alternateFirstKeyInNewSeq.getAlternateKey(model);
                }
            }

            // Moves up one level so the next pass retries the preceding key.
            currentNode = currentNode.getParentNode();
        }

        // null when no level yields a reachable node; the public getMapData turns this into an
        // empty list.
        return null;
    }

    /**
     * Returns the child for key, or for the first alternate in key's chain that has a child,
     * giving up after ALL_KEY. Example: a product spec key P whose parent is Q tries P, then Q,
     * then ALL_KEY when Q has no parent.
     */
    private StateMapTreeNode getChildNode(final StateMapTreeNode node, final StateMapKey key, final Model model) {

        StateMapTreeNode childNode = node.get(key);

        if(childNode == null){

            StateMapKey tmpKey = key;

            do{

                if(tmpKey.equals(StateMapKey.ALL_KEY)) //ALL_KEY has no further alternate.
                    break;

                tmpKey = tmpKey.getAlternateKey(model);
                childNode = node.get(tmpKey);

            }while(childNode == null);
        }
        return childNode;
    }


    /**
     * Follows keys by exact match only, stopping at a leaf or after the last key, with no
     * alternates.
     */
    @Deprecated
    public List<StateMapData> getLeafData(List<StateMapKey> keySeq) {

        StateMapTreeNode tmp = rootNode;
        int i = 0;
        while (i < keySeq.size() && !tmp.isLeafNode()) {
            tmp = tmp.get(keySeq.get(i));
            ++i;
        }
        return tmp.getData();
    }

    /**
     * Applies the same alternate fallback as getChildNode to every key and returns the node
     * reached after the last key.
     */
    @Deprecated
    public StateMapTreeNode getNode(List<StateMapKey> keySeq, Model model) {

        StateMapTreeNode node = rootNode;
        StateMapTreeNode tmp = null;

        for (StateMapKey key : keySeq) {

            tmp = node.get(key);

            if(tmp == null){

                do{

                    if(key.equals(StateMapKey.ALL_KEY)) //ALL_KEY has no further alternate.
                        break;

                    key = key.getAlternateKey(model);
                    tmp = node.get(key);

                }while(tmp == null);
            }
            node = tmp;
        }
        return node;
    }

    /**
     * Drops every stored path by clearing the root's children.
     */
    @Deprecated
    public void reset() {
        rootNode.deleteChildren();
    }
}

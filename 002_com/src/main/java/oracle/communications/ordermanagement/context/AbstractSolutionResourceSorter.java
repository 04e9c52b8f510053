/*
 * Groups resource values by the cartridge they belong to and hands the grouping to a subclass
 * through processSortedResources. sort reads each key's cartridge id from its document properties
 * and makes several passes. The first adds each value to its own cartridge's set. The second adds
 * it to every cartridge that references that cartridge. The third adds all values to non-solution
 * cartridges that may access system scope. It then records, for each cartridge, whether it has an
 * order, and fills a common pool under id -1. The per-cartridge sets live in an instance field
 * that is never cleared, so calling sort again on the same instance adds to the earlier results.
 */
package oracle.communications.ordermanagement.context;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public abstract class AbstractSolutionResourceSorter<K extends XmlObject, V> {
    private static final Log LOG = LogFactory.getLog(AbstractSolutionResourceSorter.class);

    /**
     * Cartridge id to its ordered set of values; it is shared by all passes of sort and passed
     * as-is to the subclass.
     */
    private final Map<Long, Collection<V>> cartridgeRes = new HashMap<Long, Collection<V>>();
    private final String idPropertyName;

    public AbstractSolutionResourceSorter(String idPropertyName) {
        this.idPropertyName = idPropertyName;
    }

    /**
     * The container is created lazily as a ListOrderedSet, which keeps insertion order and drops
     * duplicates, so a value reached both directly and through a reference is held once.
     */
    private Collection<V> getResourceContainer(Long cartridgeId) {
        if (!cartridgeRes.containsKey(cartridgeId)) {
            Collection<V> resourceCnt = new ListOrderedSet();
            cartridgeRes.put(cartridgeId, resourceCnt);
        }
        return cartridgeRes.get(cartridgeId);
    }

    public void sort(Map<K,V> xmlObjectMap) {

        SolutionContextServicesProvider servicesProvider = SolutionContext.getSolutionContextServicesProvider();

        //add all resources related with the one cartridge

        for (K resourceEntity : xmlObjectMap.keySet()) {
            String namespace = resourceEntity.getDomNode().getNamespaceURI();
            // The property key is the namespace URI concatenated with the id property name; for
            // namespace "urn:a" and name "cartridgeId" the key is "urn:acartridgeId", and its
            // value is cast to Long.
            Long cartridgeId = (Long)resourceEntity.documentProperties().get(namespace + getCartridgeIdPropertyName());
            // Keys without a cartridge id are logged and skipped here and again in the second
            // pass.
            if (cartridgeId == null){
                LOG.warn("Invalid cartridge Id.");
                continue;
            }
            V resourceFile = xmlObjectMap.get(resourceEntity);
            // The container is created even when the value is null, so such a cartridge still
            // takes part in the later passes.
            Collection<V> resourceCnt = getResourceContainer(cartridgeId);
            if (resourceFile != null){
                resourceCnt.add(resourceFile);
            }

        }

        //Add all file to reffered cartridge
        for (K resourceEntity : xmlObjectMap.keySet()) {
            String namespace = resourceEntity.getDomNode().getNamespaceURI();
            Long cartridgeId = (Long)resourceEntity.documentProperties().get(namespace + getCartridgeIdPropertyName());
            if (cartridgeId == null){
                LOG.warn("Invalid cartridge Id.");
                continue;
            }

            V resourceFile = xmlObjectMap.get(resourceEntity);
            if (resourceFile != null){

                // Each value is also added to every cartridge that references its cartridge, which
                // may create sets for cartridges not seen in the first pass.
                List<Long> solutionCartIds = servicesProvider.getReferencedByCartridges(cartridgeId);
                for (Long solutionCartId : solutionCartIds) {
                    Collection<V> resourceCnt = getResourceContainer(solutionCartId);
                    resourceCnt.add(resourceFile);
                }
            }
        }

        //Handle the cartridges with system scope . We need to add all resources to this kind of cartridges
        for (Long cartridgeId : cartridgeRes.keySet()) {
            if (!servicesProvider.isSolutionCartridge(cartridgeId) && servicesProvider.isAllowAccessToSystemScope(cartridgeId)) {
                Collection<V> resourceCnt = getResourceContainer(cartridgeId);

                resourceCnt.addAll(xmlObjectMap.values());
            }
        }
        Map<Long, Boolean> dedicatedPool = new HashMap<Long, Boolean>();
        //Add cartridges with dedicated pool
        for (Long cartridgeId : cartridgeRes.keySet()) {
            // The pool flag is whether the cartridge has an order, as reported by the services
            // provider.
            dedicatedPool.put(cartridgeId, servicesProvider.isCartridgeHasOrder(cartridgeId));
        }

        //Add file to common pool
        Collection<V> systemResourceCnt = getResourceContainer(-1L);
        systemResourceCnt.addAll(xmlObjectMap.values());
        dedicatedPool.put(-1L, Boolean.TRUE);

        processSortedResources(xmlObjectMap, cartridgeRes, dedicatedPool);

    }

    protected String getCartridgeIdPropertyName(){
        return idPropertyName;
    }

    protected abstract void processSortedResources(Map<K, V> xmlObjectMap, Map<Long, Collection<V>> cartridgeResources, Map<Long, Boolean> dedicatedPool);
}

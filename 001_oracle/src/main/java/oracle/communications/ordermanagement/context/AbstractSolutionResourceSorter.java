package oracle.communications.ordermanagement.context;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * AbstractSolutionResourceSorter sorts and associates resources with cartridges.
 */
public abstract class AbstractSolutionResourceSorter<K extends XmlObject, V> {
	
	/**
	 * Log.
	 */
	private static final Log LOG = LogFactory.getLog(AbstractSolutionResourceSorter.class);
	
	/**
	 * Cartridge id mapped to its resources. Each collection is an insertion-ordered set, so a
	 * resource added by several steps below is kept once, at its first position.
	 */
	private final Map<Long, Collection<V>> cartridgeRes = new HashMap<Long, Collection<V>>();
	private final String idPropertyName;
	
	/**
	 * The property name is combined with each resource's namespace to look up its cartridge id.
	 */
	public AbstractSolutionResourceSorter(String idPropertyName) {
		this.idPropertyName = idPropertyName;
	}
	
	/**
	 * Returns the resource container of a cartridge, creating it if missing.
	 * @param cartridgeId cartridge Id.
	 * @return resource container.
	 */
	private Collection<V> getResourceContainer(final Long cartridgeId) {
		// Lazily creates the container so later steps can add to any cartridge id without a null
		// check.
		if(!cartridgeRes.containsKey(cartridgeId)) {
			ListOrderedSet set = new ListOrderedSet();
			cartridgeRes.put(cartridgeId, set);
		}
		return cartridgeRes.get(cartridgeId);
	}
	/**
	 * Sorts resources into cartridge containers.
	 * @param xmlObjectMap map of xml resource entities to resource files.
	 */
	public void sort(final Map<K, V> xmlObjectMap) {
		
		// Read once and used without a null check, so a services provider must be set before sort
		// is called.
		SolutionContextServicesProvider servicesProvider = SolutionContext.getSolutionContextServicesProvider();
		
		/*
		 * Step 1. Assign resources to their original containers.
		 */
		for(K resourceEntity : xmlObjectMap.keySet()) {
			String namespace = resourceEntity.getDomNode().getNamespaceURI();
			// make sure group Id is not null
			Long cartridgeId = (Long) resourceEntity.documentProperties().get(namespace + getCartridgeIdPropertyName());
			// Resources with no cartridge id are skipped here and in step 2, but steps 3 and 5
			// still add them to the containers.
			if(cartridgeId == null) {
				LOG.warn("Invalid cartridge Id.");
				continue;
			}
			V resourceFile =  xmlObjectMap.get(resourceEntity);
			// The container is created even when the file is null, so the cartridge still takes
			// part in steps 3 and 4.
			Collection<V> resourceCnt = getResourceContainer(cartridgeId);
			if(resourceFile!=null) {
				resourceCnt.add(resourceFile);			
			}
		}
		
		/*
		 * Step 2. Share resources with referenced cartridges.
		 */
		for(K resourceEntity: xmlObjectMap.keySet()) {
			String namespace = resourceEntity.getDomNode().getNamespaceURI();
			// make sure group Id is not null
			Long cartridgeId = (Long) resourceEntity.documentProperties().get(namespace + getCartridgeIdPropertyName());
			if(cartridgeId == null) {
				LOG.warn("Invalid cartridge Id.");
				continue;
			}
			V resourceFile =  xmlObjectMap.get(resourceEntity);
			if(resourceFile!=null) {
				/*
				 * 2.1. Add original resource to referenced by cartridges.
				 */
				List<Long> solutionCartIds = servicesProvider.getReferencedByCartridges(cartridgeId);
				for (Long solutionCartId : solutionCartIds) {
					// This creates containers for referencing cartridges too, so step 3 iterates
					// over them as well.
					Collection<V> resourceCnt = getResourceContainer(solutionCartId);
					resourceCnt.add(resourceFile);	
				}
								
			}
		}
		
		/*
		 * Step 3. Distribute out-of-cartridge resources (with membership to SYSTEM MODEL) among cartridges.
		 */
		for(Long cartridgeId: cartridgeRes.keySet()) {
			if(!servicesProvider.isSolutionCartridge(cartridgeId)) {
				if(servicesProvider.isAllowAccessToSystemScope(cartridgeId)) {
					Collection<V> resourceCnt = getResourceContainer(cartridgeId);
					resourceCnt.addAll(xmlObjectMap.values());
				}
			}
		}
		
		/*
		 * Step 4. Record for each cartridge whether it has an order.
		 */
		Map<Long,Boolean> dedicatedPool = new HashMap<Long, Boolean>();
		// Built before step 5, so the system model entry below is set explicitly rather than
		// queried.
		for(Long cartridgeId : cartridgeRes.keySet()) {
			dedicatedPool.put(cartridgeId, servicesProvider.isCartridgeHasOrder(cartridgeId));
		}
		
		/*
		 * Step 5. Add out-of-cartridge (with membership to DEFAULT cartridge) resources (SYSTEM MODEL)
		 * to SYSTEM MODEL (cartridge Id = -1).
		 */
		Collection<V> systemResourceCnt = getResourceContainer(SolutionContext.SYSTEM_MODEL_ID);
		// The system model always receives every resource and is always marked as dedicated.
		systemResourceCnt.addAll(xmlObjectMap.values());
		dedicatedPool.put(SolutionContext.SYSTEM_MODEL_ID,Boolean.TRUE);
		
		/**
		 * All resources sorted and assigned to cartridge.
		 */
		processSortedResources(xmlObjectMap, cartridgeRes, dedicatedPool);
	}
	
	
	
	/**
	 * Returns the name of the document property holding the cartridge Id.
	 * @return property name.
	 */
	protected String getCartridgeIdPropertyName() {
		return this.idPropertyName;
	}
	
	/**
	 * processSortedResources. Implement this method to make use of
	 * sorted resources.
	 * @param xmlObjectMap map of all xml resource files (as xml beans).
	 * @param cartridgeResources cartridge resources
	 * @param dedicatedPool Cartridge resource 'dedicated' pool states.
	 */
	protected abstract void processSortedResources(final Map<K, V> xmlObjectMap, Map<Long, Collection<V>> cartridgeResources, Map<Long,Boolean> dedicatedPool);

}

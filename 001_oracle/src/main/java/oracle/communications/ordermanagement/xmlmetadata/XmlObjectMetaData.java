package oracle.communications.ordermanagement.xmlmetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.xmlbeans.XmlObject;

/**
 * Singleton class to refresh xmlEntityProvider.
 */
public final class XmlObjectMetaData {

    private static final class XmlObjectMetaDataHolder {
        public static final XmlObjectMetaData xmlObjectMetaData = new XmlObjectMetaData();
    }

    /**
     * The map starts empty, so providers registered before the first setXmlObjectMap call receive
     * an empty list.
     */
    private Map<String, List<XmlObject>> xmlObjects = Collections.emptyMap();

    private final Map<String, Collection<XmlEntityProvider>> entityTypeProviders = new ConcurrentHashMap<String, Collection<XmlEntityProvider>>();

    /**
     * Constructor.
     */
    private XmlObjectMetaData() {
    }

    /**
     * Get the XmlObjectMetaData instance.
     * 
     * @return XmlObjectMetaData instance
     */
    public static XmlObjectMetaData instance() {
        return XmlObjectMetaDataHolder.xmlObjectMetaData;
    }

    /**
     * Register an XMLMetdata provider so that it can receive refreshes.
     * 
     * @param provider
     *            the provider
     */
    public void registerProvider(XmlEntityProvider provider) {
        // The provider is filled from the current map before it joins the list, so it never waits
        // for the next full refresh.
        refreshProvider(provider);
        // The check, put and add run under one lock, and the list is safe to iterate while it changes.
        synchronized (entityTypeProviders) {
            Collection<XmlEntityProvider> providerList = entityTypeProviders.get(provider.getEntityType());
            if (CollectionUtils.isEmpty(providerList)) {
                providerList = new CopyOnWriteArrayList<XmlEntityProvider>();
                entityTypeProviders.put(provider.getEntityType(), providerList);
            }
            providerList.add(provider);
        }
    }

    /**
     * Deregister an XMLMetdata provider.
     * 
     * @param provider
     *            the provider
     */
    public void deregisterProvider(XmlEntityProvider provider) {
        if(provider==null){
        	return;
        }
        
		Collection<XmlEntityProvider> providerList = entityTypeProviders.get(provider.getEntityType());
        if (CollectionUtils.isNotEmpty(providerList)) {
            // Removal relies on XmlEntityProvider equality, which is identity unless a subclass
            // overrides it.
            providerList.remove(provider);
        }
    }

    /**
     * Refresh provider.
     * 
     * @param provider
     *            the provider to be refreshed
     */
    public void refreshProvider(XmlEntityProvider provider) {
        String entityType = provider.getEntityType();
        List<XmlObject> xmlObjectEntities = xmlObjects.get(entityType);
        if (xmlObjectEntities == null) {
            xmlObjectEntities = Collections.emptyList();
        }
        provider.setXmlObjects(xmlObjectEntities);
    }

    /**
     * Set XML bean map for all types of entity, then refresh all registered provider for each type of entity.
     * This can be used to reset all of the xml bean map at the same time.
     * 
     * @param xmlObjects
     *            the XML Object map to set
     */
    public void setXmlObjectMap(Map<String, List<XmlObject>> xmlObjects) {
    	setXmlObjectMap(xmlObjects, null);
    }
    
    /**
     * Set XML bean map for all types of entity, then refresh all registered provider for each type of entity.
     * This can be used to reset all of the xml bean map at the same time.
     * 
     * @param xmlObjects
     *            the XML Object map to be set
     * @param externalEntityTypeProviders
     *            the entity type providers that are not registered within this class which may need to be refreshed
     */
    public void setXmlObjectMap(Map<String, List<XmlObject>> xmlObjects, Map<String, XmlEntityProvider> externalEntityTypeProviders) {
        // Only the types that are keys in the new map are refreshed. Providers of types missing
        // from it keep their old objects.
        this.xmlObjects = xmlObjects;

        for (String entityType : this.xmlObjects.keySet()) {
        	if (externalEntityTypeProviders != null) {
        		// External providers are refreshed once per type before registered ones. A
        		// provider held in both collections is refreshed twice.
        		XmlEntityProvider noneRefreshableProvider = externalEntityTypeProviders.get(entityType);
        		if (noneRefreshableProvider != null) {
        			refreshProvider(noneRefreshableProvider);
        		}
        	}
        	
            Collection<XmlEntityProvider> providerList = entityTypeProviders.get(entityType);
            if (CollectionUtils.isNotEmpty(providerList)) {
                for (XmlEntityProvider provider : providerList) {
                    refreshProvider(provider);
                }
            }
        }
    }
}

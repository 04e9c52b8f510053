/*
 * Lazily builds in-memory lookup tables from a commercial entity model parsed from an XML
 * classpath resource, and serves entity definitions, query fields, relations, operations, URI
 * templates and parameter bindings from them. Most public getters first call the synchronized
 * loader. It fills every table and only then publishes the parsed document, so a failed load is
 * retried on the next call. After the first successful load, and again whenever the registered
 * refresh listener fires, the parameter binding files listed by the model provider are cleared and
 * reparsed through a VFS file system. Data type definitions are parsed separately, per entity
 * type, on first request, and cached.
 */
package oracle.communications.ordermanagement.entity.model.impl;

import com.oracle.xmlns.communications.ordermanagement.model.CommercialEntityDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.CommercialEntityModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.EntityDataTypesDocument;
import com.oracle.xmlns.communications.ordermanagement.model.EntityDataTypesType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityOperationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityOrderSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityParameterBindingDefinitionDocument;
import com.oracle.xmlns.communications.ordermanagement.model.EntityParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityQuerySpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityRelationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityURITemplateDefinitionType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.exception.EntityModelException;
import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.provider.EntityModelProvider;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Instances come only from newInstance. Each instance keeps its own model tables, while the
 * instances themselves are cached in a static map keyed by provider class name.
 */
public class CommercialEntityModelFactoryImpl implements CommercialEntityModelFactory {
	
	private static final Log LOG = LogFactory.getLog(CommercialEntityModelFactoryImpl.class);
	
	private static final String ENTITY_MODEL="/EntityModel.xml";
	private static final String ASSET_DATATYPES_DEFN="AssetDataTypes.xml";
	private static final String ACCOUNT_DATATYPES_DEFN="AccountDataTypes.xml";
	private static final String CONTACT_DATATYPES_DEFN="ContactDataTypes.xml";
	private static final String ADDRESS_DATATYPES_DEFN="AddressDataTypes.xml";
	private static final String BILLING_PROFILE_DATATYPES_DEFN="BillingProfileDataTypes.xml";
	private static final String PAYMENT_METHOD_DATATYPES_DEFN="PaymentMethodDataTypes.xml";
	
	/**
	 * Filled lazily by loadEntityDataTypes, independently of the main model load; the shown code
	 * only ever adds entries.
	 */
	private final ConcurrentHashMap<EntityType,EntityDataTypesType> dataTypes = new ConcurrentHashMap<EntityType,EntityDataTypesType>();
	/**
	 * Assigned only after every table has been filled, so a non-null value tells loadEntityModel
	 * the tables are complete; volatile makes that write visible to other threads.
	 */
	private volatile CommercialEntityModelDocument modelDoc=null;
	private final ConcurrentHashMap<EntityType,CommercialEntityDefinitionType> definitionsByEntityType = 
			new ConcurrentHashMap<EntityType, CommercialEntityDefinitionType>();
	/**
	 * Keyed by each definition's specification type and read by getEntityTypeId; a later
	 * definition with the same order type replaces an earlier one.
	 */
	private final ConcurrentHashMap<String,CommercialEntityDefinitionType> definitionsByOrderType = 
			new ConcurrentHashMap<String, CommercialEntityDefinitionType>();
	/**
	 * Per entity type, maps each query name to its path as given in the model's query
	 * specification.
	 */
	private final ConcurrentHashMap<EntityType,ConcurrentHashMap<String,String>> queryFieldMapByEntityType  = 
			new ConcurrentHashMap<EntityType, ConcurrentHashMap<String,String>>();
	/**
	 * Per source entity type, maps each relation key to its relation; relationsByTarget mirrors
	 * this per target type.
	 */
	private final ConcurrentHashMap<EntityType,ConcurrentHashMap<String,EntityRelationDefinitionType>> relationsBySource  = 
			new ConcurrentHashMap<EntityType,ConcurrentHashMap<String,EntityRelationDefinitionType>>();
	private final ConcurrentHashMap<EntityType,ConcurrentHashMap<String,EntityRelationDefinitionType>> relationsByTarget  = 
			new ConcurrentHashMap<EntityType,ConcurrentHashMap<String,EntityRelationDefinitionType>>();
	private final ConcurrentHashMap<String,EntityRelationDefinitionType> relationsByName  = 
			new ConcurrentHashMap<String,EntityRelationDefinitionType>();	
	private final ConcurrentHashMap<String,EntityOperationDefinitionType> operationsByName  = 
			new ConcurrentHashMap<String,EntityOperationDefinitionType>();
	
	/**
	 * Holds every binding per entity type, so a second binding for the same type adds to the list
	 * instead of replacing the first, unlike the composite-key map below.
	 */
	private final MultiValueMap<EntityType,EntityParameterBindingType> parameterBindingsByEntityType = new MultiValueMap<>();
    // bindings by (entityType, productName) combination
    private final ConcurrentHashMap<MultiKey<?>, EntityParameterBindingType> parameterBindingByEntityTypeProduct  = 
    		new ConcurrentHashMap<MultiKey<?>, EntityParameterBindingType>();
	
	/**
	 * Null for the holder-created instance, which makes refreshModel return at once, so that
	 * instance never loads parameter bindings.
	 */
	private EntityModelProvider modelProvider = null;
    private RefreshListener listener = null;
    /**
     * One factory per provider class name, so two provider objects of the same class share a
     * single instance.
     */
    private static Map<String,CommercialEntityModelFactory> instances = new HashMap<String, CommercialEntityModelFactory>();
    
	/**
	 * Keyed by the entity reference name paired with an empty string, matching the key built in
	 * getURITemplateByEntity.
	 */
	private final ConcurrentHashMap<MultiKey<String>, EntityURITemplateDefinitionType> uriTemplatesByEntity  = 
			new ConcurrentHashMap<>();
	
	/**
	 * Used only by the holder; leaves the provider null and registers no refresh listener.
	 */
	private CommercialEntityModelFactoryImpl(){}
	
	private CommercialEntityModelFactoryImpl(EntityModelProvider modelProvider) {
		this.modelProvider = modelProvider;
		registerListener();
	}
	
    // create singleton instance
	// Initialization-on-demand holder idiom.  See Java semantics.
    private static class Creator {
        /**
         * Created on first access to Creator, which happens on the first newInstance call with a
         * null provider.
         */
        private static CommercialEntityModelFactory instance = new CommercialEntityModelFactoryImpl();
    }

    public static CommercialEntityModelFactory newInstance(EntityModelProvider provider) {
    	
    	if(provider == null) {
    		return Creator.instance;
    	} 
    	
    	// The provider's class name is the cache key, so the provider passed on the first call for
    	// a class is the one the shared instance keeps.
    	String key = provider.getClass().getName();
    	
    	if(instances.get(key) == null) {
    		CommercialEntityModelFactory newInstance = new CommercialEntityModelFactoryImpl(provider);
    		instances.put(key, newInstance);
    	}
    	
    	return instances.get(key);
    }

	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory#getEntityDefinition(java.lang.String)
	 */
	@Override
	public CommercialEntityDefinitionType getEntityDefinition(String entityType) throws EntityModelException, InvalidEntityTypeException {
		loadEntityModel();
		// The name is uppercased before EntityType.fromString, so its letter case does not affect
		// the lookup; a type with no definition in the model yields null.
		return definitionsByEntityType.get(EntityType.fromString(entityType.toUpperCase()));
	}
	
	@Override
	public Map<String, String> getEntityQueryFieldMap(String entityType) throws EntityModelException, InvalidEntityTypeException{
		loadEntityModel();
		return queryFieldMapByEntityType.get(EntityType.fromString(entityType.toUpperCase()));
	}
	
	@Override
	public long getEntityTypeId(String orderType) throws EntityModelException, InvalidEntityTypeException {
		loadEntityModel();
		CommercialEntityDefinitionType definition = definitionsByOrderType.get(orderType);
		if(definition == null) {
			// Unknown order types give 0 instead of an exception.
			return 0;
		} else {
			return definition.getId().longValue();
		}
	}
	
	@Override
	public Map<String, EntityRelationDefinitionType> getRelationsBySource(String source) throws InvalidEntityTypeException, EntityModelException {
		loadEntityModel();
		EntityType sourceType = EntityType.fromString(source.toUpperCase());
		// The result is never null, because the private helper stores and returns an empty map for
		// a type that has no relations.
		return getRelationsBySource(sourceType);
	}
	
	private Map<String,EntityRelationDefinitionType> getRelationsBySource(EntityType source){
		ConcurrentHashMap<String,EntityRelationDefinitionType> result = relationsBySource.get(source);
		if(result == null) {
			result = new ConcurrentHashMap<String,EntityRelationDefinitionType>();
			// Storing the new map lets the load loop add relations into it and lets later callers
			// get that same instance.
			relationsBySource.put(source, result);
		}
		return result;
	}
	
	@Override
	public Map<String, EntityRelationDefinitionType> getRelationsByTarget(String target) throws InvalidEntityTypeException, EntityModelException {
		loadEntityModel();
		EntityType targetType = EntityType.fromString(target.toUpperCase());
		return getRelationsByTarget(targetType);
	}
	
	private Map<String,EntityRelationDefinitionType> getRelationsByTarget(EntityType target){
		ConcurrentHashMap<String,EntityRelationDefinitionType> result = relationsByTarget.get(target);
		if(result == null) {
			result = new ConcurrentHashMap<String, EntityRelationDefinitionType>();
			relationsByTarget.put(target, result);
		}
		return result;
	}
	
	@Override
	public EntityRelationDefinitionType getRelationByName(String name) throws EntityModelException {
		loadEntityModel();
		return relationsByName.get(name);
	}
	
	@Override
	public EntityURITemplateDefinitionType getURITemplateByEntity(String name, String namespace) throws EntityModelException {
		loadEntityModel();
		// Looks up by name with the same empty second key part that loadEntityModel uses, so the
		// namespace argument does not take part in the lookup.
		return uriTemplatesByEntity.get(new MultiKey<>(name, ""));
	}
	
	@Override
	public EntityOperationDefinitionType getOperationByName(String name) throws EntityModelException {
		loadEntityModel();
		return operationsByName.get(name);
	}

	private synchronized void loadEntityModel() throws EntityModelException {
	
		// Also ends the reentrant call that refreshModel makes through getEntityDefinition: the
		// same thread already holds the lock, and modelDoc is set by that point.
		if (modelDoc != null) {
			return;
		}
		
		// The leading slash resolves the name from the classpath root rather than from this
		// class's package.
		InputStream is = CommercialEntityModelFactoryImpl.class.getResourceAsStream(ENTITY_MODEL);
		try {
			// This local shadows the field. The field is written only after all four loops
			// succeed, so no caller sees a published document with half-built tables.
			CommercialEntityModelDocument modelDoc = CommercialEntityModelDocument.Factory.parse(is);
			for(CommercialEntityDefinitionType definitionModel: 
				modelDoc.getCommercialEntityModel().getEntityDefinitionArray()) {
				
				EntityType type = EntityType.fromString(definitionModel.getName().toUpperCase());
				definitionsByEntityType.put(type, definitionModel);
				definitionsByOrderType.put(definitionModel.getSpecification().getType(), definitionModel);
				// An empty map is stored even when there is no query specification, so
				// getEntityQueryFieldMap returns a map for every defined type.
				ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
				queryFieldMapByEntityType.put(type, map);
				EntityQuerySpecificationType querySpec = definitionModel.getQuerySpecification();
				if(querySpec != null ) {
					for(EntityQuerySpecificationType.QueryBy query: querySpec.getQueryByArray()) {
						map.put(query.getName(), query.getPath());
					}
				}
			}

			for(EntityRelationDefinitionType relationSpec: 
				modelDoc.getCommercialEntityModel().getEntityRelationDefinitionArray()) {
				
				EntityType sourceType = EntityType.fromString(relationSpec.getSource().toUpperCase());
				EntityType targetType = EntityType.fromString(relationSpec.getTarget().toUpperCase());
				// Relations with the same key and the same source, or the same target, overwrite
				// each other in that type's map.
				String key = relationSpec.getKey();
				
				Map<String,EntityRelationDefinitionType> relationsBySource = getRelationsBySource(sourceType);
				Map<String,EntityRelationDefinitionType> relationsByTarget = getRelationsByTarget(targetType);
				relationsBySource.put(key, relationSpec);
				relationsByTarget.put(key, relationSpec);
				relationsByName.put(relationSpec.getName(), relationSpec);
			}
			
			for(EntityOperationDefinitionType operation: 
				modelDoc.getCommercialEntityModel().getEntityOperationDefinitionArray()) {
				
				operationsByName.put(operation.getName(), operation);
				
			}
			
			for(EntityURITemplateDefinitionType uriTemplate: 
				modelDoc.getCommercialEntityModel().getEntityURITemplateDefinitionArray()) {
				
				EntityReferenceType entityRef = uriTemplate.getEntityRef();				
				uriTemplatesByEntity.put(new MultiKey<>(entityRef.getName(), ""), uriTemplate);				
			}
			this.modelDoc = modelDoc;
			
		} catch (Exception e) {
        	String errMsg = "Unable to load or parse commercial entity models";
        	if(LOG.isDebugEnabled()) LOG.debug(errMsg, e);
        	// Any failure, including a name that EntityType.fromString rejects, is wrapped with
        	// the relations error code. modelDoc stays null, so the next getter parses the
        	// resource again.
        	throw new EntityModelException(EntityManagerErrorCode.MODEL_RELATIONS_ERROR.getErrCode(), errMsg, e);
        } finally {
        	IOUtils.closeQuietly(is);
        }
		
		// Reached only after the first successful load, because both the early return and a thrown
		// exception skip it.
		refreshModel();
	}
	
	
	@Override
	public EntityDataTypesType getEntityDataTypes(EntityType entityType) throws EntityModelException {
		
		// Works without loadEntityModel, so data types can be read even when the main model cannot
		// be loaded.
		EntityDataTypesType entityDataTypes = dataTypes.get(entityType);
		if(entityDataTypes == null) {
			entityDataTypes = loadEntityDataTypes(entityType);
		}
		return entityDataTypes;
	}
	
	private EntityDataTypesType loadEntityDataTypes(EntityType entityType) throws EntityModelException {
		
		EntityDataTypesType entityDataTypes = null;
		
		// Produces a classpath path such as "/AssetDataTypes.xml" for ASSET.
		StringBuffer dataTypesDefinition = new StringBuffer("/");
		
		switch (entityType) {
			case ASSET:
				dataTypesDefinition.append(ASSET_DATATYPES_DEFN);
				break;
			case ACCOUNT:
				dataTypesDefinition.append(ACCOUNT_DATATYPES_DEFN);
				break;
			case CONTACT:
				dataTypesDefinition.append(CONTACT_DATATYPES_DEFN);
				break;
			case ADDRESS:
				dataTypesDefinition.append(ADDRESS_DATATYPES_DEFN);
				break;
			case BILLINGPROFILE:
				dataTypesDefinition.append(BILLING_PROFILE_DATATYPES_DEFN);
				break;
			case PAYMENTMETHOD:
				dataTypesDefinition.append(PAYMENT_METHOD_DATATYPES_DEFN);
				break;
		}
		
		// Try-with-resources closes the stream whether or not parsing succeeds.
		try (InputStream is = CommercialEntityModelFactoryImpl.class.getResourceAsStream(dataTypesDefinition.toString());) {
			EntityDataTypesDocument edd = EntityDataTypesDocument.Factory.parse(is);
			entityDataTypes = edd.getEntityDataTypes();
			dataTypes.put(entityType, entityDataTypes);
		} catch (Exception e) {
			String errMsg = String.format("Unable to resolve entity data types for entity type %s", entityType.name());
			// Any parse or lookup failure is reported with the data types error code and the
			// entity type name.
			throw new EntityModelException(EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(), errMsg, e);
		}
		
		return entityDataTypes;
	}
	

	private void registerListener()
	{
		// Prevents a second listener from being added for the same instance.
		if(listener != null) {
			return;
		}
		
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		
		// Without a registry no listener is added, so bindings load only once, during the first
		// model load.
		if(refreshListenerRegistry != null) {
			listener = new RefreshListener() {
				@Override
				public void refresh() {
					if(LOG.isDebugEnabled()) LOG.debug("Refreshing commercial entity model.");
					// A refresh reloads only the parameter bindings; the entity model tables and
					// cached data types stay as first loaded.
					refreshModel();
					if(LOG.isDebugEnabled()) LOG.debug("commercial entity model refreshed.");
				}
			};

			refreshListenerRegistry.addListener(listener);
		}
	}
	
    private void refreshModel() {
    	if(modelProvider == null)
    		return;
    	
		try {
			// The asset definition's cartridge name selects which binding URIs the provider
			// returns. The getEntityDefinition call reenters loadEntityModel, which returns at
			// once because the model is already loaded.
			CommercialEntityDefinitionType definition = getEntityDefinition(EntityType.ASSET.toString());
			EntityOrderSpecificationType specification = definition.getSpecification();
			String cartridgeName = specification.getCartridge();
   
			Collection<String> bindingURIs = modelProvider.getAllEntityParameterBindingUris(cartridgeName);
			
			// load models
			clearEntityParameterBindings();
			// Clearing first drops bindings whose URIs the provider no longer lists; the load then
			// adds back those that still parse.
			loadEntityParameterBindings(bindingURIs);
		} catch(EntityModelException | InvalidEntityTypeException e) {
			// Errors are logged, not rethrown, so neither the refresh listener nor the first model
			// load fails because of bindings.
			LOG.error("Failed to refresh entity parameter bindings due to ["+e.getMessage()+"]", e);
		}
    }
    
    private void clearEntityParameterBindings() {
    	parameterBindingsByEntityType.clear();
    	parameterBindingByEntityTypeProduct.clear();
    }
    
    private void loadEntityParameterBindings(Collection<String> uris) {
    	
    	FileSystemManager modelFileSystemManager = modelProvider.getFileSystemManager();
    	
        // Keeps source line numbers in the parsed binding documents.
        XmlOptions parseOptions = new XmlOptions().setLoadLineNumbers();
        
        for (String uri : uris) {
            try {
            	
                FileObject bindingFile = modelFileSystemManager.resolveFile(uri);
                InputStream inputStream = bindingFile.getContent().getInputStream();
                EntityParameterBindingDefinitionDocument bindingDoc = null;
                
                try {
                    bindingDoc = EntityParameterBindingDefinitionDocument.Factory.parse(inputStream, parseOptions);
                
                } finally {
                	// The stream is closed as soon as parsing ends, before the document is read.
                	IOUtils.closeQuietly(inputStream);
                }

                EntityParameterBindingType bindingType = bindingDoc.getEntityParameterBindingDefinition();
                String entityName = bindingType.getEntityDefinition().getName().toUpperCase();
                EntityType type = EntityType.fromString(entityName);
                // The identification key serves as the product part of the composite lookup key.
                String productName = bindingType.getIdentificationKey();
                String parameterSpecName = bindingType.getEntityParameterSpec().getName();
                parameterBindingsByEntityType.put(type, bindingType);
                MultiKey<?> key = new MultiKey<Comparable<?>>(type, productName);
                // A later binding for the same entity type and product replaces the earlier one
                // here, while the multi-value map keeps both.
                parameterBindingByEntityTypeProduct.put(key, bindingType);
                
                if(LOG.isDebugEnabled()) 
                	LOG.debug(String.format("Add entity parameter binding for entity type [%s], product [%s], parameter spec [%s]",
                		type.toString(),  productName, parameterSpecName));
                
            } catch (IOException | XmlException e) {
                // A failing URI is logged and skipped, and the loop continues with the remaining
                // URIs.
                LOG.error("Failed to load entity parameter binding at uri[" + uri + "] due to [" + e.getMessage() + "]", e);
                
            } catch(InvalidEntityTypeException e) {
            	LOG.error("Unexpected entity type due to ["+e.getMessage()+"]", e);
            }
        }
    }
    
	@Override
	public EntityParameterBindingType getEntityParameterBindings(String entityType, String product) throws InvalidEntityTypeException, EntityModelException {
		// Loading the model also triggers the first binding refresh, so bindings are in place
		// before this lookup.
		loadEntityModel();
		EntityType type = EntityType.fromString(entityType.toUpperCase());
		// The product is used exactly as given, with no case change, and a missing combination
		// yields null.
		MultiKey<?> key = new MultiKey<Comparable<?>>(type, product);
		return parameterBindingByEntityTypeProduct.get(key);
	}

}

package com.brivanex.oms.model.base;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.CompositeCartridgeDef;
import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerFulfillmentStateProvider;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.net.CatalogUriResolver;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.vfs2.impl.DefaultFileReplicator;

/** Base model meta-data implementation.
 *  */
public class BaseMetaData implements MetaData {
	
	/**
	 * Each mnemonic maps to every ID registered under it, stored as decimal strings. The map stays
	 * null until the first registration.
	 */
	private Map<String, Set<String>> orderTypeIdsByMnemonic = null; 
	private Map<String, Set<String>> orderSourceIdsByMnemonic = null;
	private Map<String, Set<String>> processIdsByMnemonic = null;
	
	private static final Log LOG;

	private CatalogModuleUriResolver moduleUriResolver;
	private final DefaultFileReplicator replicator;
	private final File tempModelRootDir;
	private final String healthPolicyResults;
	private final Map<OrderTypeNSource, Collection<Long>> externalFulfillmentNodeIds = new HashMap<OrderTypeNSource, Collection<Long>>();
	private CompositeCartridgeProvider compositeCartridgeProvider;
	private final File tempTmpRootDir;
	private Collection<String> rolesWithGlobalQueryAccess = null;
	private Collection<String> rolesWithUnionOfFiltersAcrossRoles = null;
	private Collection<String> rolesWithSummaryTabAccess;
	private Collection<String> rolesWithDataTabAccess;
	private Collection<String> rolesWithOrchPlanTabAccess;
	private Collection<String> rolesWithDependenciesTabAccess;
	private Collection<String> rolesWithAmendmentsTabAccess;
	private Collection<String> rolesWithActivityTabAccess;
	private Collection<String> rolesWithDataTreeAccess;
	private Collection<String> rolesRequringExplicitWorklistRefresh;
	private Collection<String> rolesAllowingConcurrentQueryRequests;
	private ComplexTypeEntityProvider complexTypeEntityProvider;

	private Set<Long> cartridgesHasOrderDef = null;
	private Set<Long> cartridgesHasFullAccess = null;
	
	/**
	 * Keyed by path ID. getMnemonicPath answers from this map.
	 */
	private final Map<Long, MnemonicPathHolder> mnemonicPaths = new HashMap<Long, MnemonicPathHolder>();

	/**
	 * Pairs a mnemonic path string with its path ID and the ID of the cartridge it belongs to.
	 */
	class MnemonicPathHolder {
		
		String mnemonicPath;
		long pathId;
		long cartridgeId;

		public MnemonicPathHolder(String mnemonicPath, long pathId,
				long cartridgeId) {
			this.mnemonicPath = mnemonicPath;
			this.pathId = pathId;
			this.cartridgeId = cartridgeId;
		}

		public long getPathId() {
			return pathId;
		}

		public long getCartridgeId() {
			return cartridgeId;
		}

		public String getMnemonicPath() {
			return mnemonicPath;
		}
	}
	/**
	 * Installs the resolver as the system-wide resolver on both CatalogModuleUriResolver and
	 * CatalogUriResolver, so this instance's resolver replaces any earlier one for every caller of
	 * those statics.
	 */
	private void setModuleUriResolver(
			CatalogModuleUriResolver moduleUriResolver) {
		this.moduleUriResolver = moduleUriResolver;
		CatalogModuleUriResolver.setSystemCatalogUriResolver(this.moduleUriResolver);
		CatalogUriResolver.setSystemCatalogUriResolver(this.moduleUriResolver);
	}
	
	/** Get the uri resolver associated with the model file system
	 * @return the uri resolver
	 */
	protected CatalogModuleUriResolver getModuleUriResolver() {
		return moduleUriResolver;
	}
	@Override
	public ClassLoader getModelClassLoader() {
		/* This class loader is cartridge agnostic. To get a cartridge 
		 * specific class loader use {@link #getModelClassLoader(CartridgeDef)}. 
		 * */
		return ModelResourceEntityProvider.getModelClassLoader();
	}
	
	@Override
	public void close() {
		// The warning is logged on Windows only, before any cleanup starts.
		if (SystemUtils.IS_OS_WINDOWS) {
			LOG.warn("Exception messages may be displayed relating to deleting temporary files. These can safely be ignored.");
		}
		// Failures are swallowed one step at a time so that later steps always run. The replicator
		// and the file system manager are closed before the temporary directories are deleted.
		try {
			replicator.close();
		} catch (Exception e) {
		}
		if(getFileSystemManager()!= null) {
			try {
				getFileSystemManager().close();
			} catch (Exception e) {
			}
		}
		FileUtils.deleteQuietly(tempModelRootDir);
		FileUtils.deleteQuietly(tempTmpRootDir);
	}
	
	@Override
	public String getModelFileSystemRootUri() {
		return tempModelRootDir.toURI().toString();
	}
	
	@Override
	public String getModelScheme() {
		return ModelResourceEntityProvider.getModelScheme();
	}	
	
	/**
	 * Creates the map and the per-mnemonic set on first use. A repeated ID for the same mnemonic
	 * collapses into one entry.
	 */
	private void setOrderTypeIdsByMnemonic(String orderTypeMnemonic, long orderTypeID ) {
		if(orderTypeIdsByMnemonic == null) {
			orderTypeIdsByMnemonic = new HashMap<>();		
		}
		if(orderTypeIdsByMnemonic.get(orderTypeMnemonic) == null) {
			orderTypeIdsByMnemonic.put(orderTypeMnemonic,new HashSet<>());
		}
		orderTypeIdsByMnemonic.get(orderTypeMnemonic).add(String.valueOf(orderTypeID));
	}	
	
	@Override
	public Map<String, Set<String>> getOrderTypeIdsByMnemonic() {
		// Returns null until at least one order type has been registered. Otherwise it returns the
		// live map, not a copy.
		if(orderTypeIdsByMnemonic == null) {
			return null;
		}
		return orderTypeIdsByMnemonic;
	}
	

	private void setOrderSourceIdsByMnemonic(String orderSourceMnemonic, long orderSourceID ) {
		if(orderSourceIdsByMnemonic == null) {
			orderSourceIdsByMnemonic = new HashMap<>();		
		}
		if(orderSourceIdsByMnemonic.get(orderSourceMnemonic) == null) {
			orderSourceIdsByMnemonic.put(orderSourceMnemonic,new HashSet<>());
		}
		orderSourceIdsByMnemonic.get(orderSourceMnemonic).add(String.valueOf(orderSourceID));
	}
	
	@Override
	public Map<String, Set<String>> getOrderSourceIdsByMnemonic() {
		// Returns null until at least one order source has been registered. Otherwise it returns
		// the live map.
		if(orderSourceIdsByMnemonic == null) {
			return null;
		}
		return orderSourceIdsByMnemonic;
	}
	
	private void setProcessIdsByMnemonic(String processMnemonic, long processID ) {
		if(processIdsByMnemonic == null) {
			processIdsByMnemonic = new HashMap<>();			
		}
		if(processIdsByMnemonic.get(processMnemonic) == null) {
			processIdsByMnemonic.put(processMnemonic,new HashSet<>());
		}
		
		processIdsByMnemonic.get(processMnemonic).add(String.valueOf(processID));		
	}
	
	@Override
	public Map<String, Set<String>> getProcessIdsByMnemonic() {
			// Returns null until at least one process has been registered. Otherwise it returns
			// the live map.
			if(processIdsByMnemonic == null) {
				return null;
			}
		return processIdsByMnemonic;
		
	}
	
	@Override
	public String getHealthPolicyResults() {
		return healthPolicyResults;
	}

	@Override
	public ClassLoader getModelClassLoader(CartridgeDef cartridge) {
		return getModelResourceProvider().getModelClassLoader(cartridge);
	}
	
	@Override
	public ClassLoader getModelClassLoader(String cartridgeNamespace, String cartridgeVersion) {
		return getModelResourceProvider().getModelClassLoader(cartridgeNamespace, cartridgeVersion);
	}

	/** Get the functions of the specified order type and source for the specified view template
	 * 
	 * @param orderTypeNSource the order type and source
	 * @param orderViewTemplate the order view template
	 * @return the collection of functional operations as view nodes
	 */
	@Override
	public Collection<ViewNode> getFunctionsViewNodes(OrderTypeNSource orderTypeNSource,
			OrderViewTemplate orderViewTemplate) {
		// Returns an empty list when the template has no /ControlData/Functions node.
		ViewNode functionsViewNode = getControlDataFunctionsViewNode(
				orderTypeNSource, orderViewTemplate);
		if (functionsViewNode != null) {
			return functionsViewNode.getChildren();
		}
		return Collections.emptyList();
	}

	private ViewNode getControlDataFunctionsViewNode(OrderTypeNSource orderTypeNSource, OrderViewTemplate orderViewTemplate) {
		ViewNode rootViewNode = orderViewTemplate.getRootViewNode();
		// The path is resolved from the template root. The result is null when the template does
		// not define it.
		ViewNode functionsViewNode = rootViewNode.findDescendant(MnemonicPath.buildFromString("/ControlData/Functions"));
		return functionsViewNode;
	}
	
	

	@Override
	public Collection<Long> getExternalFulfillmentStateNodeIds(OrderTypeNSource orderTypeNSource) {
		// Results are cached per order type and source, so the template walk runs only until an
		// entry is stored. When the functions node is absent, no entry is stored and the final
		// lookup returns null.
		if (!externalFulfillmentNodeIds.containsKey(orderTypeNSource)) {
			Set<Long> emptyNodeIdList = Collections.emptySet();
			Set<Long> nodeIds =  new HashSet<Long>();
			try {
				ViewTemplate viewTemplate = orderTypeNSource.getViewTemplate();
				OrderViewTemplate orderViewTemplate = getOrderViewTemplate(viewTemplate, orderTypeNSource.getOrderType(), orderTypeNSource.getOrderSource());
				orderViewTemplate.getRootViewNode();
				ViewNode functionsViewNode = getControlDataFunctionsViewNode(
						orderTypeNSource, orderViewTemplate);
				if (functionsViewNode != null) {
					String orderMnemonic = orderTypeNSource.getOrderType().getMnemonic();
					String cartridgeNamespace = orderTypeNSource.getOrderType().getCartridge().getMnemonic();
					String cartridgeVersion = orderTypeNSource.getOrderType().getCartridge().getVersion();
					EntityReferenceType orderType = EntityReferenceType.Factory.newInstance();					
					orderType.setName(orderMnemonic);
					// For cartridge mnemonic "Demo" version "1.0", the namespace is
					// "urn:oracle:communications:ordermanagement:Demo:1.0".
					orderType.setNamespace("urn:oracle:communications:ordermanagement:" + cartridgeNamespace + ":" + cartridgeVersion);
					String pathType = AppServerFulfillmentStateProvider.getInstance().getExternalFulfillmentStateLocationType(orderType);
					String externalPath = AppServerFulfillmentStateProvider.getInstance().getExternalFulfillmentStateLocation(orderType);
					
					// ABSOLUTE_PATH is matched case-insensitively, and any other type is handled
					// as relative. A null type throws here and ends in the catch block.
					if (pathType.equalsIgnoreCase("ABSOLUTE_PATH")) {
						// An absolute path is looked up once against the whole template, so it
						// yields at most one node ID.
						ViewNode externalFullfillmentNode = orderViewTemplate.findDescendant(MnemonicPath.buildFromString(externalPath));
						if (externalFullfillmentNode != null) {
							nodeIds.add(externalFullfillmentNode.getNodeID());
						}
						if (nodeIds.isEmpty()) {
							LOG.info("No External Fulfillment State nodes found for OrderType " + orderTypeNSource.getOrderType());
						}
						externalFulfillmentNodeIds.put(orderTypeNSource, nodeIds);
						
					} else {
						// Relative paths are resolved below both orderItem and transformedOrderItem of every function
						StringBuilder relativePath = new StringBuilder("orderItem/");
						relativePath.append(externalPath);
						MnemonicPath externalFulfillmentStateMnemonicPath = MnemonicPath.buildFromString(relativePath.toString());
						for (ViewNode fulfillmentFunctionNode : functionsViewNode.getChildren()) {
							ViewNode externalFullfillmentNode = fulfillmentFunctionNode.findDescendant(externalFulfillmentStateMnemonicPath);
							if (externalFullfillmentNode != null) {
								nodeIds.add(externalFullfillmentNode.getNodeID());
							}				
						}
						StringBuilder transformedOrderItemRelativePath = new StringBuilder("transformedOrderItem/");
						transformedOrderItemRelativePath.append(externalPath);
						MnemonicPath transformedOrderItemExternalFulfillmentStateMnemonicPath = MnemonicPath.buildFromString(transformedOrderItemRelativePath.toString());
						for (ViewNode fulfillmentFunctionNode : functionsViewNode.getChildren()) {
							ViewNode externalFullfillmentNode = fulfillmentFunctionNode.findDescendant(transformedOrderItemExternalFulfillmentStateMnemonicPath);
							if (externalFullfillmentNode != null) {
								nodeIds.add(externalFullfillmentNode.getNodeID());
							}				
						}
						if (nodeIds.isEmpty()) {
							LOG.info("No External Fulfillment State nodes found for OrderType " + orderTypeNSource.getOrderType());
						}
						// The set is wrapped as unmodifiable before caching because callers
						// receive the cached instance.
						externalFulfillmentNodeIds.put(orderTypeNSource, Collections.unmodifiableSet(nodeIds));						
					}	
				} else {
					LOG.debug("OrderType " + orderTypeNSource.getOrderType() +" does not defines " + "/ControlData/Functions");
				}
			} catch (Exception e) {
				// Any failure caches an empty set, so the lookup is not retried for this order
				// type and source.
				LOG.info("Error retrieving External Fulfillment State Nodes for OrderType " + orderTypeNSource.getOrderType(), e);
				externalFulfillmentNodeIds.put(orderTypeNSource, emptyNodeIdList);
				return emptyNodeIdList;
			}
		}
		
		return externalFulfillmentNodeIds.get(orderTypeNSource);
	}
	/** Get the composite cartridge object provider
	 * @return the provider
	 */
	public CompositeCartridgeProvider getCompositeCartridgeProvider() {
		return compositeCartridgeProvider;
	}

	private void setCompositeCartridgeProvider(
			CompositeCartridgeProvider compositeCartridgeProvider) {
		this.compositeCartridgeProvider = compositeCartridgeProvider;
	}
	

	@Override
	public Collection<CartridgeDef> getReferencedCartridges(
			CompositeCartridgeDef compositeCartridgeDef) {
		final List<CartridgeDef> referencedCartridges = new ArrayList<CartridgeDef>();
		final CompositeCartridgeProvider compositeCartridgeProvider = getCompositeCartridgeProvider();
		// A missing provider or a null composite definition yields an empty result.
		if(compositeCartridgeProvider != null && compositeCartridgeDef != null) {
			final List<Long> referencedCartridgeIds = 
				compositeCartridgeProvider.getReferencedCartridges(compositeCartridgeDef.getID());
			// Referenced IDs that no longer resolve to a cartridge are skipped rather than
			// returned as null.
			for (Long cartridgeId : referencedCartridgeIds) {
				CartridgeDef referencedCartridge = getCartridge(cartridgeId.longValue());
				if(referencedCartridge != null) {
					referencedCartridges.add(referencedCartridge);
				}
			}
		}
		
		return Collections.unmodifiableCollection(referencedCartridges);
	}

	private boolean isCompositeCartridge(CartridgeDef cartridge) {
		return (cartridge != null && cartridge instanceof CompositeCartridgeDef);
	}
	@Override
	public boolean isCompositeCartridge(long cartridgeID) {
		CartridgeDef cartridge = getCartridge(cartridgeID);
		return isCompositeCartridge(cartridge);
	}
	
	@Override
	public boolean isCompositeCartridge(String namespace, String version) {
		CartridgeDef cartridge = getCartridge(namespace, version);
		return isCompositeCartridge(cartridge);
	}
	
	@Override
	public Collection<String> getResourceFolderUris() {
		return getModelResourceProvider().getResourceFolderUris();
	}	
	
	@Override
	public Collection<String> getResourceFolderUris(CartridgeDef cartridge) {
		// A null cartridge yields an empty unmodifiable collection instead of a lookup.
		Collection<String> emptyUris = Collections.emptyList();
		return cartridge != null ? Collections.unmodifiableCollection(getModelResourceProvider().getResourceFolderUris(
				cartridge.getMnemonic(), cartridge.getVersion())) : 
					Collections.unmodifiableCollection(emptyUris);
	}
	
	@Override
	public Collection<String> getResourceFolderUris(String namespace,
			String version) {
		// An unknown namespace and version pair yields an empty collection.
		CartridgeDef cartridge = getCartridge(namespace, version);
		Collection<String> emptyUris = Collections.emptyList();
		return cartridge != null ? Collections.unmodifiableCollection(getModelResourceProvider().getResourceFolderUris(
				cartridge)) : Collections.unmodifiableCollection(emptyUris);
	}
	
	@Override
	public Collection<String> getXmlCatalogResourceUris() {
		return getXmlCatalogEntityProvider().getAllXmlCatalogUris();
	}
	
	@Override
	public Collection<String> getXmlCatalogResourceUris(CartridgeDef cartridge) {
		Collection<String> empty = Collections.emptyList();
		// A null cartridge yields an empty unmodifiable collection.
		return cartridge != null ? getXmlCatalogEntityProvider().getAllXmlCatalogUris(cartridge.getID()) : 
			Collections.unmodifiableCollection(empty);
	}
	
	@Override
	public Collection<String> getXmlCatalogResourceUris(String namespace,
			String version) {
		// An unknown namespace and version pair resolves to a null cartridge, which gives an empty
		// result.
		return getXmlCatalogResourceUris(getCartridge(namespace, version));
	}

	@Override
	public Collection<String> getRolePatternsWithGlobalQueryAccess() {
		// The parameter is read on first use and then cached. If the read returns null, it is
		// repeated on the next call. The same pattern applies to every role-pattern getter below.
		if (rolesWithGlobalQueryAccess == null) {
			rolesWithGlobalQueryAccess = getParameterAsCollection("oracle.communications.ordermanagement.security.GlobalQueryRoles",
					";,:");
		}
		return rolesWithGlobalQueryAccess;
	}

	
	@Override
	public Collection<String> getRolePatternsWithUnionOfFiltersAcrossRoles() {
		if (rolesWithUnionOfFiltersAcrossRoles == null) {
			rolesWithUnionOfFiltersAcrossRoles = getParameterAsCollection(
					"oracle.communications.ordermanagement.order.UseUnionOfFiltersAcrossRoles",
					";,:");
		}
		return rolesWithUnionOfFiltersAcrossRoles;
	}

	@Override
	public Collection<String> getRolePatternsWithSummaryTabAccess() {
		if (rolesWithSummaryTabAccess == null) {
			rolesWithSummaryTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.summary",
					";,:");
		}
		return rolesWithSummaryTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithDataTabAccess() {
		if (rolesWithDataTabAccess == null) {
			rolesWithDataTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.data",
					";,:");
		}
		return rolesWithDataTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithOrchestrationPlanTabAccess() {
		if (rolesWithOrchPlanTabAccess == null) {
			rolesWithOrchPlanTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.orchestration-plan",
					";,:");
		}
		return rolesWithOrchPlanTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithDependenciesTabAccess() {
		if (rolesWithDependenciesTabAccess == null) {
			rolesWithDependenciesTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.dependencies",
					";,:");
		}
		return rolesWithDependenciesTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithAmendmentsTabAccess() {
		if (rolesWithAmendmentsTabAccess == null) {
			rolesWithAmendmentsTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.amendments",
					";,:");
		}
		return rolesWithAmendmentsTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithActivityTabAccess() {
		if (rolesWithActivityTabAccess == null) {
			rolesWithActivityTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.activity",
					";,:");
		}
		return rolesWithActivityTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithDataTreeAccess() {
		if (rolesWithDataTreeAccess == null) {
			rolesWithDataTreeAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.data-tree",
					";,:");
		}
		return rolesWithDataTreeAccess;
	}
	
	@Override
	public Collection<String> getRolePatternsRequiringWorklistExplicitRefresh() {
		if (rolesRequringExplicitWorklistRefresh == null) {
			rolesRequringExplicitWorklistRefresh = getParameterAsCollection(
					"oracle.communications.ordermanagement.worklist.requires.explicit.refresh",
					";,:");
		}
		return rolesRequringExplicitWorklistRefresh;
	}	

	@Override
	public Collection<String> getRolePatternsAllowingConcurrentQueryRequests() {
		if (rolesAllowingConcurrentQueryRequests == null) {
			rolesAllowingConcurrentQueryRequests = getParameterAsCollection(
					"oracle.communications.ordermanagement.concurrent.queries.allowed",
					";,:");
		}
		return rolesAllowingConcurrentQueryRequests;
	}	

	private void SetComplexTypeEntityProvider (ComplexTypeEntityProvider complexTypeEntityProvider) {
		this.complexTypeEntityProvider = complexTypeEntityProvider;
	}

	private ComplexTypeEntityProvider getComplexTypeEntityProvider () {
		return complexTypeEntityProvider;
	}

	public ComplexTypeManager getComplexTypeManager() {
		return ComplexTypeResolver.getInstance().getComplexTypeManager();
	}
	
	
	public boolean isCartridgeHasOrder(Long cartridgeId) {
		ObjectHolder<Boolean> hasOrder = new ObjectHolder<Boolean>(
				Boolean.FALSE);
		// Answers false until the set of cartridges with an order definition has been populated.
		if (cartridgesHasOrderDef != null) {
			hasOrder.setObject(cartridgesHasOrderDef.contains(cartridgeId));
		}
		return hasOrder.getObject().booleanValue();
	}

	public boolean isAllowAccessToSystemScope(Long cartridgeId) {
		ObjectHolder<Boolean> allowAccess = new ObjectHolder<Boolean>(
				Boolean.FALSE);
		// Answers false until the set of cartridges with full access has been populated.
		if (cartridgesHasFullAccess != null) {
			allowAccess.setObject(cartridgesHasFullAccess.contains(cartridgeId));
		}
		return allowAccess.getObject().booleanValue();
	}
	
	@Override
	public String getMnemonicPath(long pathId) {
		// The long is boxed to match the map key.
		MnemonicPathHolder pathHolder = mnemonicPaths.get(pathId);
		if (pathHolder != null) {
			return pathHolder.getMnemonicPath();
		}
		// An unknown path ID yields an empty string, never null.
		return "";
	}
}

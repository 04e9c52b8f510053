package com.brivanex.oms.model.base;
import com.metasolv.oms.orderModel.x2002.x06.x25.FalloutType;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.base.proxy.LoadXmlEntityTypeProxy;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.order.Fallout;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.ExtendedOrderDefinitionDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OperationalOrderJeopardyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyAssociationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyByOperationalDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyDocument;

import java.io.BufferedReader;
import java.io.Reader;
import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.OrchestrationModelValidator;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.FalloutProvider;
import oracle.communications.ordermanagement.orderjeopardy.model.validation.OperationalOrderJeopardyValidator;
import oracle.communications.ordermanagement.orderjeopardy.model.validation.OrderJeopardyAssociationDefinitionValidator;
import oracle.communications.ordermanagement.orderjeopardy.model.validation.OrderJeopardyByOperationalValidator;
import oracle.communications.ordermanagement.orderjeopardy.model.validation.OrderJeopardyValidator;
import oracle.communications.ordermanagement.util.txtfmt.TextTableSupport;
import oracle.communications.ordermanagement.validation.EventManagementFactory;
import oracle.communications.ordermanagement.validation.ModelValidator;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class BaseMetaData implements MetaData
{        
    /**
     * Validators mapped to the models queued for them. It is filled while metadata loads and
     * emptied by validateModelMetadata.
     */
    private final Map<ModelValidator<? extends EntityType>, Collection<? extends EntityType>> validatorToModelsMap 
                    = new HashMap<ModelValidator<? extends EntityType>, Collection<? extends EntityType>>();
    
    /** Map of OM Fallout definitions by mnemonic and cartridge ID */
    private Map<MultiKey<?>, Fallout> falloutMap = null;
    
    /** Map of OM Fallout definitions by ID */
    private Map<Long, Fallout> falloutMapByID = null;
    
    private static final Log LOG;
    
    private FalloutProvider falloutProvider;
    
    private Collection<URL> operationalOverrideFileURLs = null;
    
    /**
     * Load the XML metadata entities, apply the operational overrides
     * and register them with the XmlObjectMetaData facility.
     * Models that need validation are queued for it.
     */
    private void loadXMLMetadata(Map<String, XmlEntityProvider> metadataEntityTypeProviders)
    {        
        try 
        {        
            // ListOrderedMap keeps entity types in the order of XML_ENTITIES.
            Map<String, List<XmlObject>> xmlData = new ListOrderedMap<String, List<XmlObject>>();
            
            XmlOptions parseOptions = new XmlOptions();                         
            // External entities in the models are resolved through the bootstrap resolver on the
            // file system manager.
            parseOptions.setEntityResolver(getBootstrapUriResolver(getFileSystemManager()));
            
            for (String entityTypeName : XML_ENTITIES)
            {
                List<XmlObject> entities = new ArrayList<XmlObject>();            
            
                LoadXmlEntityTypeProxy dataProxy = null; 
                ResultSet rs = null;
                
                try
                {
                    dataProxy = new LoadXmlEntityTypeProxy(entityTypeName);
                    rs = dataProxy.execute();
                    
                    while (rs.next())
                    {
                        long cartridgeId = rs.getLong("CARTRIDGE_ID");
                        
                        long entityId = rs.getLong("ID");
                        String entityName = rs.getString("NAME");
                        
                        // Rows of unloaded cartridges are skipped before their CLOB is read or
                        // parsed.
                        if (!isCartridgeLoaded(cartridgeId))
                            continue;
                        
                        //Force reader to buffer the content.
                        Reader clobReader = new BufferedReader(
                                        rs.getClob("MODEL").getCharacterStream());
                        
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug("Loading XML Metadata Entity [cartridgeId:" + cartridgeId 
                                                                 + ", entityId:" + entityId 
                                                                 + ", entityName:" + entityName + "]");
                        }
                        
                        XmlObject xmlObject = null;
                        try
                        {
                            xmlObject = XmlObject.Factory.parse(clobReader, parseOptions);
                        }
                        finally
                        {
                            // The reader is closed even when parsing fails, which then skips the
                            // rest of the row.
                            IOUtils.closeQuietly(clobReader);
                        }
                        
                        // Properties are keyed by the namespace of the document's first child,
                        // e.g. namespace "urn:a" gives keys like "urn:a:ID" and
                        // "urn:a:CARTRIDGE_ID", so readers must build keys from the same
                        // namespace.
                        String ns = xmlObject.getDomNode().getFirstChild().getNamespaceURI();                        
                        xmlObject.documentProperties().put(ns + ":ID", new Long(entityId));
                        xmlObject.documentProperties().put(ns + ":CARTRIDGE_NAME", getCartridge(cartridgeId).getMnemonic());
                        xmlObject.documentProperties().put(ns + ":CARTRIDGE_VERSION", getCartridge(cartridgeId).getVersion());
                        xmlObject.documentProperties().put(ns + ":IS_DEFAULT_VERSION", getCartridge(cartridgeId).isDefaultVersion());
                        xmlObject.documentProperties().put(ns + ":CARTRIDGE_DEF", getCartridge(cartridgeId));
                        xmlObject.documentProperties().put(ns + ":CARTRIDGE_ID", new Long(cartridgeId));                        
                        
                        entities.add(xmlObject);
                        
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug(xmlObject.toString());
                        }
                    }
                }
                catch (Exception ex)
                {
                    // The exception goes out unchanged, after the finally block has closed the
                    // result set and proxy.
                    throw ex;
                }
                finally
                {
                    try
                    {
                        if (rs != null)
                        {    
                            rs.close();
                        }
                        
                        if (dataProxy != null)
                        {    
                            dataProxy.close();
                        }
                    }
                    catch (ProxyException ex)
                    {
                        // Only a ProxyException from closing is logged here. Other exceptions from
                        // closing propagate.
                        LOG.error("Error closing dataProxy", ex);
                    }
                }
                
                // Only these four types are queued for validation at this point.
                if (StringUtils.equals(entityTypeName, "orchestrationModel") 
                 || StringUtils.equals(entityTypeName, "orderJeopardy")
                 || StringUtils.equals(entityTypeName, "orderJeopardyByOperational")
                 || StringUtils.equals(entityTypeName, "orderJeopardyAssociationDefinition"))
                {
                    // This must run before the list is wrapped below, and it reads the same parsed
                    // documents that are stored for the entity type.
                    addModelMetadata(entities, entityTypeName);    
                }
                                
                xmlData.put(entityTypeName, Collections.unmodifiableList(entities));                
            }
            
            //Load operational overrides
            loadOperationalOverrides(operationalOverrideFileURLs , xmlData);
            
            // Overrides are applied while the map can still be changed. After this point the map
            // and each list in it are read-only.
            xmlData = Collections.unmodifiableMap(xmlData);
                                    
            XmlObjectMetaData xmlObjects = XmlObjectMetaData.instance();
            xmlObjects.setXmlObjectMap(xmlData, metadataEntityTypeProviders);
        }
        catch (Exception ex)
        {            
            // Errors are logged and not rethrown. A failure before setXmlObjectMap leaves
            // XmlObjectMetaData without this load's data.
            LOG.error("Error loading xml metadata", ex);
        }        
    }    
    
    /**
     * MT only serves the unchecked casts. Each entry's validator and collection were built
     * together in addModelMetadata, so the casts match that pairing.
     */
    private <MT extends EntityType> void validateModelMetadata()
    {        
        try
        {        
            //Validate models that have been added for validation.  
            for (Map.Entry<ModelValidator<? extends EntityType>, Collection<? extends EntityType>> map : validatorToModelsMap.entrySet())
            {
                @SuppressWarnings("unchecked")
                ModelValidator<MT> validator = (ModelValidator<MT>)map.getKey();
                
                @SuppressWarnings("unchecked")
                Collection<MT> models = (Collection<MT>)map.getValue();
                
                try 
                {
                    validator.validate(models);                    
                    // Faults are flushed after each validator, and the finally clears them, so one
                    // validator's faults are never logged with the next one's.
                    EventManagementFactory.getInstance().flushToLog();                    
                } 
                catch (Exception e) 
                {
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error("Exception Validating MetaData " + e);
                    }
                } 
                finally
                {
                    try 
                    {    
                        //Clear the list of faults per model.
                        EventManagementFactory.getInstance().clear();
                    }
                    catch (Exception e1) 
                    {
                        LOG.error("Exception Clearing MetaData faults " + e1);
                    } 
                }
            }            
        }
        finally
        {
            //No need to keep the models around now that all have been validated
            validatorToModelsMap.clear();
        }
    }
    
    /**
     * Pulls the typed model out of each parsed document and queues the models under a new
     * validator chosen by entityTypeName. A later call for the same validator key replaces the
     * earlier collection.
     */
    private void addModelMetadata(Collection<XmlObject> metadataModels, String entityTypeName)
    {
        Collection<EntityType> models = new ArrayList<EntityType>();         
        ModelValidator<? extends EntityType> validator = null;
        
        if (StringUtils.equals(entityTypeName, "orchestrationModel"))
        {
            validator = new OrchestrationModelValidator();
            
            for (XmlObject obj : metadataModels)
            {
                OrchestrationModelDocument doc = (OrchestrationModelDocument)obj;
                models.add(doc.getOrchestrationModel());
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "orderJeopardy"))
        {
            validator = new OrderJeopardyValidator();
            
            for (XmlObject obj : metadataModels)
            {
                OrderJeopardyDocument doc = (OrderJeopardyDocument)obj;
                models.add(doc.getOrderJeopardy());
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "orderJeopardyByOperational"))
        {
            validator = new OrderJeopardyByOperationalValidator();
            
            for (XmlObject obj : metadataModels)
            {
                OrderJeopardyByOperationalDocument doc = (OrderJeopardyByOperationalDocument)obj;
                models.add(doc.getOrderJeopardyByOperational());
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "operational_orderJeopardy"))
        {
            validator = new OperationalOrderJeopardyValidator();
            
            for (XmlObject obj : metadataModels)
            {
                OperationalOrderJeopardyType oper = (OperationalOrderJeopardyType)obj;
                models.add(oper);
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "orderJeopardyAssociationDefinition"))
        {
            validator = new OrderJeopardyAssociationDefinitionValidator();
                        
            for (XmlObject obj : metadataModels)
            {
                ExtendedOrderDefinitionDocument doc = (ExtendedOrderDefinitionDocument)obj;
                models.add(doc.getExtendedOrderDefinition());
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "operational_orderJeopardyAssociationDefinition"))
        {
            validator = new OrderJeopardyAssociationDefinitionValidator();
            
            //Merge the operational overrides with the models already queued for this validator.
            Collection<? extends EntityType> existingModels = validatorToModelsMap.get(validator);
            if (existingModels != null)
            {
                // Models already queued go in first, so the collection holds the base models
                // followed by the overrides.
                models.addAll(existingModels);
            }
            
            for (XmlObject obj : metadataModels)
            {
                OrderJeopardyAssociationDefinitionType def = (OrderJeopardyAssociationDefinitionType)obj;
                models.add(def);
            }                                    
        }
        
        validatorToModelsMap.put(validator, models);
    }    
    
    /**
     * Load fallout definitions and register them with the tasks in
     * which run the fallouts.
     */
    private void loadFallout()
    {
        DataProxy dataProxy = null;
    
        //Registered fallout definitions:
        falloutMap = new HashMap<MultiKey<?>, Fallout>();
        falloutMapByID = new HashMap<Long, Fallout>();
        
        try
        {
            dataProxy = new DataProxy();
            
            //Query for nodes in MOT and ViewNodes:
            dataProxy.setSQLString("SELECT F.ID, F.MNEMONIC, F.CARTRIDGE_ID, FN.NODE_ID, FN.NODE_TYPE, I.DESCRIPTION " +
                                   "FROM OM_FALLOUT F, OM_FALLOUT_NODE FN, OM_I18N_DESCRIPTION I, OM_CARTRIDGE C " +
                                   "WHERE F.ID = FN.FALLOUT_ID AND F.CARTRIDGE_ID = FN.CARTRIDGE_ID " +
                                   "AND C.CARTRIDGE_ID = FN.CARTRIDGE_ID AND C.STATUS ='VALID' " +
                                   "AND I.ENTITY_TYPE = 'fallout' AND I.ENTITY_ID = F.ID");
            
            try (ResultSet rs = dataProxy.execute())
            {
                while (rs.next())
                {
                    String mnemonic = rs.getString("MNEMONIC");
                    long cartridgeId = rs.getLong("CARTRIDGE_ID");
                        
                    //Don't load/initialize fallout of cartridges that are not loaded
                    if (!isCartridgeLoaded(cartridgeId))
                        continue;
                    
                    // The key is (mnemonic, cartridge ID boxed as Long), in that order. MultiKey
                    // compares its elements with equals, so every lookup, including getFallout,
                    // must box the ID as Long too; an Integer 7 would not match Long 7.
                    MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
                    Fallout falloutDef = falloutMap.get(falloutKey);
                    
                    // The query yields one row per fallout node, so the first row for a key
                    // creates the definition and takes its ID and description. Later rows for the
                    // same key only add nodes, e.g. three rows for (M, 5) give one Fallout with
                    // three nodes.
                    if (falloutDef == null)
                    {                   
                        long id = rs.getLong("ID");
                        String description = rs.getString("DESCRIPTION");
                                            
                        falloutDef = new Fallout(id, mnemonic, description, getMetaDataAccessorForID(cartridgeId, CartridgeDef.class));
                            
                        falloutMap.put(falloutKey, falloutDef);
                        falloutMapByID.put(new Long(id), falloutDef);
                    }
                    
                    long nodeID = rs.getLong("NODE_ID");
                    String nodeType = rs.getString("NODE_TYPE");
                    
                    MasterOrderTemplateNode motNode = 
                                    MasterOrderTemplate.getInstance().findMasterOrderTemplateNode(nodeID, nodeType);
                    
                    falloutDef.addMOTNode(motNode);
                }
                // The summary table is built only when info logging is on and some fallout was
                // loaded.
                if(LOG.isInfoEnabled() && MapUtils.isNotEmpty(falloutMap)){
                TextTableSupport tbl = new TextTableSupport(false, new String[] {"Fallout Mnemonic","Cartridge ID","Fallout Description", "# of registered order nodes"});
                 // Build summary of the fallout definitions loaded from the database
            	for (MultiKey<?> falloutKey : falloutMap.keySet()) {
                    // Index 1 is the cartridge ID because keys are built as (mnemonic,
                    // cartridgeId).
                    Long cartridgeId = ((Long) falloutKey.getKey(1));
                    final Fallout fallout = falloutMap.get(falloutKey);
                    tbl.row(fallout.getMnemonic(),String.valueOf(cartridgeId), fallout.getDescription(), String.valueOf(fallout.getMotNodes().size()));
                }
                            
               StringBuilder sb = new StringBuilder();
               sb.append(SystemUtils.LINE_SEPARATOR);
               sb.append("Summary of the fallout definitions predating Oracle Communications OSM 7.2.4 modeling");
               sb.append(tbl.getText());
               LOG.info(sb);                 
              }
            }
            
            // Fallout definitions from the legacy fallout provider
            
            FalloutProvider falloutProvider = BaseMetaData.this.getLegacyFalloutProvider();  
            
            // This local map holds the legacy provider's entries and hides the field of the same
            // name, so from here on the loaded definitions must be reached as this.falloutMap; the
            // unqualified falloutMap in the summary below means the provider's map.
            Map<MultiKey<?>, FalloutType> falloutMap = falloutProvider.getEntities();
            for(final FalloutType fallout: falloutMap.values()){
            // for each fallout definition find its owner cartridge
            	String mnemonic = fallout.getName();
                long cartridgeId = falloutProvider.getCartridgeId(fallout);
            	MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
            	Fallout f = this.falloutMap.get(falloutKey);
             // check if the fallout definition is already present in the map of fallout definitions loaded above.  If it is present use its list of nodes
            	String description = null;
            	// A provider entry with the same mnemonic and cartridge as a database definition
            	// reuses that definition, so the database nodes stay and the provider's nodes are
            	// appended. Only new keys get a new Fallout, registered in both maps.
            	if(f == null){
            	// if not create
            		long id = falloutProvider.getEntityId(fallout);
            		// A null or empty description array leaves the description null, and only the
            		// first element is used.
            		if (ArrayUtils.isNotEmpty(fallout.getDescriptionArray()))
            			description = fallout.getDescriptionArray(0).getStringValue();
            	                                                                                                                                                                                          
            		f = new Fallout(id, mnemonic, description, getMetaDataAccessorForID(cartridgeId, CartridgeDef.class));
            		this.falloutMap.put(falloutKey, f);
            		falloutMapByID.put(new Long(id), f);
            	}
            // add all node for this fallout definition
            	String[] nodes = fallout.getErrorNodeArray();
            	
            	for(final String nodePath : nodes){
            		MnemonicPath mnemonicPath = MnemonicPath.buildFromString(nodePath);
            		MasterOrderTemplateNode motNode = MasterOrderTemplate.getInstance().findMasterOrderTemplateNode(mnemonicPath, cartridgeId);
            		// An error path that resolves to no template node is logged and skipped, and
            		// the fallout stays registered even if none of its paths resolve.
            		if(motNode == null){
                		// fail to resolved error path
            			LOG.error("Error resolving fallout path for cartridge["+BaseMetaData.this.getCartridge(cartridgeId)+"] - cannot find master order template node for the path["+mnemonicPath+"]");
            		} else {
            			f.addMOTNode(motNode);

            		}           		
            	}           
           
            }
            // This lists only the provider's entries. It is logged at error level if any of them
            // has no registered definition.
            if (LOG.isInfoEnabled() && MapUtils.isNotEmpty(falloutMap)){
            	boolean hadErrors = false;
            	TextTableSupport tbl = new TextTableSupport(false, new String[] {"Fallout Mnemonic","Cartridge ID","# of registered order nodes"});
            	for(final FalloutType fallout : falloutMap.values()){
                    String mnemonic = fallout.getName();
                    long cartridgeId = falloutProvider.getCartridgeId(fallout);
                    MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
                    Fallout f = this.falloutMap.get(falloutKey);
                    if (f != null)
                    	tbl.row(mnemonic, String.valueOf(cartridgeId), String.valueOf(f.getMotNodes().size()));
                    else {
                    	tbl.row(mnemonic, String.valueOf(cartridgeId), "Pre-OSM-7.2.4 Fallout definition is missing");
                    	hadErrors = true;
                    }
            	}
            	StringBuilder sb = new StringBuilder();
                sb.append(SystemUtils.LINE_SEPARATOR);
                sb.append("Summary of the fallout definitions after application of Oracle Communications OSM 7.2.4 modeling (changes shown only)");
                sb.append(tbl.getText());
            	if(hadErrors) {
            		LOG.error(sb);
            	} else {
            		LOG.info(sb);
            	}
             }

            //Assign the fallout definitions to tasks, directly and through fallout groups:
            dataProxy.setSQLString("SELECT F.MNEMONIC, F.CARTRIDGE_ID, " +
                                   "TF.TASK_ID, TF.TASK_TYPE, " +
                                   "TF.ORDER_TYPE_ID, TF.ORDER_SOURCE_ID " +
                                   "FROM OM_FALLOUT F, OM_TASK_FALLOUT TF, OM_CARTRIDGE C " +
                                   "WHERE F.ID = TF.FALLOUT_ID AND F.CARTRIDGE_ID = TF.CARTRIDGE_ID " +
                                   "AND F.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID' " +
                                   "UNION " +
                                   "SELECT F.MNEMONIC, F.CARTRIDGE_ID, " +
                                   "TFG.TASK_ID, TFG.TASK_TYPE, " +
                                   "TFG.ORDER_TYPE_ID, TFG.ORDER_SOURCE_ID " +
                                   "FROM OM_FALLOUT F, OM_FALLOUT_GROUP FG, OM_FALLOUT_GROUP_MEMBER FGM, " +
                                   "OM_TASK_FALLOUT_GROUP TFG, OM_CARTRIDGE C " +
                                   "WHERE TFG.FALLOUT_GROUP_ID = FG.ID AND TFG.CARTRIDGE_ID = FG.CARTRIDGE_ID " +
                                   "AND FG.ID = FGM.FALLOUT_GROUP_ID AND FG.CARTRIDGE_ID = FGM.CARTRIDGE_ID " +
                                   "AND FGM.FALLOUT_ID = F.ID AND FGM.CARTRIDGE_ID = F.CARTRIDGE_ID " +
                                   "AND F.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'" );

            // The UNION merges direct task assignments with those made through fallout groups and
            // drops duplicate rows. A fallout assigned to the same task, type and source both ways
            // is added once.
            try (ResultSet rs = dataProxy.execute())
            {
               TextTableSupport badAssignmentsTable = new TextTableSupport(false, new String[] {"Task Mnemonic","Task Cartridge ID","Fallout Mnemonic","Fallout Cartridge ID"});
               boolean hadErrors = false;
              
                while (rs.next())
                {
                    final String mnemonic = rs.getString("MNEMONIC");
                    final long cartridgeId = rs.getLong("CARTRIDGE_ID");
                
                    //Don't load/initialize fallout definitions that refer to cartridges that are not loaded.
                    if (!isCartridgeLoaded(cartridgeId))
                        continue;
                    
                    MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
                    Fallout falloutDef = this.falloutMap.get(falloutKey);
                        
                    long taskID = rs.getLong("TASK_ID");
                    String taskType = rs.getString("TASK_TYPE");
                    
                    long orderTypeId = rs.getLong("ORDER_TYPE_ID");
                    long orderSourceId = rs.getLong("ORDER_SOURCE_ID");
                
                    OrderTypeNSource typeNSource = getOrderTypeNSource(orderTypeId, orderSourceId);
                                                            
                    Task t = getTask(taskID, taskType);                        
                    // A row naming a fallout that was never registered does not stop the loop. It
                    // is collected into the table and reported as one error after all rows are
                    // read.
                    if(falloutDef != null){
                    	t.addFallout(falloutDef, typeNSource);
                    }
                    else {
                    	hadErrors = true;
                    	badAssignmentsTable.row(t.getMnemonic(), String.valueOf(t.getCartridgeID()), mnemonic, String.valueOf(cartridgeId));
                    }
                }
                if (hadErrors) {
                	StringBuilder sb = new StringBuilder();
                    sb.append(SystemUtils.LINE_SEPARATOR);
                    sb.append("The following assignments of fallouts to tasks FAILED as the referenced fallout definition was missing");
                    sb.append(badAssignmentsTable.getText());
                    LOG.error(sb);
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure ends fallout loading here without rethrowing. Task assignments after the
            // failing step are not made.
            LOG.error("Error loading fallout definitions", ex);
        }
        finally
        {
            dataProxy.closeQuietly();
        }
    }
    
    /**
    * Get Fallout definition by mnemonic and cartridge ID.  
    * @param mnemonic Fallout mnemonic.
    * @param cartridgeId Cartridge ID associated with fallout mnemonic.
    * @return Fallout definition, or null if not found.
    */
    @Override
    public Fallout getFallout(String mnemonic, long cartridgeId)
    {
        // Built the same way as the keys in loadFallout, so a lookup only matches when both
        // mnemonic and cartridge ID are equal.
        MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
        
        return falloutMap.get(falloutKey);
    }

    /**
     * Get Fallout definition by ID
     * 
     * @param id Fallout id.
     * @return Fallout definition, or null if not found.
     */
    @Override
    public Fallout getFallout(long id)
    {
         // Looks up by fallout ID alone. Definitions from both the database and the legacy
         // provider are indexed here.
         return falloutMapByID.get(new Long(id));
    }
    
    /**
     * Load view rules for the data dictionary, master order template,
     * order templates and view nodes
     */
    private void loadViewRules()
    {
        loadViewRulesForDataDictionary();
        loadViewRulesForMasterOrderTemplate();
        loadViewRulesForOrderTemplate();
        loadViewRulesForViewNodes();
    }
}

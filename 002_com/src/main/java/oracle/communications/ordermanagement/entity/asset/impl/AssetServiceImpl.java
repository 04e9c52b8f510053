/*
 * Maps inbound asset requests onto entity operations and prepares their XML payloads before the
 * entity manager persists them. determineOperation resolves the product action, looks up the
 * stored asset and records externalId, currentEntity and currentEntityState in instance fields
 * that validate, preAction, checkStateTransition, terminateAsset and
 * removeReferenceToTerminatedChild read later, so it must run first on the same instance.
 * preAction then writes state, version, the asset key and key dates into the request DOM; for a
 * revision it first terminates and deletes the stored version and detaches it from its parent and
 * promotion assets. postAction records new entity ids in shared caches keyed by external id, which
 * hasHierarchyChange and hasRevisionedParents consult for later requests.
 */
package oracle.communications.ordermanagement.entity.asset.impl;

import com.metasolv.provisioning.ws.xmlbean.UpdateEntityRequestType;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import com.oracle.xmlns.communications.ordermanagement.model.CommercialEntityDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityDataTypesType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.EntityManagerCacheFactory;
import oracle.communications.ordermanagement.entity.EntityOperation;
import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.asset.AssetService;
import oracle.communications.ordermanagement.entity.asset.AssetState;
import oracle.communications.ordermanagement.entity.asset.AssetUtil;
import oracle.communications.ordermanagement.entity.asset.OfferType;
import oracle.communications.ordermanagement.entity.asset.ProductAction;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.EntityValidationException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.impl.EntityManagerImpl;
import oracle.communications.ordermanagement.entity.impl.EntityServiceImpl;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.provider.EntityPersistenceProvider;
import oracle.communications.ordermanagement.entity.provider.EntityVersionProvider;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Entity service implementation of Asset entity.
 */
public class AssetServiceImpl extends EntityServiceImpl implements AssetService
{
  private static final Log LOG = LogFactory.getLog(EntityServiceImpl.class);

  /**
   * Operation names returned by determineOperation alongside the generic EntityOperation names;
   * preAction and postAction compare operation names case-insensitively.
   */
  public static final String DEFAULT_UPDATE_OPERATION = "AssetUpdate";
  public static final String SUSPEND_OPERATION = "AssetSuspend";
  public static final String RESUME_OPERATION = "AssetResume";
  public static final String NONE_OPERATION  = "AssetNone";

  /**
   * Local element names created in the order management namespace by setKey and
   * setProductSpecName.
   */
  public static final String ASSET_KEY_MNEMONIC = "assetKey";
  public static final String OFFER_DETAILS_MNEMONIC = "offerDetails";
  public static final String PRODUCTSPEC_NAME_MNEMONIC = "productSpecName";

  /**
   * Key-date element stamped with the current time whenever preAction starts a new asset version.
   */
  public static final String START_DATE_OF_ASSET_VERSION = "startDateOfAssetVersion";

  /**
   * XPath paths relative to the asset element; the osm-prefixed paths depend on the prefix
   * mapping, while the three id paths match by local-name so any namespace prefix is accepted.
   */
  public static final String OFFER_PARAMETERS_MNEMONIC_PATH = "./osm:offer/osm:offerInstanceParameters";
  public static final String OFFER_DETAILS_MNEMONIC_PATH = "./osm:offer/osm:offerDetails";
  public static final String OFFER_MNEMONIC_PATH = "./osm:offer";
  public static final String PARENT_ID_MNEMONIC_PATH = "./*[local-name() = 'parentAsset']/*[local-name() = 'id']";
  public static final String ROOT_ID_MNEMONIC_PATH = "./*[local-name() = 'rootAsset']/*[local-name() = 'id']";
  public static final String PROMOTION_ID_MNEMONIC_PATH = "./*[local-name() = 'promotionAsset']/*[local-name() = 'id']";

  /**
   * Per-request state set only in the CREATE branch of determineOperation: externalId always,
   * currentEntity whenever a lookup is made (possibly null), and currentEntityState only when that
   * lookup finds an asset; otherwise these fields keep the values they already held.
   */
  String externalId = null;
  Node currentEntity = null;
  
  /**
   * Null means no stored state is known, which makes checkStateTransition allow every operation.
   */
  AssetState.STATE currentEntityState = null;

  /**
   * Registers the service under the ASSET entity type name.
   */
  public AssetServiceImpl(EntityManager manager, CommercialEntityModelFactory modelFactory, EntityVersionProvider versionProvider) 
  {
    super(EntityType.ASSET.toString(), manager, modelFactory, versionProvider);
  }

  /**
   * Validates a request that has no stored counterpart, the path the three-argument validate takes
   * when entityInDB is null. The offer type must resolve, duplicated hierarchy references are
   * normalised, a CREATE carrying an order number must also carry a resolvable product action, and
   * any other operation needs the asset that determineOperation found.
   */
  @Override
  public void validate(Node request, String operationName) throws EntityManagerException 
  {
    OfferType offerType = AssetUtil.resolveOfferType(request, true);
    if( offerType == null )
    {
      throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"","Failed to resolve offer type in request payload");
    }

    // Runs before the operation checks, so the request is normalised even when a later check
    // throws.
    checkParentRootPromotionRelationship(request);

    // A CREATE without an order number passes with no product-action check.
    if( operationName.equalsIgnoreCase(EntityOperation.CREATE.toString())  ) {

      String orderNumber = AssetUtil.getOrderNumber(request, true);
      
      if (orderNumber != null) {
		ProductAction prodAction = AssetUtil.resolveProductAction(request, true);
		if(prodAction == null) {
		      throw new EntityValidationException(EntityManagerErrorCode.INVALID_PACTION_SCODE.getErrCode(),null);
		}
	  }
    }
    else if(currentEntity == null)
    {
      // Reached for non-CREATE operations when determineOperation found no stored asset for
      // externalId.
      throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"","Failed to resolve current asset " + externalId +
                ". Cannot perform requested asset operation.");
    }

  }
  
  /**
   * Drops a parent reference that duplicates the promotion reference and points a root that
   * duplicates the promotion back at the asset itself. Example: parent "A1" and promotion "A1"
   * remove the parentAsset node; root "P9", promotion "P9" and request id "X" reset the root
   * reference to "X". Any exception is swallowed, so this normalisation never stops validation.
   */
  private void checkParentRootPromotionRelationship(Node request) throws EntityManagerException 
  {
    try {
      // Local variable read from the request; it hides the externalId field inside this method.
      String externalId = AssetUtil.getExternalId(request, true);
      String parentExtId = AssetUtil.getParentExtId(request);
      String rootExtId = AssetUtil.getRootExtId(request);
      String promotionExtId = AssetUtil.getPromotionExtId(request);
      
      if( StringUtils.isNotEmpty(parentExtId) && StringUtils.isNotEmpty(promotionExtId) 
          && parentExtId.equals(promotionExtId) ) {  // Parent and Promotion should NOT be the same
        AssetUtil.removeParentAssetNode(request);
      }
      
      // The reset needs the request's own external id, so a request without one keeps its root
      // reference.
      if( StringUtils.isNotEmpty(rootExtId) && StringUtils.isNotEmpty(promotionExtId) 
          && rootExtId.equals(promotionExtId) && StringUtils.isNotEmpty(externalId) ) {  // Root should NOT equal Promotion
        AssetUtil.resetRootAssetRef(request, externalId);
      }
    } catch( Exception e ) {

    }
  }

  /**
   * Returns true when the parent, root or promotion external id has an entry in
   * revisionedAssetCache, which postAction fills after each REVISION. Any exception also returns
   * true, so determineOperation then chooses NONE_OPERATION rather than the generic None.
   */
  private boolean hasRevisionedParents(Node request, Node currentEntity) throws EntityManagerException {

    try {
      String parentExtId = AssetUtil.getParentExtId(request);
      String rootExtId = AssetUtil.getRootExtId(request);
      String promotionExtId = AssetUtil.getPromotionExtId(request);
      
      if( EntityManagerCacheFactory.getCahce("revisionedAssetCache").get(parentExtId) != null ) {
        return true;
      }
      if( EntityManagerCacheFactory.getCahce("revisionedAssetCache").get(rootExtId) != null ) {
        return true;
      }
      if( EntityManagerCacheFactory.getCahce("revisionedAssetCache").get(promotionExtId) != null ) {
        return true;
      }
    } catch( Exception e ) {
      // unable to examine cache possibly because no record exists yet. allow update to proceed.
      return true;
    }

    return false;
  }

  /**
   * Compares the parent, root and promotion references in the request with the ids stored on
   * currentEntity and returns true at the first difference. If a stored id cannot be read or
   * parsed, the catch returns true, which again leads determineOperation to NONE_OPERATION.
   */
  private boolean hasHierarchyChanges(Node request, Node currentEntity) throws EntityManagerException {

    try {
      String parentExtId = AssetUtil.getParentExtId(request);
      String rootExtId = AssetUtil.getRootExtId(request);
      String promotionExtId = AssetUtil.getPromotionExtId(request);
      
      if( hasHierarchyChange(parentExtId, getLongData(currentEntity, PARENT_ID_MNEMONIC_PATH)) ) 
      {
        return true;
      }
      if( hasHierarchyChange(rootExtId, getLongData(currentEntity, ROOT_ID_MNEMONIC_PATH)) ) 
      {
        return true;
      }
      if( hasHierarchyChange(promotionExtId, getLongData(currentEntity, PROMOTION_ID_MNEMONIC_PATH)) ) 
      {
        return true;
      }

    } catch( Exception e1 ) {
      // unable to determine hierarchy structure so allow update to continue
      return true;
    }

    return false;
  }
  
  /**
   * Returns null when the path matches nothing; non-numeric text makes Long.parseLong throw
   * NumberFormatException, which hasHierarchyChanges catches.
   */
  private Long getLongData(Node currentEntity, String path) throws EntityManagerException  
  {
    Node node = DomUtil.getSingleNode(currentEntity, path);
    if (node != null) {
       return Long.parseLong(node.getTextContent());
    }
    return null;
  }

  /**
   * Decides whether one reference changed, treating a missing stored id and -1 alike as "no
   * reference". Traces: request empty and stored -1 gives false; request empty and stored 42 gives
   * true; request naming the asset itself with nothing stored gives false, with 42 stored gives
   * true; a new reference with nothing stored gives true; otherwise the cached id of the
   * referenced asset must equal the stored id.
   */
  private boolean hasHierarchyChange(String referencedExternalId, Long currentReferenceId) 
      throws EntityManagerException {
    
    if( StringUtils.isEmpty(referencedExternalId) && (currentReferenceId == null || currentReferenceId.longValue() == -1) ) 
    {
      return false;
    }

    if( StringUtils.isEmpty(referencedExternalId) ) {
      return true;
    }

    // externalId here is the field set by determineOperation, so this case covers a reference to
    // the asset's own external id.
    if( referencedExternalId.equals(externalId) && (currentReferenceId == null || currentReferenceId.longValue() == -1) ) {
      return false;
    }

    if( referencedExternalId.equals(externalId) ) {
      return true;
    }

    if( currentReferenceId == null || currentReferenceId.longValue() == -1 ) { 
      return true;
    }

    // Filled by determineOperation and postAction; a referenced asset not yet cached yields null
    // and counts as a change.
    Long newReferencedId = EntityManagerCacheFactory.getCahce("assetExternalId2IdCache").get(referencedExternalId);

    // currentReferenceId is unboxed, so the ids are compared as numbers; for example, cache 42 and
    // stored 42 give false.
    if( newReferencedId != null && newReferencedId.longValue() == currentReferenceId ) {
      return false;
    }
    else {
      return true;
    }
  }


  /**
   * With a stored entity, a request may not carry a State element or a different product
   * specification name. A request without a name gets the stored one copied in. Example: stored
   * "Broadband" and no name in the request make setProductSpecName append "Broadband" under
   * offerDetails.
   */
  @Override
  public void validate(Node inboundReq, Node entityInDB, String operationName) throws EntityManagerException {
    
    if( entityInDB == null ) {
      validate(inboundReq, operationName);
    }
    else {
      
      Node stateNode = DomUtil.getSingleNode(inboundReq, "./osm:State");
      if( stateNode != null ) {
        throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"","Cannot modify asset state.");
      }
      
      String orgProductSpecName = AssetUtil.getProductSpecName(entityInDB, false);
      String newProductSpecName = AssetUtil.getProductSpecName(inboundReq, true);
      // A null name in the request is allowed and handled below, so only an explicit different
      // name is rejected.
      if( newProductSpecName != null && !newProductSpecName.equals(orgProductSpecName) ) {
        throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"","Cannot modify products specification name.");
      }
      if( newProductSpecName == null ) {    // keep the stored product specification name
        setProductSpecName(inboundReq, orgProductSpecName);
      }
    }
  }

  /**
   * Derives the next state from the product action and currentEntityState through
   * AssetState.determineNextState; with no product action the state is Active. The enum name is
   * lower-cased then capitalised, so SUSPENDED becomes "Suspended". EntityManagerException passes
   * through unchanged, while any other exception is logged and wrapped with GENERIC_ERROR.
   */
  public String getState(Node request) throws EntityManagerException {

    try {
      ProductAction prodAction = AssetUtil.resolveProductAction(request,true);
      
      if (prodAction != null) {
          AssetState.STATE state = AssetState.determineNextState(prodAction, currentEntityState);
          return StringUtils.capitalize(state.toString().toLowerCase());
      } else {
    	  return StringUtils.capitalize(AssetState.STATE.ACTIVE.toString().toLowerCase());
      }
    }
    catch(EntityManagerException e) {
      throw e;
    }
    catch(Exception e) {
      LOG.error(e);
      throw new EntityValidationException(EntityManagerErrorCode.GENERIC_ERROR.getErrCode(),null,e);
    }
  }

  /**
   * Returns the provider's initial version when there is no stored entity, otherwise the stored
   * version plus one; for example, stored 3 gives 4.
   */
  public int getVersion(Node request) throws EntityManagerException {

    if( request == null ) {    // entity does not have stored version
      return versionProvider.getInitialVersion();
    }

    int version = EntityUtil.getVersion(request, false);
    version = version + 1 ;
    return version;
  }

  /**
   * Handles only CREATE and UPDATE; UPDATE always maps to AssetUpdate and every other operation
   * reaches the final throw. For CREATE it records externalId, returns CREATE when no product
   * action is present, and looks up the stored asset unless the action is ADD on a non-promotion
   * offer. A found asset's state is kept and its id cached under the external id.
   */
  @Override
  public String determineOperation(Node request, EntityOperation operation) throws EntityManagerException {
    ProductAction prodAction = AssetUtil.resolveProductAction(request, true);
    
    switch (operation) {
      case CREATE:
        externalId = EntityUtil.getExternalId(request, true);  // fetch request external id for main or promotion asset

        if (prodAction == null) {
        	return operation.toString();
        }

        OfferType offerType = AssetUtil.resolveOfferType(request, true);
        if(!ProductAction.ADD.equals(prodAction) || OfferType.PROMOTION.equals(offerType)) {
          currentEntity = resolveEntity(request,  EntityType.ASSET.name());
          if( currentEntity != null) {
            // For UPDATE the stored id is not copied onto the request, because preAction
            // terminates the stored version by its own id through terminateAsset and the revised
            // payload is persisted separately.
            if (!ProductAction.UPDATE.equals(prodAction)) {
               EntityUtil.setId(request, EntityUtil.getId(currentEntity));
            }

            currentEntityState = EntityUtil.getState(currentEntity, false);
            EntityManagerCacheFactory.getCahce("assetExternalId2IdCache").put(externalId, EntityUtil.getId(currentEntity));
          }
        }
          
        // ADD maps to CREATE even for a promotion whose lookup found an existing asset.
        if( ProductAction.ADD.equals(prodAction) ) {
            return operation.toString();
        }
        else if( ProductAction.MOVE_ADD.equals(prodAction) ) {
          if( currentEntity == null) {
            return operation.toString();
          }
          else { 
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"","Asset " + externalId + " in State " + 
                currentEntityState + " already existed for ProductAction " + prodAction);
          }
        }
        else {  // this is an existing asset, so map the operation
          // Action mapping for existing assets: SUSPEND to AssetSuspend, RESUME to AssetResume,
          // NONE to AssetNone or None, DELETE and MOVE_DELETE to Delete, UPDATE to Revision; any
          // other action breaks out to the final throw.
          if(currentEntity == null ) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"","Asset " + externalId + " not found for ProductAction " + prodAction);
          }
          if( ProductAction.SUSPEND.equals(prodAction) )  {
            if( currentEntityState != null && currentEntityState.equals(AssetState.STATE.SUSPENDED) )
              return EntityOperation.NONE.toString();                   //Suspend Asset fails validation. Instead of throwing an exception, return None Operation.
            else
              return SUSPEND_OPERATION;
          }
          else if( ProductAction.RESUME.equals(prodAction) ) {
            if( currentEntityState != null && currentEntityState.equals(AssetState.STATE.ACTIVE) )
              return EntityOperation.NONE.toString();                   //Resume Asset fails validation. Instead of throwing an exception, return None Operation.
            else
              return RESUME_OPERATION;
          }
          else if( ProductAction.NONE.equals(prodAction) ) {
            // AssetNone is chosen when a hierarchy reference changed or a referenced asset was
            // revisioned; hasRevisionedParents runs only when no hierarchy change is found.
            if( hasHierarchyChanges(request, currentEntity) || hasRevisionedParents(request, currentEntity) )
              return NONE_OPERATION;
            else
              return EntityOperation.NONE.toString();
          }
          else if( ProductAction.DELETE.equals(prodAction) || ProductAction.MOVE_DELETE.equals(prodAction)) {
            return EntityOperation.DELETE.toString();
          }
          else if( ProductAction.UPDATE.equals(prodAction) )  {
              return EntityOperation.REVISION.toString();
          }
        }
        // Reached only by an action the chain above does not map, which ends in the exception
        // below.
        break;
        
      case UPDATE:
          return DEFAULT_UPDATE_OPERATION;
      default:
        break;
    }
    throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"",
      "Failed to determine asset operation from ProductAction in request " + prodAction);
  }

  /**
   * AssetUpdate only stamps lastUpdateDateOfAsset. Every other operation passes the
   * state-transition check, gets its state, version and key dates, and then the common tail writes
   * state, version, the asset key and the last update date. The tail runs setKey after setState
   * and setVersion have written the request.
   */
  @Override
  public void preAction(Node inboundReq, Node entityInDB, String operationName) throws EntityManagerException {

    if( operationName.equalsIgnoreCase(DEFAULT_UPDATE_OPERATION) ) {
      setAssetKeyDate(inboundReq, entityInDB, "lastUpdateDateOfAsset", true); //Populate Last update date of the asset
    }
    else {

      String state = null;
      int version = 0;

      OfferType offerType = AssetUtil.resolveOfferType(inboundReq, true);
      
      ProductAction prodAction = AssetUtil.resolveProductAction(inboundReq, true);
      // Checked before any change made here, so a rejected transition throws before terminateAsset
      // can delete the stored version.
      checkStateTransition(currentEntityState, operationName, prodAction);

      // A revision takes the stored version plus one (for example 2 becomes 3), terminates and
      // deletes the stored version, and marks the new payload as the last version with a fresh
      // start date.
      if(operationName.equalsIgnoreCase(EntityOperation.REVISION.toString())) {
        state = getState(inboundReq);
        version = getVersion(currentEntity);
        terminateAsset(EntityUtil.getId(currentEntity));
        setAssetKeyDate(inboundReq, null, START_DATE_OF_ASSET_VERSION, true); //Populate start date of the asset version
        setLastEntityVersion(inboundReq, true);
      }
      else if(operationName.equalsIgnoreCase(EntityOperation.CREATE.toString()) && !offerType.equals(OfferType.PROMOTION)) {
        state = getState(inboundReq);
        version = getVersion(null);
        setAssetKeyDate(inboundReq, null, START_DATE_OF_ASSET_VERSION, true); //Populate start date of the asset version
        setLastEntityVersion(inboundReq, true);
      }
      else {
        state = getState(inboundReq);
        if( currentEntity == null ) {
          version = getVersion(null);
          setAssetKeyDate(inboundReq, null, START_DATE_OF_ASSET_VERSION, true); //Populate start date of the asset version
          setLastEntityVersion(inboundReq, true);
        }
        else {
          // Keeps the stored version number unchanged, unlike a revision.
          version = EntityUtil.getVersion(currentEntity, false);
          
          // Both the generic None and AssetNone keep the stored state, written in the same
          // capitalised form that getState produces.
          if( operationName.equalsIgnoreCase(NONE_OPERATION) || operationName.equalsIgnoreCase(EntityOperation.NONE.toString()) ) {
            // NONE op - used to record hierarchy info, state remains the same
            state = StringUtils.capitalize(currentEntityState.toString().toLowerCase());
          }
          else {
            if(operationName.equalsIgnoreCase(SUSPEND_OPERATION) ) {
              // Suspension stamps the suspension time and writes an empty actualResumptionDate, so
              // a stored resumption date is not carried into the request.
              setAssetKeyDate(inboundReq, currentEntity, "actualSuspensionDate", true); //Populate Actual suspension date
              removeAssetKeyDate(inboundReq, currentEntity, "actualResumptionDate");
            }
            if(operationName.equalsIgnoreCase(RESUME_OPERATION) ) {
              setAssetKeyDate(inboundReq, currentEntity, "actualResumptionDate", true); //Populate Actual resumption date
            }
            // Deletion records when this asset version ended.
            if(operationName.equalsIgnoreCase(EntityOperation.DELETE.toString()) ) {
              setAssetKeyDate(inboundReq, currentEntity, "endDateOfAssetVersion", true); //Populate end date of the asset version
            }
          }
        }
      }
      EntityUtil.setState(inboundReq, state);
      EntityUtil.setVersion(inboundReq, String.valueOf(version));
      setKey(inboundReq);
      // Runs for every operation except AssetUpdate and is skipped when the request already has a
      // lastUpdateDateOfAsset value.
      setAssetKeyDate(inboundReq, currentEntity, "lastUpdateDateOfAsset", true); //Populate Last update date of the asset
    }
  }

  /**
   * After CREATE or REVISION the new entity id is cached under externalId, so later requests
   * comparing references in hasHierarchyChange see it. A REVISION is also marked in
   * revisionedAssetCache, which makes hasRevisionedParents turn a child's None into AssetNone.
   */
  @Override
  public void postAction(Node inboundReq, long entityId, String operationName) throws EntityManagerException {
    if( operationName.equalsIgnoreCase(EntityOperation.CREATE.toString()) || operationName.equalsIgnoreCase(EntityOperation.REVISION.toString())) {
      EntityManagerCacheFactory.getCahce("assetExternalId2IdCache").put(externalId, entityId);
    }
    if(operationName.equalsIgnoreCase(EntityOperation.REVISION.toString())) {
      EntityManagerCacheFactory.getCahce("revisionedAssetCache").put(externalId, entityId);
    }
    
  }

  /**
   * Allowed transitions: no known state or ACTIVE allows everything; TERMINATED allows only the
   * generic None operation, so AssetNone is rejected; SUSPENDED rejects only Revision. Rejection
   * throws INVALID_DATA_ERROR naming the product action.
   */
  private void checkStateTransition(AssetState.STATE currentState, String operationName, ProductAction prodAction) throws EntityManagerException {
    if( currentState == null )
      return;

    switch (currentState) {
      case ACTIVE:
        return; //all ops permitted on active state
      case TERMINATED:
        if(!operationName.equalsIgnoreCase(EntityOperation.NONE.toString()) )   //Change ProductAction on Terminated Assets is ignored and given back as None Operation.
          throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"",
                prodAction.toString()+" the asset is not allowed, " +
                "since the asset is already in TERMINATED state.");
        else
          return;
      case SUSPENDED:
        if(operationName.equalsIgnoreCase(EntityOperation.REVISION.toString()) )
          throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"",
                            prodAction.toString() +" the asset is not allowed, " +
                "since the asset is in SUSPENDED state.");
        else
          return;
      default:
          return;
    }
  }

  /**
   * Writes the date only if neither the request nor its assetKeyDates already carries it.
   */
  public void setAssetKeyDate(Node inboundReq, Node entityInDB, String dateField, boolean mandatory) throws EntityManagerException {
    setAssetKeyDate(inboundReq, entityInDB, dateField, mandatory, false);
  }

  /**
   * Passes defaultNull as true, so an empty element is written in place of the current time.
   */
  public void removeAssetKeyDate(Node inboundReq, Node entityInDB, String dateField) throws EntityManagerException {
    setAssetKeyDate(inboundReq, entityInDB, dateField, true, true);
  }

  /**
   * Does nothing if the request already has the field at top level or inside assetKeyDates.
   * Otherwise, when not mandatory, it copies the stored value if one exists; when mandatory it
   * writes the current local time as "yyyy-MM-dd'T'HH:mm:ss" (no zone or fractional seconds), or
   * an empty element when defaultNull is true. A mandatory call never copies the stored value.
   */
  public void setAssetKeyDate(Node inboundReq, Node entityInDB, String dateField, boolean mandatory, boolean defaultNull) throws EntityManagerException {

    String existedValue = AssetUtil.resolveField(inboundReq, dateField, true);
    if (existedValue == null) {
      Document doc = inboundReq.getOwnerDocument();
      String noNamespaceDateField = "./*[local-name() = 'assetKeyDates']/*[local-name() = \'" + dateField + "\']";
      String inboundValue = AssetUtil.resolveField(inboundReq, noNamespaceDateField, false);
      if ( inboundValue != null ) {
        return;
      } 
      String oldValue = AssetUtil.resolveField(entityInDB, noNamespaceDateField, false);
      Node keyDatesNode = DomUtil.getSingleNode(inboundReq, "./osm:assetKeyDates");
      boolean isNewkeyDatesNode = false;
      // A wrapper is created only when a value will be written, either a stored one or a mandatory
      // one.
      if (keyDatesNode == null && (oldValue != null || mandatory)) {
        keyDatesNode = createNewAssetKeyDateNode(doc, entityInDB);
        isNewkeyDatesNode = true;
      }

      Element dateElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", dateField);

      if ( oldValue != null && !mandatory) {
        dateElement.setTextContent(oldValue);
        keyDatesNode.appendChild(dateElement);
      }
      else if ( mandatory) {
        Calendar cal = new GregorianCalendar();
        Date currentTimestamp = cal.getTime();
        if ( !defaultNull) {
          dateElement.setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(currentTimestamp));
        }
        keyDatesNode.appendChild(dateElement);
      }

      if( isNewkeyDatesNode ) {
        // A newly built wrapper is attached to the document's root element only after its child
        // has been added.
        doc.getDocumentElement().appendChild(keyDatesNode);
      }
    }
  }

  /**
   * Builds an empty assetKeyDates element and copies the stored wrapper's type attribute unless
   * its namespace part contains the common dictionary marker. Example: stored type
   * "{urn:x}KeyDatesType" sets type "KeyDatesType". Any failure during the lookup is ignored and
   * leaves the element without a type.
   */
  private Node createNewAssetKeyDateNode(Document doc, Node entityInDB) {
    Element keyDatesNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "assetKeyDates");

    Node keyDatesTypeNode = null;
    try {
      if( entityInDB != null ) {
        LOG.info(XMLHelper.prettyPrintXML(entityInDB));
        Node currentKeyDatesNode = DomUtil.getSingleNode(entityInDB, ".//*[local-name() = 'assetKeyDates']");
        keyDatesTypeNode = DomUtil.getSingleNode(currentKeyDatesNode, "./@type");
      }
    }
    catch (Exception e) {
      //just continue
    }

    if ( keyDatesTypeNode != null) {
      String keyDatesTypeNamespace = getNamespaceFromCDTType(keyDatesTypeNode.getTextContent());
      if (!keyDatesTypeNamespace.contains("OracleComms_OSM_CommonDataDictionary")) {
        String keyDatesType = getCDTTypeName(keyDatesTypeNode.getTextContent());
        keyDatesNode.setAttribute("type", keyDatesType);
      }
    }
    return keyDatesNode;
  }

  /**
   * Returns the text after the first "}", for example "KeyDatesType" from "{urn:x}KeyDatesType";
   * without a brace, indexOf gives -1 and the whole text comes back.
   */
  private String getCDTTypeName(String textContent) {
    return textContent.substring(textContent.indexOf("}") + 1);
  }

  /**
   * Returns the text between the braces including the closing one, for example "urn:x}"; without
   * braces both indexes give an empty string, so the caller sets the type to the whole text.
   */
  private String getNamespaceFromCDTType(String textContent) {
    return textContent.substring(textContent.indexOf("{") + 1, textContent.indexOf("}") + 1);
  }

  /**
   * Appends an assetKey element holding the request's external id and entity version to the
   * document root. A DOMException while building it becomes INVALID_DATA_ERROR. Each call appends
   * another key element.
   */
  public void setKey(Node request) throws EntityManagerException 
  {

    try {
      Document doc = request.getOwnerDocument();

      // Read from the request; this local variable hides the externalId field.
      String externalId = AssetUtil.getExternalId(request, true);
      String version = Long.toString(EntityUtil.getOSMVersion(request));

      Element keyElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", ASSET_KEY_MNEMONIC);

      Element nameElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "externalId");
      nameElement.setTextContent(externalId);
      keyElement.appendChild(nameElement);

      Element versionElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "entityVersion");
      versionElement. setTextContent(version);
      keyElement.appendChild(versionElement);

      doc.getDocumentElement().appendChild(keyElement);
    }
    catch (DOMException e) {
      throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),"",
          "Failed to set number and/or version in request payload, which are mandatory asset key fields");
    }
  }

  /**
   * Adds productSpecName under offer/offerDetails, creating offerDetails when absent, but only
   * when offerInstanceParameters exists. That path lies below offer, so offerNode is present
   * whenever this method gets past the first check.
   */
  public void setProductSpecName(Node request, String productSpecName) throws EntityManagerException {

    Node offerParametersNode = DomUtil.getSingleNode(request, OFFER_PARAMETERS_MNEMONIC_PATH);
    if( offerParametersNode == null ) {    // no parameters
      return;
    }

    Document doc = request.getOwnerDocument();
    Node offerNode = DomUtil.getSingleNode(request, OFFER_MNEMONIC_PATH);
    Node offerDetailsNode = DomUtil.getSingleNode(request, OFFER_DETAILS_MNEMONIC_PATH);

    if( offerDetailsNode == null ) {    //no offerDetails, so create one

      Element detailsElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", OFFER_DETAILS_MNEMONIC);
      offerNode.appendChild(detailsElement);
      offerDetailsNode = detailsElement;
    }

    Element specNameElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", PRODUCTSPEC_NAME_MNEMONIC);
    specNameElement.setTextContent(productSpecName);

    offerDetailsNode.appendChild(specNameElement);
  }
  
  /**
   * The asset's external id serves as its lookup key.
   */
  @Override
  public String getLookupKey(Node node) throws EntityManagerException 
  {
    return AssetUtil.getExternalId(node, true);
  }

  /**
   * Builds a standalone update request for the stored id, marks it Terminated, stamps end and
   * last-update dates, clears the last-version flag, resolves the asset data types and deletes the
   * entity through the manager. It then removes this asset from the child lists of its parent and
   * promotion assets.
   */
  private void terminateAsset(long id) throws EntityManagerException {

    UpdateEntityRequestType request = UpdateEntityRequestType.Factory.newInstance();
    request.setId(id);

    Node inboundReq = DomUtil.getNewDocumentNode(request).getDocumentElement();

    EntityUtil.setState(
        inboundReq, 
        StringUtils.capitalize(
            AssetState.STATE.TERMINATED.toString().toLowerCase()));

    // date-time of when the asset entered the terminated state.
    setAssetKeyDate(inboundReq, currentEntity, "endDateOfAssetVersion");
    // The three-argument overload always writes the current time, whether or not a value already
    // exists.
    setAssetKeyDate(inboundReq, currentEntity, "lastUpdateDateOfAsset");
    // Empty text marks the terminated version as no longer the last one.
    setLastEntityVersion(inboundReq, false);

    EntityDataTypesType dataTypes = modelFactory.getEntityDataTypes(EntityType.ASSET);
    ((EntityManagerImpl)getManager()).resolveEntityDataTypes(inboundReq, EntityType.ASSET, dataTypes);

    // now delete the asset in persistence
    ((EntityManagerImpl)getManager()).deleteEntity(EntityType.ASSET.name(), id, inboundReq);

    // remove the terminated child asset from any parent asset
    removeReferenceToTerminatedChild(id);
  }


  /**
   * Reuses an existing isLastEntityVersion element or creates one, setting "Yes" or empty text.
   * appendChild places it as the root's last child; an existing node is moved there rather than
   * copied, as DOM defines.
   */
  private void setLastEntityVersion(Node inboundReq, boolean isLastEntityVersion) throws EntityManagerException {

    Document doc = inboundReq.getOwnerDocument();
    Node lastEntityVersionNode = DomUtil.getSingleNode(inboundReq,  "./osm:isLastEntityVersion");
    if (lastEntityVersionNode == null) {
      lastEntityVersionNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "isLastEntityVersion");
    }
    if (isLastEntityVersion) {
      lastEntityVersionNode.setTextContent("Yes");
    }
    else {
      lastEntityVersionNode.setTextContent("");
    }
    doc.getDocumentElement().appendChild(lastEntityVersionNode);
  }

  /**
   * Unlike the five-argument overload, it never checks for an existing value and always appends a
   * current-time element. It then appends the wrapper to the root, which moves a wrapper that was
   * already there.
   */
  private void setAssetKeyDate(Node inboundReq, Node entityInDB, String dateField) throws EntityManagerException 
  {
    Document doc = inboundReq.getOwnerDocument();

    Node keyDatesNode = DomUtil.getSingleNode(inboundReq, "./osm:assetKeyDates");
    if (keyDatesNode == null) {    // if no assetKeyDates exist in request, create one
      keyDatesNode = createNewAssetKeyDateNode(doc, entityInDB);
    }

    Element dateElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", dateField);

    // set the date field to now for asset version
    Calendar cal = new GregorianCalendar();
    Date currentTimestamp = cal.getTime();
    dateElement.setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(currentTimestamp));

    keyDatesNode.appendChild(dateElement);
    doc.getDocumentElement().appendChild(keyDatesNode);
  }

  /**
   * Reads the parent and promotion ids from the stored asset and asks the manager for each id's
   * operation. Each relation is removed unless that operation is null or Revision.
   */
  public void removeReferenceToTerminatedChild(long childId) throws EntityManagerException 
  {
    long parentId = AssetUtil.getParentId(currentEntity, false);
    long promotionId = AssetUtil.getPromotionId(currentEntity, false);
    
    String parentOp = ((EntityManagerImpl)getManager()).getEntityOperationFromId(parentId);
    String promotionOp = ((EntityManagerImpl)getManager()).getEntityOperationFromId(promotionId);
    
    if( parentOp != null && !parentOp.equalsIgnoreCase(EntityOperation.REVISION.toString()) ) 
    {
      Node parentEntity = ((EntityManagerImpl)getManager()).retrieveExistingEntity(parentId, EntityType.ASSET.name());
      removeReferenceToTerminatedChild(parentEntity, parentId, childId);
    }

    if( promotionOp != null && !promotionOp.equalsIgnoreCase(EntityOperation.REVISION.toString()) ) 
    {
      Node parentEntity = ((EntityManagerImpl)getManager()).retrieveExistingEntity(promotionId, EntityType.ASSET.name());
      removeReferenceToTerminatedChild(parentEntity, promotionId, childId);
    }
  }

  /**
   * Builds a delete request of type "Asset" (the enum name lower-cased, then capitalised) for the
   * parent id and fills it with the relation to childId under childAsset. If that relation cannot
   * be built, the method returns without any persistence call. Otherwise it deletes the relation
   * through the persistence provider, using the asset's creation and summary views and the
   * manager's user id.
   */
  public void removeReferenceToTerminatedChild(Node parentEntity, long id, long childId) throws EntityManagerException 
  {

    UpdateEntityRequestType request = UpdateEntityRequestType.Factory.newInstance();
    request.setId(id);
    request.setType(StringUtils.capitalize(EntityType.ASSET.name().toLowerCase()));
    
    Node deleteReq = DomUtil.getNewDocumentNode(request).getDocumentElement();

    try 
    {
      EntityUtil.setDeletedRelationNode (parentEntity, deleteReq, childId, "./osm:childAsset");
    } catch (Exception e) 
    { 
      // relationship no longer exists for some reason, so ignore
      return;
    }

    // remove the child relationship in persistence
    CommercialEntityDefinitionType entityDef = modelFactory.getEntityDefinition(EntityType.ASSET.name());
    String view=entityDef.getCreationView();
    String responseView = entityDef.getSummaryView();
    EntityPersistenceProvider persistenceProvider = ((EntityManagerImpl)getManager()).getPersistenceProvider();
    String userId = ((EntityManagerImpl)getManager()).getUserId();

    persistenceProvider.deleteData(id, EntityType.ASSET.name(), deleteReq, view, responseView, userId);
  }
}

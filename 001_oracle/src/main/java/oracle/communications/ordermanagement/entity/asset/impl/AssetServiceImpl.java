/*
 * Checks and prepares asset requests in place on their DOM documents before the entity manager
 * stores them. On create, validate requires a resolvable product action when an order number is
 * present, and it tidies up parent, root and promotion references. For an existing stored entity,
 * it forbids changing the state or product spec name and copies the stored spec name in when the
 * request has none. For creates, preAction then sets the state, version, promotion id, an assetKey
 * element and key dates. For updates it sets only the last-update date. determineOperation maps
 * the entity operation to a back-end operation name.
 */
package oracle.communications.ordermanagement.entity.asset.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import oracle.communications.ordermanagement.entity.EntityManager;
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
import oracle.communications.ordermanagement.entity.impl.EntityServiceImpl;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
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
 * This class provides utility methods to validate asset requests. 
 * 
 * This class contains methods delegated by EntityManager to perform tasks such as 
 * validating, pre processing a request or determining the operation to call in the back-end system.
 */
public class AssetServiceImpl extends EntityServiceImpl implements AssetService {
	/**
	 * The logger is taken from EntityServiceImpl's class, so messages from this class appear under
	 * that logger name.
	 */
	private static final Log LOG = LogFactory.getLog(EntityServiceImpl.class);
    /**
     * determineOperation returns this name for UPDATE, and preAction matches it (ignoring case) to
     * decide on update handling.
     */
    public static final String DEFAULT_UPDATE_OPERATION = "AssetUpdate";
    public static final String ASSET_KEY_MNEMONIC = "assetKey";
    public static final String OFFER_DETAILS_MNEMONIC = "offerDetails";
    public static final String PRODUCTSPEC_NAME_MNEMONIC = "productSpecName";
    public static final String OFFER_PARAMETERS_MNEMONIC_PATH = "./osm:offer/osm:offerInstanceParameters";
    public static final String OFFER_DETAILS_MNEMONIC_PATH = "./osm:offer/osm:offerDetails";
    public static final String OFFER_MNEMONIC_PATH = "./osm:offer";


    public AssetServiceImpl(EntityManager entityManager, CommercialEntityModelFactory commercialEntityModelFactory,
            EntityVersionProvider entityVersionProvider) {
        super(EntityType.ASSET.toString(), entityManager, commercialEntityModelFactory, entityVersionProvider);
    }

	@Override
	public void validate(Node request, String operationName) throws EntityManagerException {
		// A product action is demanded only when an order number is present. The reference cleanup
		// below runs for every create.
		if (operationName.equalsIgnoreCase(EntityOperation.CREATE.toString())) {
			String orderNumber = AssetUtil.getOrderNumber(request, true);
			if (orderNumber != null) {
				ProductAction prodAction = AssetUtil.resolveProductAction(request, true);
				if (prodAction == null) {
					throw new EntityValidationException(EntityManagerErrorCode.INVALID_PACTION_SCODE.getErrCode(), null);
				}
			}
			
			checkParentRootPromotionRelationship(request);
		}
	}

	/**
	 * If the parent and promotion external ids are equal, the parent reference is dropped. If the
	 * root and promotion ids are equal and the asset has an external id, the root reference is
	 * reset to the asset's own id. For example, parent "P1", promotion "P1", root "P1" and
	 * external id "A5" give no parent and root "A5". Any exception is swallowed, so a failure in
	 * the second step leaves the first step's edit in place.
	 */
	private void checkParentRootPromotionRelationship(Node request) throws EntityManagerException {
		try {
			String externalId = AssetUtil.getExternalId(request, true);
			String parentExtId = AssetUtil.getParentExtId(request);
			String rootExtId = AssetUtil.getRootExtId(request);
			String promotionExtId = AssetUtil.getPromotionExtId(request);
			
			if (StringUtils.isNotEmpty(parentExtId) && StringUtils.isNotEmpty(promotionExtId) && parentExtId.equals(promotionExtId)) {
				// both parent and promotion are set to the same and we only need one of the two
				// so only keep promotion and remove the parent reference
				AssetUtil.removeParentAssetNode(request);
			}
			
			if (StringUtils.isNotEmpty(rootExtId) && StringUtils.isNotEmpty(promotionExtId) && rootExtId.equals(promotionExtId) && StringUtils.isNotEmpty(externalId)) {
				// a promo parent asset should be referenced to itself
				AssetUtil.resetRootAssetRef(request, externalId);
			}
		} catch (Exception e) {
			// fail to do either one of above, and just ignore it
		}
	}

	@Override
	public void validate(Node inboundReq, Node entityInDB, String operationName) throws EntityManagerException {
		// With no stored entity, the request is handled like a fresh one. The create checks still
		// run only when the operation name is CREATE.
		if (entityInDB == null) {
			validate(inboundReq, operationName);
		} else {
			// Modify asset state is not allowed by inbound request
			Node stateNode = DomUtil.getSingleNode(inboundReq, "./osm:State");
			// Any State element in the request is rejected, even if its value matches the stored
			// state.
			if (stateNode != null) {
				throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Cannot modify asset state.");
			}
			// Modify product spec name is not allowed by inbound request and it
			// also needs to be set from the persisted entity
			String orgProductSpecName = AssetUtil.getProductSpecName(entityInDB,
					false);
			String newProductSpecName = AssetUtil.getProductSpecName(
					inboundReq, true);
			// The names are compared exactly, including case. A stored name of null also rejects
			// any non-null incoming name.
			if (newProductSpecName != null) {
				if (!newProductSpecName.equals(orgProductSpecName)) {
					throw new EntityManagerException(
							EntityManagerErrorCode.INVALID_DATA_ERROR
									.getErrCode(), "",
							"Cannot modify products specification name.");
				}
			} else {
				// set ProductSpecName from entityInDB to inboundRequest
				setProductSpecName(inboundReq, orgProductSpecName);
			}
		}
	}
    
    /**
     * Gives "Active" when no product action resolves. Otherwise the state comes from
     * AssetState.determineNextState, with the enum name lowercased and then capitalized (ACTIVE
     * becomes "Active"). EntityManagerExceptions pass through unchanged, and any other exception
     * is logged and wrapped as a generic validation error.
     */
    public String getState(Node request) throws EntityManagerException {
    	try {
			ProductAction prodAction = AssetUtil.resolveProductAction(request, true);
			if (prodAction == null) {
				return StringUtils.capitalize(AssetState.STATE.ACTIVE.toString().toLowerCase());
			} else {
				AssetState.STATE state = AssetState.determineNextState(prodAction);
				return StringUtils.capitalize(state.toString().toLowerCase());
			}
		} catch (EntityManagerException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(e);
			throw new EntityValidationException(EntityManagerErrorCode.GENERIC_ERROR.getErrCode(), null, e);
		}
    }

    /**
     * The request is ignored: every new asset starts at the version provider's initial version.
     */
    public int getVersion(Node request) throws EntityValidationException {
        return versionProvider.getInitialVersion();
    }

    /**
     * For CREATE, the operation's own name is returned when there is no product action or the
     * action is ADD. Any other action breaks out to the exception at the end. UPDATE always gives
     * "AssetUpdate", and any other operation also throws.
     */
    public String determineOperation(Node request, EntityOperation entityOperation) throws EntityManagerException {
    	switch (entityOperation) {
    	case CREATE:
    		ProductAction prodAction = AssetUtil.resolveProductAction(request, true);
    		if (prodAction == null) {
    			return entityOperation.toString();
    		} else if (ProductAction.ADD.equals(prodAction)){
    			// If convert Add ProductAction to create is needed here, do it here
    			return entityOperation.toString();
    		}
    		break;
    	case UPDATE:
    		return DEFAULT_UPDATE_OPERATION;
    	default:
    	}
    	
    	throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to determine asset operation from product action in request payload");
    }
    
    /**
     * For create, the state is computed before anything is written, and the offer type must
     * resolve or the request is rejected. Key dates come last: startDateOfAssetVersion is set only
     * for an Active state, then lastUpdateDateOfAsset. Operation names other than create or
     * "AssetUpdate" leave the request untouched.
     */
    public void preAction(Node inboundReq, Node entityInDB, String operationName) throws EntityManagerException {
        if (operationName.equalsIgnoreCase(EntityOperation.CREATE.toString())) {
        	String state = getState(inboundReq);
            int version = getVersion(inboundReq);
		    Long id = null;
		    OfferType offerType = AssetUtil.resolveOfferType(inboundReq, true);
		    if (offerType == null) {
		    	throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to resolve offer type in request payload");
		    } else if (offerType.equals(OfferType.PROMOTION)) {
	    		// Only promotion offers get an id from resolveEntity. A null result leaves
	    		// whatever id the request already has.
	    		id = resolveEntity(inboundReq, EntityType.ASSET.name());
	    		if (id != null) {
	    			EntityUtil.setId(inboundReq, id);
	    		}
		    }
            EntityUtil.setState(inboundReq, state);
            EntityUtil.setVersion(inboundReq, String.valueOf(version));
            setKey(inboundReq);
        	setAssetKeyDateFromState(inboundReq, entityInDB, state);
        	setAssetKeyDate(inboundReq, entityInDB, "lastUpdateDateOfAsset");
        } else if (operationName.equalsIgnoreCase(DEFAULT_UPDATE_OPERATION)) {
        	setAssetKeyDate(inboundReq, entityInDB, "lastUpdateDateOfAsset");
        }
    }
    
    public void setAssetKeyDateFromState(Node inboundReq, Node entityInDB, String state) throws EntityManagerException {
		// The comparison ignores case, so the "Active" produced by getState matches the enum name
		// "ACTIVE".
		if (state.equalsIgnoreCase(AssetState.STATE.ACTIVE.name())) {
			setAssetKeyDate(inboundReq, entityInDB, "startDateOfAssetVersion");
		}
    }
    
    /**
     * Does nothing if the request already has the date field, found either by the namespaced
     * lookup or by the namespace-free path. Otherwise the value is copied from the stored entity's
     * assetKeyDates if present. Failing that, the current local time is used, formatted as
     * yyyy-MM-dd'T'HH:mm:ss with no zone or milliseconds.
     */
    public void setAssetKeyDate(Node inboundReq, Node entityInDB, String dateField) throws EntityManagerException {
    	String existedValue = AssetUtil.resolveField(inboundReq, dateField, true);
    	if (existedValue == null) {
    		Document doc = inboundReq.getOwnerDocument();
    		// Matching on local-name() finds the element whatever namespace or prefix the payload
    		// uses.
    		String noNamespaceDateField = "./*[local-name() = 'assetKeyDates']/*[local-name() = '" + dateField + "']";
        	String inboundValue = AssetUtil.resolveField(inboundReq, noNamespaceDateField, false);
        	if (inboundValue != null) {
        		return;
        	}
        	String oldValue = AssetUtil.resolveField(entityInDB, noNamespaceDateField, false);
    		Node keyDatesNode = DomUtil.getSingleNode(inboundReq, "./osm:assetKeyDates");
    		boolean isNewkeyDatesNode = false;
    		// A missing container is created and gets the stored entity's complexDataType when one
    		// can be found. Lookup errors there are ignored and the type is simply left out.
    		if (keyDatesNode == null) {
                keyDatesNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "assetKeyDates");
                isNewkeyDatesNode = true;
	    		Node keyDatesTypeNode = null;
	    		// Set keydates complexType from old value if can find it
	    		try {
	            	if (entityInDB != null) {
	            		String noNamespaceCDTType = "./*[local-name() = 'assetKeyDates']/*[local-name() = 'complexDataType']";
	            		keyDatesTypeNode = DomUtil.getSingleNode(entityInDB, noNamespaceCDTType);
	            	}
	    		} catch (Exception e) {
	    			// fail to find type, just drop it
	    		}
	           	if (keyDatesTypeNode != null) {
	        		String keyDatesType = keyDatesTypeNode.getTextContent();
	                Element typeElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "complexDataType");
	                typeElement.setTextContent(keyDatesType);
	                keyDatesNode.appendChild(typeElement);
	           	}
    		}
           	// The new date element is added after any existing children of an assetKeyDates
           	// container already in the request.
           	Element dateElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", dateField);
           	if (oldValue != null) {
    			dateElement.setTextContent(oldValue);
    		} else {
    			Calendar cal = new GregorianCalendar();
    			Date currentTimestamp = cal.getTime();
    			dateElement.setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(currentTimestamp));
    		}
           	keyDatesNode.appendChild(dateElement);
            
        	// A newly built container is attached to the owner document's root element, not to
        	// inboundReq, and only after its children are filled.
        	if (isNewkeyDatesNode) {
        		doc.getDocumentElement().appendChild(keyDatesNode);
        	}
    	}
    }

    /**
     * Appends an assetKey element holding externalId and entityVersion to the document root. The
     * version is the decimal string of EntityUtil.getOSMVersion. Each call appends another
     * assetKey. DOM errors become INVALID_DATA_ERROR, while other exceptions propagate.
     */
    public void setKey(Node request) throws EntityManagerException {
    	try {
	    	Document doc = request.getOwnerDocument();
	    	String externalId = AssetUtil.getExternalId(request, true);
	        String version = Long.toString(EntityUtil.getOSMVersion(request));
	
	        Element keyElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
	                ASSET_KEY_MNEMONIC);
	
	        Element nameElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
	                "externalId");
	        nameElement.setTextContent(externalId);
	        keyElement.appendChild(nameElement);
	
	        Element versionElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
	                "entityVersion");
	        versionElement.setTextContent(version);
	        keyElement.appendChild(versionElement);
	
	        doc.getDocumentElement().appendChild(keyElement);
    	} catch (DOMException e) {
	    	throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to set number and/or version in request payload, which are mandatory asset key fields");
    	}
    }
    
    /**
     * Acts only when offer/offerInstanceParameters exists, which also means the offer node found
     * next is non-null. An offerDetails element is created under offer if missing, and a
     * productSpecName element is appended to it.
     */
    public void setProductSpecName(Node request, String productSpecName) throws EntityManagerException {
		Node offerParametersNode = DomUtil.getSingleNode(request, OFFER_PARAMETERS_MNEMONIC_PATH);
		if (offerParametersNode == null) {
			// there is no offerInstanceParameters from incoming payload and no further action needed
			return;
		}

		Document doc = request.getOwnerDocument();
		Node offerNode = DomUtil.getSingleNode(request,
				OFFER_MNEMONIC_PATH);
		Node offerDetailsNode = DomUtil.getSingleNode(request,
				OFFER_DETAILS_MNEMONIC_PATH);

		if (offerDetailsNode == null) {
			Element detailsElement = doc.createElementNS(
					"http://xmlns.oracle.com/communications/ordermanagement", OFFER_DETAILS_MNEMONIC);
			offerNode.appendChild(detailsElement);
			offerDetailsNode = detailsElement;
		}

		Element specNameElement = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
				PRODUCTSPEC_NAME_MNEMONIC);
		specNameElement.setTextContent(productSpecName);
		offerDetailsNode.appendChild(specNameElement);

    }

    /**
     * Assets are looked up by their external id.
     */
    public String getLookupKey(Node node) throws EntityManagerException {
		return AssetUtil.getExternalId(node, true);
	}
}

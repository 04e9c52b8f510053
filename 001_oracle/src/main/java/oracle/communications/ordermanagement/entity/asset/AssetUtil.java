package oracle.communications.ordermanagement.entity.asset;

import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.w3c.dom.Node;

/**
 * XML document processing helper class.
 * 
 *
 */
public class AssetUtil extends EntityUtil {
    
    
	/**
	 * Returns ExternalId of the asset
	 * 
	 * @param root
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static String getExternalId(Node root, boolean namespaceAware) throws EntityManagerException {
		try {
			Node numberNode = namespaceAware ? 
									DomUtil.getSingleNode(root, "./osm:ExternalId") :
									DomUtil.getSingleNode(root, "./*[local-name() = 'ExternalId']");
			// A missing element is turned into the same INVALID_DATA_ERROR as a lookup failure by
			// the catch below.
			if (numberNode == null) throw new Exception("ExternalId node does not exist");
			
			return numberNode.getTextContent();
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
					"Failed to resolve entity external id in payload");
		}
	}
	
	

	/**
	 * Generic method for resolving fields by xpath from message payload. This 
	 * can be used to substitute the above resolution methods 
	 * 
	 * @param root
	 * @param xpath
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static String resolveField(Node root, String xpath, boolean namespaceAware) throws EntityManagerException {
		if (root == null) return null;
		
		try {
			// Both branches run the same query, so the caller's xpath must already suit the
			// namespace mode.
			Node node = namespaceAware ? 
									DomUtil.getSingleNode(root, xpath) :
									DomUtil.getSingleNode(root, xpath);
			// A missing element gives null, while a lookup failure throws.
			if (node == null) return null;
			
			return node.getTextContent();
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
					"Failed to resolve " + xpath + " in payload");
		}
	}

	
	/**
	 * Resolves product action from message payload
	 * 
	 * @param root
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static ProductAction resolveProductAction(Node root, boolean namespaceAware) throws EntityManagerException {
		ProductAction prodAction = null;
		
		// Without namespace awareness the element is looked up by its local name.
		Node prdActionNode = namespaceAware ? 
								DomUtil.getSingleNode(root, "./osm:productAction") : 
								DomUtil.getSingleNode(root, "./*[local-name() = 'productAction']");
		if (prdActionNode != null) {
			String action = prdActionNode.getTextContent();
			// Unrecognised text gives null, the same result as a missing element.
			prodAction = ProductAction.fromString(action);
		}
		
		return prodAction;
	}
	
	/**
	 * Resolves offer type from message payload
	 * 
	 * @param root
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static OfferType resolveOfferType(Node root, boolean namespaceAware) throws EntityManagerException {
		OfferType offerType = null;
		
		Node offerTypeNode  = namespaceAware ? 
								DomUtil.getSingleNode(root, "./osm:offer/osm:offerType") :
								DomUtil.getSingleNode(root, "./*[local-name() = 'offer']/*[local-name() = 'offerType']");
		if (offerTypeNode != null) {
			String type = offerTypeNode.getTextContent();
			// Unrecognised or absent offer types give null rather than an error.
			offerType = OfferType.fromString(type);
		}
		
		return offerType;
	}
	
	/**
	 * Resolves order number from message payload
	 * 
	 * @param root
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static String getOrderNumber(Node root, boolean namespaceAware) throws EntityManagerException {
		String orderNumber = null;
		
		Node orderNumberNode = namespaceAware ? 
							DomUtil.getSingleNode(root, "./osm:updateDetails/osm:orderNumber") : 
							DomUtil.getSingleNode(root, "./*[local-name() = 'updateDetails']/*[local-name() = 'orderNumber']");
		// A missing order number gives null; only a failing lookup raises an exception.
		if (orderNumberNode != null) {
			orderNumber = orderNumberNode.getTextContent();
		}
		
		return orderNumber;
	}
	
	/**
	 * Resolves offer name from message payload
	 * 
	 * @param root
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static String getOfferName(Node root, boolean namespaceAware) throws EntityManagerException {
		String offerName = null;
		
		Node offerNameNode  = namespaceAware ? 
								DomUtil.getSingleNode(root, "./osm:offer/osm:offerName") : 
								DomUtil.getSingleNode(root, "./*[local-name() = 'offer']/*[local-name() = 'offerName']");
		if (offerNameNode != null) {
			offerName = offerNameNode.getTextContent();
		}
		
		return offerName;
	}
	
	
	/**
	 * Resolves product spec name from message payload
	 * 
	 * @param root
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static String getProductSpecName(Node root, boolean namespaceAware) throws EntityManagerException {
		String productSpecName = null;
		
		Node productSpecNameNode  = namespaceAware ? 
								DomUtil.getSingleNode(root, "./osm:offer/osm:offerDetails/osm:productSpecName") : 
								DomUtil.getSingleNode(root, "./*[local-name() = 'offer']/*[local-name() = 'offerDetails']/*[local-name() = 'productSpecName']");
		if (productSpecNameNode != null) {
			productSpecName = productSpecNameNode.getTextContent();
		}
		
		return productSpecName;
	}
	
	/**
	 * Resolves Asset id from parent info in message payload
	 * 
	 * @param root
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static long getParentId(Node root, boolean namespaceAware) throws EntityManagerException {
		try {
			Node parentNode = namespaceAware ? 
									DomUtil.getSingleNode(root, "./osm:parentAsset/osm:id") :
									DomUtil.getSingleNode(root, "./*[local-name() = 'parentAsset']/*[local-name() = 'id']");
			if (parentNode == null) throw new Exception("parentAsset node does not exist");
			
			// A missing element or non-numeric text both surface as INVALID_DATA_ERROR, e.g. "12a"
			// fails to parse.
			return Long.parseLong(parentNode.getTextContent());
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
					"Failed to resolve parent id in payload");
		}
	}
	
	/**
	 * Returns the parent assetRef of the asset, or null
	 *  
	 * @param root
	 * @return
	 */
	public static String getParentExtId(Node root) {
		try {
			// This lookup ignores namespaces, and any failure gives null.
			Node parentNode = DomUtil.getSingleNode(root, "./*[local-name() = 'parentAsset']/*[local-name() = 'ExternalId']");
			if (parentNode == null) return null;
			
			return parentNode.getTextContent();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Resolves Asset id from root info in message payload
	 * 
	 * @param root
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static long getRootId(Node root, boolean namespaceAware) throws EntityManagerException {
		try {
			Node parentNode = namespaceAware ? 
									DomUtil.getSingleNode(root, "./osm:rootAsset/osm:id") :
									DomUtil.getSingleNode(root, "./*[local-name() = 'rootAsset']/*[local-name() = 'id']");
			if (parentNode == null) throw new Exception("rootAsset node does not exist");
			
			// The same parse rules apply as for the parent id; the text must be a plain long.
			return Long.parseLong(parentNode.getTextContent());
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
					"Failed to resolve root id in payload");
		}
	}
	
	/**
	 * Returns the root assetRef of the asset, or null
	 *  
	 * @param root
	 * @return
	 */
	public static String getRootExtId(Node root) {
		try {
			// Namespaces are ignored here; a missing element or a failure gives null.
			Node rootNode = DomUtil.getSingleNode(root, "./*[local-name() = 'rootAsset']/*[local-name() = 'ExternalId']");
			if (rootNode == null) return null;
			
			return rootNode.getTextContent();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Resolves Asset id from promotion info in message payload. This is for bundling support 
	 * where the promoition is attached to at least one discount.
	 * 
	 * @param root
	 * @param namespaceAware
	 * @return
	 * @throws EntityManagerException
	 */
	public static long getPromotionId(Node root, boolean namespaceAware) throws EntityManagerException {
		try {
			Node parentNode = namespaceAware ? 
									DomUtil.getSingleNode(root, "./osm:promotionAsset/osm:id") :
									DomUtil.getSingleNode(root, "./*[local-name() = 'promotionAsset']/*[local-name() = 'id']");
			// Absence throws, so callers must first know that a promotion asset is present.
			if (parentNode == null) throw new Exception("promotionAsset node does not exist");
			
			return Long.parseLong(parentNode.getTextContent());
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
					"Failed to resolve promotion id in payload");
		}
	}
	
	/**
	 * Returns the promotion assetRef of the asset, or null
	 *  
	 * @param root
	 * @return
	 */
	public static String getPromotionExtId(Node root) {
		try {
			// Any failure gives null, so a missing element and a bad lookup cannot be told apart.
			Node promotionNode = DomUtil.getSingleNode(root, "./*[local-name() = 'promotionAsset']/*[local-name() = 'ExternalId']");
			if (promotionNode == null) return null;
			
			return promotionNode.getTextContent();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Removes parent asset information from the payload XML
	 * 
	 * @param root
	 * @throws EntityManagerException
	 */
	public static void removeParentAssetNode(Node root) throws EntityManagerException {
		try {
			Node node = DomUtil.getSingleNode(root, "./*[local-name() = 'parentAsset']");
			// A payload without parentAsset is left as it is; only the first match is removed.
			if (node != null) node.getParentNode().removeChild(node);
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
					"Failed to parent asset in payload");
		}
	}
	
	/**
	 * Sets the root asset to a new assetRef. This method is used for correcting value when 
	 * the offer is nested in another hierarchy and the product action is set differently. 
	 *
	 * @param root
	 * @param rootAssetRef
	 * @throws EntityManagerException
	 */
	public static void resetRootAssetRef(Node root, String rootAssetRef) throws EntityManagerException {
		try {
			Node rootExtIdNode = DomUtil.getSingleNode(root, "./*[local-name() = 'rootAsset']/*[local-name() = 'ExternalId']");
			// A missing rootAsset ExternalId makes this call fail, and the catch turns that into
			// INVALID_DATA_ERROR.
			rootExtIdNode.setTextContent(rootAssetRef);
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
					"Failed to reset root asset reference in payload");
		}
	}
	
}

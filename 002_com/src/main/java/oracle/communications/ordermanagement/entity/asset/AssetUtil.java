/*
 * Static helpers that read asset fields from an order payload DOM node through
 * DomUtil.getSingleNode, plus two that edit the payload in place. When namespaceAware is true the
 * query uses the osm prefix; otherwise it matches on local-name() so any namespace works. The id
 * readers return -1L when the element is absent, the value AssetNode uses for unset ids, and wrap
 * parse or lookup failures as EntityManagerException with INVALID_DATA_ERROR. The external-id
 * readers for parent, root and promotion always use local-name() and return null on any failure.
 */
package oracle.communications.ordermanagement.entity.asset;

import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.w3c.dom.Node;

public class AssetUtil extends EntityUtil {

	public AssetUtil() {
	    // intentionally to do nothing
	}

	/**
	 * Get an external entity id from OM data in this entity node.
	 *
	 * @param root node.
	 * @param namespaceAware is the provided xml node namespace aware.
	 * @return external id value for the entity node.
	 * @throws EntityManagerException if the external id does not exist or cannot be read.
	 */
	public static String getExternalId(Node root, boolean namespaceAware)
			throws EntityManagerException {
		// A missing ExternalId element is thrown inside the try, so the catch turns both absence
		// and lookup failure into the same EntityManagerException, without the underlying cause.
		try {
			Node numberNode = (namespaceAware)
					? DomUtil.getSingleNode(root, "./osm:ExternalId")
							: DomUtil.getSingleNode(root, "./*[local-name() = 'ExternalId']");
			if (numberNode == null) {
				throw new Exception("ExternalId node does not exist");
			}
			return numberNode.getTextContent();
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
					"", "Failed to resolve entity external id in payload");
		}
	}

	/**
	 * Both branches pass the caller's xpath unchanged, so namespaceAware makes no difference here
	 * and the xpath itself must fit the payload; a null root gives null with no lookup.
	 */
	public static String resolveField(Node root, String xpath, boolean namespaceAware)
			throws EntityManagerException {
		if (root == null) {
			return null;
		}
		try {
			Node node = (namespaceAware)
					? DomUtil.getSingleNode(root, xpath)
							: DomUtil.getSingleNode(root, xpath);
			if (node == null) {
				return null;
			}
			return node.getTextContent();
		} catch (Exception e) {
			throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
			"", "Failed to resolve " + xpath + " in payload");
		}
	}

	/**
	 * Null comes back both when productAction is absent and when its text is not a known action:
	 * "Add" gives ADD, "move-add" gives MOVE_ADD, "modify" gives null.
	 */
	public static ProductAction resolveProductAction(Node root, boolean namespaceAware)
	throws EntityManagerException {
		ProductAction prodAction = null;
		Node prdActionNode = namespaceAware
				? DomUtil.getSingleNode(root, "./osm:productAction")
				: DomUtil.getSingleNode(root, "./*[local-name() = 'productAction']");
		if (prdActionNode != null) {
			String action = prdActionNode.getTextContent();
			prodAction = ProductAction.fromString(action);
		}

		return prodAction;
	}

	/**
	 * Reads offer/offerType; an absent element, empty text or an unknown value such as "Composite"
	 * all give null.
	 */
	public static OfferType resolveOfferType(Node root, boolean namespaceAware)
	throws EntityManagerException {
		OfferType offerType = null;
		Node offerTypeNode = namespaceAware
				? DomUtil.getSingleNode(root, "./osm:offer/osm:offerType")
				: DomUtil.getSingleNode(root, "./*[local-name() = 'offer']/*[local-name() = 'offerType']");
		if (offerTypeNode != null) {
			String type = offerTypeNode.getTextContent();
			offerType = OfferType.fromString(type);
		}

		return offerType;
	}

	/**
	 * Reads updateDetails/orderNumber as raw text, or null when absent.
	 */
	public static String getOrderNumber(Node root, boolean namespaceAware) throws EntityManagerException {
		String orderNumber = null;
		Node orderNumberNode = namespaceAware
				? DomUtil.getSingleNode(root, "./osm:updateDetails/osm:orderNumber")
				: DomUtil.getSingleNode(root, "./*[local-name() = 'updateDetails']/*[local-name() = 'orderNumber']");
		if (orderNumberNode != null) {
			orderNumber = orderNumberNode.getTextContent();
		}

		return orderNumber;
	}

	/**
	 * Reads offer/offerName as raw text, or null when absent.
	 */
	public static String getOfferName(Node root, boolean namespaceAware) throws EntityManagerException {
		String offerName = null;
		Node offerNameNode = namespaceAware
				? DomUtil.getSingleNode(root, "./osm:offer/osm:offerName")
				: DomUtil.getSingleNode(root, "./*[local-name() = 'offer']/*[local-name() = 'offerName']");
		if (offerNameNode != null) {
			offerName = offerNameNode.getTextContent();
		}

		return offerName;
	}

	/**
	 * Reads the productSpecName three levels down, under offer/offerDetails, or null when any
	 * level is missing.
	 */
	public static String getProductSpecName(Node root, boolean namespaceAware) throws EntityManagerException {
		String productSpecName = null;
		Node productSpecNameNode = namespaceAware
				? DomUtil.getSingleNode(root, "./osm:offer/osm:offerDetails/osm:productSpecName")
				: DomUtil.getSingleNode(root,
						"./*[local-name() = 'offer']/*[local-name() = 'offerDetails']/*[local-name() = 'productSpecName']");
		if (productSpecNameNode != null) {
			productSpecName = productSpecNameNode.getTextContent();
		}

		return productSpecName;
	}

	/**
	 * Absent parentAsset/id gives -1L; text that Long.parseLong rejects, such as "abc" or " 42 "
	 * with spaces, is reported as EntityManagerException.
	 */
	public static long getParentId(Node root, boolean namespaceAware) throws EntityManagerException {
		try {
			Node parentNode = namespaceAware
					? DomUtil.getSingleNode(root, "./osm:parentAsset/osm:id")
					: DomUtil.getSingleNode(root, "./*[local-name() = 'parentAsset']/*[local-name() = 'id']");
			if (parentNode == null) {
				return -1L;
			}
			return Long.parseLong(parentNode.getTextContent());
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
					"", "Failed to resolve parent id in payload");
		}
	}

	/**
	 * Uses local-name() only, so it has no namespace flag; any exception becomes null, so a
	 * missing element and a failed lookup look the same to the caller.
	 */
	public static String getParentExtId(Node root) {
		try {
			Node parentNode = DomUtil.getSingleNode(root,
					"./*[local-name() = 'parentAsset']/*[local-name() = 'ExternalId']");
			if (parentNode == null) {
				return null;
			}
			return parentNode.getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same pattern as getParentId, under rootAsset: absent gives -1L, unparsable text throws.
	 */
	public static long getRootId(Node root, boolean namespaceAware) throws EntityManagerException {
		try {
			Node parentNode = namespaceAware
					? DomUtil.getSingleNode(root, "./osm:rootAsset/osm:id")
					: DomUtil.getSingleNode(root, "./*[local-name() = 'rootAsset']/*[local-name() = 'id']");
			if (parentNode == null) {
				return -1L;
			}
			return Long.parseLong(parentNode.getTextContent());
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
					"", "Failed to resolve root id in payload");
		}
	}

	public static String getRootExtId(Node root) {
		try {
			Node rootNode = DomUtil.getSingleNode(root,
					"./*[local-name() = 'rootAsset']/*[local-name() = 'ExternalId']");
			if (rootNode == null) {
				return null;
			}
			return rootNode.getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same pattern as getParentId, under promotionAsset.
	 */
	public static long getPromotionId(Node root, boolean namespaceAware) throws EntityManagerException {
		try {
			Node parentNode = namespaceAware
					? DomUtil.getSingleNode(root, "./osm:promotionAsset/osm:id")
					: DomUtil.getSingleNode(root, "./*[local-name() = 'promotionAsset']/*[local-name() = 'id']");
			if (parentNode == null) {
				return -1L;
			}
			return Long.parseLong(parentNode.getTextContent());
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
					"", "Failed to resolve promotion id in payload");
		}
	}

	public static String getPromotionExtId(Node root) {
		try {
			Node promotionNode = DomUtil.getSingleNode(root,
					"./*[local-name() = 'promotionAsset']/*[local-name() = 'ExternalId']");
			if (promotionNode == null) {
				return null;
			}
			return promotionNode.getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Detaches the first parentAsset child from the DOM the caller passed, so later getParentId
	 * calls on that node return -1L; no-op when it is absent.
	 */
	public static void removeParentAssetNode(Node root) throws EntityManagerException {
		try {
			Node node = DomUtil.getSingleNode(root, "./*[local-name() = 'parentAsset']");
			if (node != null) {
				node.getParentNode().removeChild(node);
			}
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
					"", "Failed to parent asset in payload");
		}
	}

	/**
	 * If rootAsset/ExternalId is absent, the null lookup result raises an exception that is
	 * reported as EntityManagerException, so unlike getRootExtId a missing element is an error
	 * here.
	 */
	public static void resetRootAssetRef(Node root, String rootAssetRef) throws EntityManagerException {
		try {
			Node rootExtIdNode = DomUtil.getSingleNode(root,
					"./*[local-name() = 'rootAsset']/*[local-name() = 'ExternalId']");
			rootExtIdNode.setTextContent(rootAssetRef);
		} catch (Exception e) {
			throw new EntityManagerException(
					EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
					"", "Failed to reset root asset reference in payload");
		}
	}
}

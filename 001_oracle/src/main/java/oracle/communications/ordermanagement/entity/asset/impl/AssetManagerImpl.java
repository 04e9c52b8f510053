/*
 * Builds an AssetHierarchy by walking up from one asset DOM node. Each visited asset becomes an
 * AssetNode holding its id, parent, root, promotion, offer name and child ids. The walk then moves
 * to the parent asset, or, when the parent id is exactly -1, to the promotion asset. Ancestors are
 * fetched through the inherited getEntity call, and any fetch failure quietly ends that branch.
 */
package oracle.communications.ordermanagement.entity.asset.impl;

import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseType;

import java.util.List;

import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.asset.AssetHierarchy;
import oracle.communications.ordermanagement.entity.asset.AssetManager;
import oracle.communications.ordermanagement.entity.asset.AssetNode;
import oracle.communications.ordermanagement.entity.asset.AssetUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.impl.EntityManagerImpl;
import oracle.communications.ordermanagement.entity.provider.EntityModelProvider;
import oracle.communications.ordermanagement.entity.provider.EntityPersistenceProvider;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AssetManagerImpl extends EntityManagerImpl implements AssetManager {

    public AssetManagerImpl(String userId, EntityPersistenceProvider persistenceProvider,
            EntityModelProvider modelProvider) {
        super(userId, persistenceProvider, modelProvider);
    }
    
    /**
     * The hierarchy is filled in visiting order: the given asset first, then each ancestor reached
     * through loadAssetHierarchy.
     */
    public AssetHierarchy getAssetHierarchy(Node asset) throws EntityManagerException {
        AssetHierarchy assetHierarchy = new AssetHierarchy();
        loadAssetHierarchy(assetHierarchy, asset);
        return assetHierarchy;
    }
    
    /**
     * Reads the current asset's links, records its node and then recurses into at most one related
     * asset, so the result is a single chain upward rather than a tree.
     */
    private void loadAssetHierarchy(AssetHierarchy assetHierarchy, Node asset) throws EntityManagerException {
        long assetId = EntityUtil.getId(asset);
        long parentId = AssetUtil.getParentId(asset, false);
        long rootAssetId = AssetUtil.getRootId(asset, false);
        long promotionId = AssetUtil.getPromotionId(asset, false);
        String offerName = AssetUtil.getOfferName(asset, false);
        AssetNode assetNode = new AssetNode(assetId, parentId, rootAssetId, promotionId, -1l, offerName);
        List<Long> childIds = EntityUtil.getChildIds(asset, false);
        assetNode.addChildren(childIds);
        assetHierarchy.addAssetNode(assetNode);
        
        // The promotion branch below is taken only when parentId is exactly -1. For example, an
        // asset with parent 0 and promotion 7 follows neither branch, and the walk stops there.
        if (parentId > 0) {
            Document parent = getAsset(parentId);
            if (parent != null) {
                loadAssetHierarchy(assetHierarchy, parent);
            }
        }
        
        if (parentId == -1 && promotionId > 0) {
            Document promotion = getAsset(promotionId);
            if (promotion != null) {
                loadAssetHierarchy(assetHierarchy, promotion);
            }
        }
    }
    
    /**
     * Returns null instead of throwing when the request, the call or the DOM conversion fails, so
     * callers just stop recursing on a missing asset.
     */
    private Document getAsset(long assetId) {
        Document asset = null;
        try {
            GetEntityRequestType entityRequest = GetEntityRequestType.Factory.newInstance();
            entityRequest.setId(assetId);
            // The enum name "ASSET" is lowercased and then capitalized, so the requested type is
            // "Asset".
            entityRequest.setType(StringUtils.capitalize(EntityType.ASSET.name().toLowerCase()));
            GetEntityResponseType getResp = getEntity(entityRequest);
            asset = DomUtil.getNewDocumentNode(getResp);
        } catch (Exception e) {
            // fail to find asset
        }
        return asset;
    }


}

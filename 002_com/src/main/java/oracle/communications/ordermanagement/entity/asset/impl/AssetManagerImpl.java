/*
 * Builds an asset's ancestry as an AssetHierarchy by reading ids and the offer name from the given
 * asset node, then loading each parent by id through the inherited entity lookup and recursing
 * upward. When a node's parent id is exactly -1 and it carries a promotion id, the promotion asset
 * is loaded and walked the same way. Nodes are added depth-first, so the starting asset comes
 * first, followed by its parents and then any promotion chain.
 */
package oracle.communications.ordermanagement.entity.asset.impl;

import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;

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

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AssetManagerImpl extends EntityManagerImpl implements AssetManager{
	
	public AssetManagerImpl(String userId, 
			EntityPersistenceProvider persistenceProvider,
			EntityModelProvider modelProvider) {
        super(userId, persistenceProvider, modelProvider);
	}
	
	@Override
	public AssetHierarchy getAssetHierarchy(Node asset)
			throws EntityManagerException {
		AssetHierarchy hierarchy = new AssetHierarchy();
		loadAssetHierarchy(hierarchy, asset);
        return hierarchy;
	}
	
	private void loadAssetHierarchy(AssetHierarchy hierarchy, Node asset) throws EntityManagerException {
		long id = EntityUtil.getId(asset);		
		long parentId = AssetUtil.getParentId(asset, false);
		long rootId = AssetUtil.getRootId(asset, false);
		long promotionId = AssetUtil.getPromotionId(asset, false);
		String offerName = AssetUtil.getOfferName(asset, false);		

		// Child ids are only recorded on the node and the children are never loaded, so the walk
		// goes only upward from the starting asset.
		AssetNode node = new AssetNode(id, parentId, rootId, promotionId, -1, offerName);
		List<Long> childIds = EntityUtil.getChildIds(asset, false);
		node.addChildren(childIds);
		
        hierarchy.addAssetNode(node);
        
        if (parentId > 0){        	
        	Document parent = getAsset(parentId);
            if (parent != null){
            	// A parent that is not returned ends the walk, leaving a partial
            	// hierarchy.
            	loadAssetHierarchy(hierarchy, parent);
            }
        }
        
        // Only a parent id of exactly -1 starts the promotion walk; any other value of zero or
        // below adds nothing further, and a node that has a parent never loads its promotion.
        if (parentId == -1 && promotionId > 0){
        	Document promotion = getAsset(promotionId);
            if (promotion != null){
            	loadAssetHierarchy(hierarchy, promotion);
            }
        }
	}
	
	/**
	 * Returns whatever the entity lookup gives for the id; a failure to load is thrown to the
	 * caller rather than returned as null.
	 */
	private Document getAsset(long id) throws EntityManagerException{
		Document asset = null;
		try{
			GetEntityRequestType entityRequest = GetEntityRequestType.Factory.newInstance();
			entityRequest.setId(id);
			// Builds the type string from the enum name: ASSET becomes asset, and capitalize then
			// gives Asset.
			entityRequest.setType(StringUtils.capitalize(EntityType.ASSET.name().toLowerCase()));
			asset = getEntityAsDocument(entityRequest);  
		}catch(Exception e){
			throw e;
		}		            
	    return asset;
	}

}

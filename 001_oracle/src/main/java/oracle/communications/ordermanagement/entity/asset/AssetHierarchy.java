package oracle.communications.ordermanagement.entity.asset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.entity.util.EntityTreeNode;

/**
 * This class defines the relationship state holder. The implementation is based on 
 * EntityTreeNode and assumes naturally that only a single root asset node is being 
 * created. When the root node's parent is set to null, this node is considered the 
 * root entity. 
 *
 */
public class AssetHierarchy {
	/**
	 * The sentinel root holds null data, so every query below skips null-data nodes and getParent
	 * reports -1 for top-level assets.
	 */
	private EntityTreeNode<AssetNode> tree = new EntityTreeNode<AssetNode>(null);

	/**
	 * This method adds a new asset node to the tree. If this node is being referenced by other 
	 * pre-created child nodes, they will be attached to the node. 
	 * 
	 * @param asset
	 */
	public void addAssetNode(AssetNode asset) {
		long id = asset.getId();
		// A node may already exist as a placeholder created from a parent's child list; reusing it
		// keeps that link instead of adding a duplicate.
		EntityTreeNode<AssetNode> node = tree.findTreeNode(id);
		if (node == null) {
			// Assets not yet referenced by any parent go directly under the sentinel root until a
			// later parent claims them.
			node = tree.addChild(asset);
        } else {
        	node.setData(asset);
        }
		setUpChildren(node); 
	}
	
	/**
	 * This method checks all the children of this asset and puts them in the hierarchy tree. 
	 * 
	 * @param parent
	 */
	private void setUpChildren(EntityTreeNode<AssetNode> parent) {
		AssetNode asset = parent.getData();
		if (asset != null) {
			List<Long> children = asset.getChildren();
			for (long childId : children) {
				// An existing child is moved under this parent, so an asset added before its
				// parent is reattached here rather than staying at the top level.
				EntityTreeNode<AssetNode> node = tree.findTreeNode(childId);
				if (node != null) {
					node.setParent(parent);
				} else {
					// Unknown children get a placeholder holding only the id; a later addAssetNode
					// for that id fills in the data through setData.
					AssetNode child = new AssetNode(childId);
					parent.addChild(child);
				}
			}
		} 
	}
	
	/**
	 * This method returns the parent id of the parameter asset in the tree
	 * 
	 * @param id
	 * @return
	 */
	public long getParent(long id) {
		// -1 means the id is not in the tree or the node sits directly under the sentinel root.
		long parentId = -1;
		EntityTreeNode<AssetNode> node = tree.findTreeNode(id);
		if (node != null) {
			EntityTreeNode<AssetNode> parent = node.getParent();
			if (parent != null && parent.getData() != null) {
				parentId = parent.getData().getId();
			}
		}
		return parentId;
	}
	
	/**
	 * This method returns all the children of an asset node
	 * 
	 * @param id
	 * @return
	 */
	public List<Long> getChildren(long id) {
		List<Long> childIds = new ArrayList<Long>();
		EntityTreeNode<AssetNode> node = tree.findTreeNode(id);
		// A missing id and a leaf both yield an empty list.
		if (node != null && !node.isLeaf()) {
			List<EntityTreeNode<AssetNode>> children = node.getChildren();
			for (EntityTreeNode<AssetNode> child : children) {
				AssetNode data = child.getData();
				if (data != null) {
					childIds.add(data.getId());
				}
			}
		}
		return Collections.unmodifiableList(childIds);
	}
	
	/**
	 * This method returns all the nodes in this tree
	 * 
	 * @return
	 */
	public Map<Long, AssetNode> getHierarchyTree() {
		Map<Long, AssetNode> hierarchy = new HashMap<Long, AssetNode>();
		// Several nodes could carry the same id; the last one visited wins in the map.
		for (EntityTreeNode<AssetNode> node : tree) {
			AssetNode data = node.getData();
			if (data != null) hierarchy.put(data.getId(), data);
		}
	 	return Collections.unmodifiableMap(hierarchy);
	}
	
	/**
	 * This method returns all ancestor ids of this asset node 
	 * 
	 * @param id
	 * @return
	 */
	public List<Long> getAncestors(long id) {
		// Ids are ordered nearest first, e.g. for a chain 3 -> 2 -> 1 asking for 3 gives [2, 1];
		// the sentinel root is never included.
		List<Long> ancestors = new ArrayList<Long>();
		EntityTreeNode<AssetNode> node = tree.findTreeNode(id);
		if (node != null && node.getParent() != null) {
			EntityTreeNode<AssetNode> parent = node.getParent();
			if (parent != null && parent.getData() != null) {
				long parentId = parent.getData().getId();
				ancestors.add(parentId);
				// Each step looks the parent up again by id, so the result follows whichever node
				// findTreeNode returns for that id.
				List<Long> ancestorIds = getAncestors(parentId);
				if (!ancestorIds.isEmpty()) {
					ancestors.addAll(ancestorIds);
				}
			}
		}
		return Collections.unmodifiableList(ancestors);
	}
	
	/**
	 * This method returns all ancestor AssetNodes in this tree
	 * 
	 * @param id
	 * @return
	 */
	public List<AssetNode> getAncestorNodes(long id) {
		// Same walk as getAncestors, but it returns the AssetNode objects, nearest parent first.
		List<AssetNode> ancestors = new ArrayList<AssetNode>();
		EntityTreeNode<AssetNode> node = tree.findTreeNode(id);
		if (node != null && node.getParent() != null) {
			EntityTreeNode<AssetNode> parent = node.getParent();
			if (parent != null && parent.getData() != null) {
				AssetNode parentNode = parent.getData();
				long parentId = parentNode.getId();
				ancestors.add(parentNode);
				List<AssetNode> ancestorNodes = getAncestorNodes(parentId);
				if (!ancestorNodes.isEmpty()) {
					ancestors.addAll(ancestorNodes);
				}
			}
		} 
		return Collections.unmodifiableList(ancestors);
	}
	
	/**
	 * This method indicates that this asset node has children directly under it
	 * 
	 * @param id
	 * @return
	 */
	public boolean hasChildren(long id) {
		EntityTreeNode<AssetNode> node = tree.findTreeNode(id);
		// An unknown id gives false rather than an exception.
		return node != null && !node.isLeaf();
	}
}

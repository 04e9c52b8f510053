/*
 * Keeps assets in a tree whose root holds no data, so every top-level asset hangs off that
 * data-less root. addAssetNode either puts a new asset under the root or fills in a placeholder
 * already made for its id. It then links the asset's listed child ids, creating placeholder
 * AssetNodes for ids not yet seen. The queries find a node by id through the root, then walk its
 * children or its parents, and ancestor walks stop at the data-less root.
 */
package oracle.communications.ordermanagement.entity.asset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.entity.util.EntityTreeNode;

/**
 * This class is used to represent asset hierarchy structure using entity tree node.
 */
public class AssetHierarchy {
	private final EntityTreeNode<AssetNode> tree;

	public AssetHierarchy() {
		// Null data marks the root; getChildren skips null-data nodes and the ancestor walks stop
		// at the first parent whose data is null.
		tree = new EntityTreeNode<AssetNode>(null);
	}

	public void addAssetNode(AssetNode asset) {
		long id = asset.getId();
		// Example: adding 10 with children [20, 30] puts 10 under the root and placeholders 20 and
		// 30 beneath it; adding 20 later finds that placeholder and replaces its data in place, so
		// it stays under 10.
		EntityTreeNode<AssetNode> node = tree.findTreeNode(id);
		if (node == null) {
			node = tree.addChild(asset);
		} else {
			node.setData(asset);
		}

		setUpChildren(node);
	}

	private void setUpChildren(EntityTreeNode<AssetNode> parent) {
		AssetNode asset = parent.getData();
		if (asset != null) {
			List<Long> children = asset.getChildren();
			for (long childId : children) {
				// A child id already in the tree is attached to this parent through setParent
				// rather than added again; an unknown id gets a placeholder from the one-argument
				// constructor, so its root, promotion and network ids are -1.
				EntityTreeNode<AssetNode> node = tree.findTreeNode(childId);
				if (node != null) {
					node.setParent(parent);
				} else {
					AssetNode child = new AssetNode(childId);
					parent.addChild(child);
				}
			}
		}
	}

	/**
	 * Get node children.
	 *
	 * @param id the asset id.
	 * @return a list of children ids.
	 */
	public List<Long> getChildren(long id) {
		List<Long> childIds = new ArrayList<>();
		EntityTreeNode<AssetNode> node = tree.findTreeNode(id);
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
	 * Get node ancestors.
	 *
	 * @param id the asset id.
	 * @return a list of ancestors ids.
	 */
	public List<Long> getAncestors(long id) {
		List<Long> ancestors = new ArrayList<>();
		EntityTreeNode<AssetNode> node = tree.findTreeNode(id);
		// Recurses once per level, nearest parent first: for 40 under 20 under 10 the result is
		// [20, 10]; an unknown id or a top-level asset gives an empty list.
		if (node != null && node.getParent() != null) {
			EntityTreeNode<AssetNode> parent = node.getParent();
			if (parent != null && parent.getData() != null) {
				long parentId = parent.getData().getId();
				ancestors.add(parentId);

				List<Long> ancestorIds = getAncestors(parentId);
				if (!ancestorIds.isEmpty()) {
					ancestors.addAll(ancestorIds);
				}
			}
		}

		return Collections.unmodifiableList(ancestors);
	}

	/**
	 * Get node ancestors.
	 *
	 * @param id the asset id.
	 * @return a list of ancestors nodes.
	 */
	public List<AssetNode> getAncestorNodes(long id) {
		List<AssetNode> ancestors = new ArrayList<>();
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
}

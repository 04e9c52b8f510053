/*
 * One node of the state-map tree: its key, its children indexed by key, a link to its parent and
 * the StateMapData entries whose paths end here. StateMapDictionary builds paths with addChild and
 * addData, and reads them with get, getParentNode, isLeafNode and getData. getData orders entries
 * so that those expecting more property values come first.
 */
package oracle.communications.ordermanagement.orchestration.statemapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateMapTreeNode {

    private static final Comparator<StateMapData> STATE_MAP_DATA_COMPARATOR = new StateMapDataComparator<StateMapData>();
    private final StateMapKey mapKey;

    /**
     * childMap serves lookups by key, while children drives the leaf test and traversal; addChild
     * updates both. StateMapTreeNode does not override equals, so the set holds nodes by identity.
     */
    private final Map<StateMapKey, StateMapTreeNode> childMap = new HashMap<StateMapKey,StateMapTreeNode>();
    private final Set<StateMapTreeNode> children = new HashSet<StateMapTreeNode>();

    private StateMapTreeNode parent = null;
    private List<StateMapData> mapData=null;
    private boolean isListSorted = false;

    public StateMapTreeNode(StateMapKey mapKey) {

        this.mapKey = mapKey;
    }

    public void setParent(StateMapTreeNode treeNode) {

        parent = treeNode;
    }

    /**
     * Callers must first check that get(mapKey) is null, as createTree does; a second call with
     * the same key leaves two children, with only the newer one reachable through get.
     */
    public StateMapTreeNode addChild(StateMapKey mapKey) {

        StateMapTreeNode treeNode = new StateMapTreeNode(mapKey);

        children.add(treeNode);
        treeNode.setParent(this);
        childMap.put(mapKey, treeNode);

        return treeNode;
    }

    /**
     * Return map data, sorted on first access.
     */
    public List<StateMapData> getData() {

        // Sorting happens once, on first access. Data added later is appended unsorted. mapData is
        // null on nodes that never received data; those return an empty list.
        if (mapData == null) {
            return Collections.emptyList();
        }
        if (!isListSorted) {

            // Collections.sort is stable, so entries expecting the same number of property values
            // keep the order in which addData added them.
            Collections.sort(mapData,STATE_MAP_DATA_COMPARATOR);
            isListSorted = true;
        }
        //Return a read-only view.
        return Collections.unmodifiableList(this.mapData);
    }


    public StateMapTreeNode getParentNode(){

        return parent;
    }

    public StateMapKey getMapKey(){

        return mapKey;
    }

    /**
     * A node is a leaf when it has no children, whether or not it holds data; the root is a leaf
     * until the first path is added.
     */
    public boolean isLeafNode() {

        return children.isEmpty();
    }

    public boolean isRootNode() {
        return this.parent == null;
    }

    public void addData(StateMapData newData) {
        // Lazy creation leaves mapData null on nodes that never receive data.
        if (mapData == null) {
            mapData = new ArrayList<StateMapData>();
        }
        this.mapData.add(newData);
    }

    public StateMapTreeNode get(StateMapKey mapKey) {
        return childMap.get(mapKey);
    }

    @Deprecated
    public StateMapTreeNode addChild(StateMapTreeNode treeNode) {
        children.add(treeNode);
        childMap.put(treeNode.mapKey,treeNode);
        treeNode.setParent(this);
        return treeNode;
    }

    @Deprecated
    public void deleteChild(StateMapTreeNode t) {
        if (this.children != null) {
            this.children.remove(t);
            this.childMap.remove(t.mapKey);
        }
    }

    @Deprecated
    public void deleteChildren() {
        this.children.clear();
        this.childMap.clear();
    }

    @Deprecated
    public void deleteNode() {
        if (isRootNode() == false) {
            parent.deleteChild(this);
        }
    }

    @Deprecated
    public void getLeaves(ArrayList leaves) {

        if (children.size() == 0) {
            // Adds the leaf's mapData list itself, which is null for a leaf without data.
            leaves.add(mapData);
        } else {
            for (StateMapTreeNode stateMapTreeNode : children) {

                stateMapTreeNode.getLeaves(leaves);
            }
        }
    }

    @Deprecated
    public Set<StateMapData> getAllDescendentData() {
        Set<StateMapData> al = new HashSet<StateMapData>();
        for (StateMapTreeNode kid : children) {
            if (kid.mapData != null) {
                al.addAll(kid.mapData);
            }
            al.addAll(kid.getAllDescendentData());
        }
        return al;
    }

    @Deprecated
    public Set<StateMapData> getAllDescendentData(boolean includeSelfData) {

        Set<StateMapData> al = new HashSet<StateMapData>();

        if (includeSelfData && mapData!= null)
            al.addAll(mapData);
        al.addAll(getAllDescendentData());
        return al;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("NodeKey [");
        return sb.append((mapKey == null) ? "root" : mapKey.toString()).append("]").toString();
    }

    public String pathString() {
        return ((mapKey == null) ? "ROOT->" : mapKey.pathString());
    }
}

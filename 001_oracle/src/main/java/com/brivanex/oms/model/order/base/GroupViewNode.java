/*
 * Container view node that sits in a tree linked by parent references and works out its place in
 * that tree lazily. The mnemonic path, slash-separated XPath and array of node ids from the root
 * are each computed on the first request from the parent's value and then cached. Because each is
 * cached once, the parent must be set before any of those getters runs. Setting a different parent
 * afterwards does not refresh values already computed. It also carries minimum and maximum
 * instance counts that callers set.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.ViewNode;
import com.brivanex.oms.model.order.ViewTemplate;

public class GroupViewNode extends AbstractContainerViewNode {
    private static final long serialVersionUID = -1703294712256996604L;

    private int maxInstances;

    private int minInstances;

    private ViewNode parent;

    /**
     * Null means not yet computed; both this and xpathFromRoot are filled on first use and never
     * cleared.
     */
    private MnemonicPath mnemonicPath = null;

    private String xpathFromRoot = null;

    /**
     * Package-visible so it can be assigned directly; a node with no parent returns whatever this
     * field holds, which is null unless assigned.
     */
    Long[] indexesFromRoot;

    public GroupViewNode(OrderTemplateNode orderTemplateNode, ViewTemplate viewTemplate, long orderTypeId, long orderSourceId) {
        super(orderTemplateNode, viewTemplate, orderTypeId, orderSourceId);
    }

    public void setParent(ViewNode parent) {
        this.parent = parent;
    }

    public ViewNode getParent() {
        return parent;
    }

    public MnemonicPath getMnemonicPath() {
        if (mnemonicPath == null) {
            // A root gets an empty path, so the root's own mnemonic is not part of any
            // descendant's mnemonic path, unlike the XPath below.
            if (parent == null) {
                mnemonicPath = new MnemonicPath();
            } else {
                mnemonicPath = parent.getMnemonicPath().append(this.getMnemonic());
            }
        }
        return mnemonicPath;
    }

    /**
     * Recurses through parents until it reaches a node with no parent.
     */
    public ViewNode getRoot() {
        if (parent == null) {
            return this;
        }
        return parent.getRoot();
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
    }

    public int getMinInstances() {
        return minInstances;
    }

    public void setMinInstances(int minInstances) {
        this.minInstances = minInstances;
    }

    public int getTotalRuleCount() {
        return 0;
    }

    /**
     * Method getXPathFromRoot.
     * 
     * @return String
     */
    public String getXPathFromRoot() {
        if (xpathFromRoot == null) {
            if (parent == null) {
                // The root's mnemonic starts the XPath, e.g. root "order" and child "lines" give
                // "order/lines".
                xpathFromRoot = this.getMnemonic();
            } else {
                xpathFromRoot = parent.getXPathFromRoot() + "/" + this.getMnemonic();
            }
        }
        return xpathFromRoot;
    }

    public Long[] getIndexesFromRoot() {
        // Copies the parent's array at the same length and overwrites only the last slot with this
        // node's id, so the array is not extended. For example, parent [5, 7] and node id 9 give
        // [5, 9]. The parent's array must be non-null and non-empty.
        if (indexesFromRoot == null && parent != null) {
            Long[] parentIndexes = parent.getIndexesFromRoot();
            indexesFromRoot = new Long[parentIndexes.length];
            for (int counter = 0; counter < parentIndexes.length; counter++) {
                indexesFromRoot[counter] = parentIndexes[counter];
            }
            indexesFromRoot[indexesFromRoot.length - 1] = new Long(this.getNodeID());
        }
        return indexesFromRoot;
    }
}

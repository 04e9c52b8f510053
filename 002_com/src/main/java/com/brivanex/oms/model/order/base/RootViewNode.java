/*
 * The top node of a view node tree. It has no parent and refuses one, and reports an empty
 * mnemonic path, the XPath "root", the index path 0, exactly one instance and data dictionary ID
 * 0. Its total rule count is only what setTotalRuleCount stores, 0 by default. Nodes that build
 * paths from their parent, such as the reference descendant wrappers, start from these values.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;

public class RootViewNode extends AbstractContainerViewNode implements ViewNode{
    
    private static final long serialVersionUID = 6408642421062794080L;

    private static MnemonicPath MNEMONIC_PATH = new MnemonicPath();

    private static String XPATH = "root";

    /**
     * A single shared static array is returned to every caller, so callers must copy it rather
     * than change it, as the reference descendant index code does.
     */
    private static Long[] INDEXES = {new Long(0)};

    int totalRuleCount = 0;
    
    public RootViewNode(OrderTemplateNode orderTemplateNode, ViewTemplate viewTemplate, long orderTypeId, long orderSourceId) {
        super(orderTemplateNode, viewTemplate, orderTypeId, orderSourceId);
    }

    public ViewNode getParent() {
        return null;
    }

    /**
     * Always throws, so getParent stays null and getRoot returns this node.
     */
    public void setParent(ViewNode parent) {
        throw new RuntimeException("Setting parent of root node not allowed");
    }

    public MnemonicPath getMnemonicPath() {
        return MNEMONIC_PATH;
    }

    public String getXPathFromRoot() {
        return XPATH;
    }

    public ViewNode getRoot() {
        return this;
    }

    public int getMaxInstances() {
        return 1;
    }

    public int getMinInstances() {
        return 1;
    }

    public void setTotalRuleCount(int totalRuleCount) {
        this.totalRuleCount = totalRuleCount;
    }
    
    public int getTotalRuleCount() {
        return totalRuleCount;
    }

    public Long[] getIndexesFromRoot() {
        return INDEXES;
    }

    public long getDataDictionaryID() {
        return 0L;
    }

    public boolean isRootNode() {
        return true;
    }

}

/*
 * A leaf view node for a single value. It has no children, so both findChild overloads and
 * findDescendant return null and the total rule count is 0. The default value is a plain field set
 * from outside and may be null. getRoot follows parents upward and returns this node when it has
 * none.
 */
package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;

public class ValueViewNode extends AbstractViewNode {

    private static final long serialVersionUID = -1494838189192482717L;

    private int position;
    
    private String defaultValue;

    public ValueViewNode(OrderTemplateNode orderTemplateNode, ViewTemplate viewTemplate, long orderTypeId, long orderSourceId) {
        super(orderTemplateNode, viewTemplate, orderTypeId, orderSourceId);
    }

    /**
     * Returns a new unmodifiable view of the shared empty list on every call.
     */
    public List<ViewNode> getChildren() {
        List<ViewNode> emptyList = Collections.emptyList();
        return Collections.unmodifiableList(emptyList);
    }
    
    public List<ViewNode> getChildrenDef() {
        return Collections.emptyList();
    }

    public ViewNode findChild(String mnemonic) {
        return null;
    }

    public ViewNode findChild(String mnemonic, String typeName, String typeNs) {
        return null;
    }

    public ViewNode getRoot() {
        if (getParent() == null) {
            return this;
        } else {
            return getParent().getRoot();
        }
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getTotalRuleCount() {
        return 0;
    }

    public ViewNode findDescendant(final MnemonicPath path) {
        return null;
    }

}

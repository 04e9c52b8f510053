/*
 * Presents one Remark as a read-only DOM element named "Remark". Its children are built from the
 * remark's fields as name/value elements, followed by an attachment list. Equality and hashing
 * depend only on the remark ID, so two wrappers of the same remark compare equal.
 */
package com.brivanex.oms.model.order.dom;

import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.util.StringUtil;

import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemarkElement
    extends AbstractElement {
    /**
     * The wrapped remark supplies every child value and the identity used by equals and hashCode.
     */
    private final Remark remark;
    private BaseNodeList children;

    public RemarkElement (Remark remark, Node parentNode) {
        super(parentNode);
        this.remark=remark;
    }

    @Override
    public String getLocalName() {
        return "Remark";
    }

    @Override
    public String getNodeValue() throws DOMException {
        return null;
    }

    @Override
    public NodeList getChildNodes() {
        // Children are built on the first call and then cached, so later changes to the remark do
        // not show up here. The attachment list is always added last, after the eight name/value
        // pairs.
        if(children==null) {
            children=new BaseNodeList();
            children.add(new NameValuePairElement ("RemarkID",Long.valueOf(remark.getRemarkID()),this));
            children.add(new NameValuePairElement ("Author",remark.getAuthor(),this));
            children.add(new NameValuePairElement ("TaskID",Long.valueOf(remark.getTask().getID()),this));
            children.add(new NameValuePairElement ("TaskType",remark.getTaskType(),this));
            children.add(new NameValuePairElement ("OrderHistID",Long.valueOf(remark.getOrderHistID()),this));
            children.add(new NameValuePairElement ("State",remark.getState().getMnemonic(),this));
            // Only the text is XML-escaped before it is wrapped; the other string values are
            // passed as they are.
            children.add(new NameValuePairElement ("Text",StringUtil.escapeXml(remark.getText()),this));
            children.add(new NameValuePairElement ("ReadOnly",remark.getReadOnly() ? Boolean.TRUE : Boolean.FALSE,this));
            children.add(new AttachmentListElement(remark,this));
        }
        return children;
    }

    @Override	
    public boolean equals(Object object) {
        if(object==this) {
            return true;
        } else if(object==null || !(object instanceof RemarkElement)) {
            return false;
        } else {
            return (remark.getRemarkID()==((RemarkElement)object).remark.getRemarkID());
        }
    }

    @Override
    public int hashCode() {
        // The long ID is narrowed to int, so IDs that differ only in their high 32 bits share a
        // hash code. This is allowed because equals still compares the full ID.
        return (int)remark.getRemarkID();
    }
}

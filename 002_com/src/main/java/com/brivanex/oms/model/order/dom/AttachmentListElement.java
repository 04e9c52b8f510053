/*
 * Lets a remark's attachments be read as DOM nodes without copying them into a document first. The
 * child list is built from remark.getAttachments() on the first getChildNodes call, and later
 * calls return that same list. Each attachment becomes an Attachment element holding two
 * NameValuePairElement fields, parented to that Attachment element.
 */
package com.brivanex.oms.model.order.dom;

import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.model.order.Remark;

import oracle.communications.ordermanagement.util.dom.xml.BaseElementNS;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM element named "Attachments" with one "Attachment" child per attachment of a remark, each
 * holding AttachmentID and FileName, as OrderElement.sendRemarkElements streams them.
 */
public class AttachmentListElement
    extends AbstractElement {

    private static final long serialVersionUID = 2188165004524474385L;

    private final Remark remark;
    private BaseNodeList children;

    public AttachmentListElement(Remark remark, Node parent) {
        super(parent);
        this.remark = remark;
    }

    @Override
    public String getLocalName() {
        return "Attachments";
    }

    @Override
    public String getNodeValue() throws DOMException {
        // Holds only child elements and no text of its own, so its node value is null.
        return null;
    }

    @Override
    public NodeList getChildNodes() {
        // Built once and cached, like the remark's other children.
        if(children==null) {
            children=new BaseNodeList();
            // A remark with no attachments gives an empty list, so Attachments is written with no
            // children.
            for(Attachment attachment:remark.getAttachments()) {
                BaseElementNS attachmentElement=new BaseElementNS(this, "Attachment");
                // The ID is boxed to a Long and written with toString, so an ID of 42 becomes the
                // text "42".
                attachmentElement.appendChild(new NameValuePairElement("AttachmentID",Long.valueOf(attachment.getAttachmentID()),attachmentElement));
                attachmentElement.appendChild(new NameValuePairElement("FileName",attachment.getFilename(),attachmentElement));
                children.add(attachmentElement);
            }
        }
        return children;
    }
}

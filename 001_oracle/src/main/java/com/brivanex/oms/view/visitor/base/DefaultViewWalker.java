/*
 * Walks a tree of data instances, guided by the view nodes of each instance's template, and
 * reports each node to a visitor. A group node is announced with visitGroupNode. Then each child
 * view node of its template is matched against the instance's child data instances, and each match
 * is walked recursively. leaveGroupNode always follows, from a finally block. A value node is
 * announced with visitValueNode and, for a ValueNodeViewVisitor, passed on to one type-specific
 * callback. Only ViewVisitAbortedException stops the walk; other failures are swallowed so the
 * remaining nodes are still visited. The class keeps no per-walk state, so one shared instance
 * serves every caller.
 */
package com.brivanex.oms.view.visitor.base;

import com.brivanex.oms.model.datadictionary.DVBoolean;
import com.brivanex.oms.model.datadictionary.DVCurrency;
import com.brivanex.oms.model.datadictionary.DVDate;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DVLookup;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DVPhone;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.datadictionary.DVXml;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;
import com.brivanex.oms.view.visitor.ValueNodeViewVisitor;
import com.brivanex.oms.view.visitor.ViewVisitAbortedException;
import com.brivanex.oms.view.visitor.ViewVisitor;
import com.brivanex.oms.view.visitor.ViewWalker;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A stateless ViewWalker for walking through the ViewNode hierarchy. 
 * 
 */
public class DefaultViewWalker implements ViewWalker {
    /**
     * The log  object
     */
    private static Log log = LogFactory.getLog(DefaultViewWalker.class);
    
    /**
     * The sole instance of this class 
     */
    final static ViewWalker singleton = new DefaultViewWalker();

    /**
     * Return the singleton instance of ViewWalker
     * 
     * @return the singleton instance of ViewWalker
     */
    public static ViewWalker getInstance() {
        return singleton;
    }

//  Visits a view node based on matching data instances of its complex type
    private void visitView(DataInstance parent, ViewNode viewNode, ViewVisitor viewVisitor) {
        // The lookup uses the view node's mnemonic, complex type name and namespace, so the result
        // may hold instances that belong to other parents; the loop below filters them.
        Collection<DataInstance> childDataInstances = parent.findChildren(
            viewNode.getMnemonic(),
            viewNode.getComplexTypeName(),
            viewNode.getComplexTypeNamespace());

        if (childDataInstances != null) {
            for (DataInstance childDataInstance : childDataInstances) {
                // visit only children whose parent equals this parent, or whose parent index
                // matches the index of this parent
                DataInstance parentCheck = parent;
                // A reference is replaced by the instance it points to, so the ownership test
                // compares children against the real parent.
                if (parentCheck instanceof ReferenceDataInstance) {
                    parentCheck = ((ReferenceDataInstance)parentCheck).getReferencedDataInstance();
                }
                // A null parentCheck accepts every child. Otherwise a child passes by equal parent
                // or by matching index. For example, a parent with index 2 accepts a child whose
                // parent index is 2 even if getParent() differs, while an index of -1 never
                // matches by index.
                if (parentCheck == null
                    || parentCheck.equals(childDataInstance.getParent())
                    || (parentCheck.getIndex() != -1 && parentCheck.getIndex() == childDataInstance.getParentIndex())) {
                    // Recursing through the public method lets each child decide for itself
                    // whether it is a group or a value node.
                    visitView(childDataInstance, viewVisitor);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void visitView(DataInstance parent, ViewVisitor viewVisitor) {

        // node type 1 is a value node, everything else is a group node
        if (parent.getNodeType() != 1) {
            try {
                viewVisitor.visitGroupNode(parent);

                // Children come from the template, not the data, so each view node is visited even
                // if the data has no matching instances. A non-ViewNode element fails the cast
                // outside the inner try, which ends this group's children early.
                List children = parent.getTemplateNode().getChildren();
                Iterator iterNodes = children.iterator();
                while (iterNodes.hasNext()) {
                    final ViewNode viewNode = (ViewNode)iterNodes.next();

                    try {
                        // if the child is a complex content container get all anchor nodes and expose
                        // each anchor node's subtree 
                        if (viewNode.isComplexTypeContainer()) {
                            // The container node itself is never matched; only its anchor nodes
                            // are looked up under the same parent.
                            List<ViewNode> anchorNodes = viewNode.getAnchorNodes();
                            for (ViewNode anchorNode : anchorNodes) {
                                visitView(parent, anchorNode, viewVisitor);
                            }
                        }
                        else {
                            visitView(parent, viewNode, viewVisitor);
                        }
                    }
                    catch (ViewVisitAbortedException x) {
                        // An abort is rethrown past the generic handler so it unwinds the whole
                        // walk; every other per-child failure only skips that child.
                        throw x;
                    }
                    catch (Exception x) {
                        // continue visiting nodes in the view
                    }
                }
            }
            catch (ViewVisitAbortedException x) {
                throw x;
            }
            catch (Exception x) {
                // cannot visit children, so return
            }
            finally {
                // Running in finally keeps visit and leave calls paired, even when an abort
                // unwinds through several open groups.
                viewVisitor.leaveGroupNode(parent);
            }
        }
        else {
            try {
                // visitValueNode runs for every visitor type; the typed callbacks below run only
                // for a ValueNodeViewVisitor.
                viewVisitor.visitValueNode(parent);

                if (viewVisitor instanceof ValueNodeViewVisitor) {
                    final ValueNodeViewVisitor valueViewVisitor = (ValueNodeViewVisitor)viewVisitor;
                    // The type code chooses both the callback and the cast of getDataValue(). A
                    // value that is not of the cast class throws, and the exception is silently
                    // ignored below. Code 8 passes the value uncast.
                    switch (parent.getType()) {
                        case 9:
                            valueViewVisitor.visitTextValue((DVText)parent.getDataValue());
                            break;
                        case 3:
                            valueViewVisitor.visitDateValue((DVDate)parent.getDataValue());
                            break;
                        case 6:
                            valueViewVisitor.visitNumericValue((DVNumeric)parent.getDataValue());
                            break;
                        case 2:
                            valueViewVisitor.visitCurrencyValue((DVCurrency)parent.getDataValue());
                            break;
                        case 5:
                            valueViewVisitor.visitLookupValue((DVLookup)parent.getDataValue());
                            break;
                        case 10:
                            valueViewVisitor.visitBooleanValue((DVBoolean)parent.getDataValue());
                            break;
                        case 11:
                            valueViewVisitor.visitDateTimeValue((DVDateTime)parent.getDataValue());
                            break;
                        case 12:
                            valueViewVisitor.visitXmlValue((DVXml)parent.getDataValue());
                            break;
                        case 7:
                            valueViewVisitor.visitPhoneValue((DVPhone)parent.getDataValue());
                            break;

                        case 8:
                            valueViewVisitor.visitReferenceValue(parent.getDataValue());
                            break;

                        // An unrecognised code gets no typed callback, but visitValueNode has
                        // already been called for it.
                        default:
                            // unknown subtype, only log it
                            if (log.isWarnEnabled()) {
                                log.warn("Unknown data type[" + parent.getType() + "] encountered by ViewWalker for node["
                                    + parent.getMnemonicPath() + "]");
                            }
                            break;

                    }
                }
            }
            catch (ViewVisitAbortedException x) {
                throw x;
            }
            catch (Exception x) {
                // ignore it, the value cannot be visited
            }
        }
    }
}

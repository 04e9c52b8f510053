/*
 * Saxon DOM node wrapper that remembers each node's declared namespace bindings after the first
 * lookup. wrap picks the Saxon node kind from the DOM node type. makeWrapper routes through wrap,
 * so the further wrappers Saxon makes through it are NodeWrapperExt as well. DocumentWrapperExt
 * uses the same factory for its nodes.
 */
package oracle.communications.ordermanagement.rule;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.type.Type;

import org.w3c.dom.Node;

public class NodeWrapperExt extends DOMNodeWrapper
{
    public NodeWrapperExt(Node node, DocumentWrapper docWrapper, DOMNodeWrapper parent, int index)
    {
        super(node, docWrapper, parent, index);
    }

    protected DOMNodeWrapper makeWrapper(Node node, DocumentWrapper docWrapper, DOMNodeWrapper parent, int index)
    {
        return wrap(node, docWrapper, parent, index);
    }

    static DOMNodeWrapper wrap(Node node, DocumentWrapper docWrapper, DOMNodeWrapper parent, int index)
    {
        NodeWrapperExt wrapper;
        switch(node.getNodeType())
        {
            // Document and fragment nodes are not wrapped again; the document wrapper itself
            // stands for them.
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            {
                return docWrapper;
            }

            case Node.ELEMENT_NODE:
            {
                wrapper = new NodeWrapperExt(node, docWrapper, parent, index);
                wrapper.nodeKind = Type.ELEMENT;
                break;
            }

            case Node.ATTRIBUTE_NODE:
            {
                wrapper = new NodeWrapperExt(node, docWrapper, parent, index);
                wrapper.nodeKind = Type.ATTRIBUTE;
                break;
            }

            case Node.TEXT_NODE:
            {
                wrapper = new NodeWrapperExt(node, docWrapper, parent, index);
                wrapper.nodeKind = Type.TEXT;
                break;
            }

            // CDATA sections get the same text kind as plain text nodes.
            case Node.CDATA_SECTION_NODE:
            {
                wrapper = new NodeWrapperExt(node, docWrapper, parent, index);
                wrapper.nodeKind = Type.TEXT;
                break;
            }

            case Node.PROCESSING_INSTRUCTION_NODE:
            {
                wrapper = new NodeWrapperExt(node, docWrapper, parent, index);
                wrapper.nodeKind = Type.PROCESSING_INSTRUCTION;
                break;
            }

            case Node.COMMENT_NODE:
            {
                wrapper = new NodeWrapperExt(node, docWrapper, parent, index);
                wrapper.nodeKind = Type.COMMENT;
                break;
            }

            // Every other DOM type, such as entity references or document types, is rejected with
            // an IllegalArgumentException that names the type code.
            default:
            {
                throw new IllegalArgumentException("Unsupported node type in DOM! " + node.getNodeType() + " instance " + node.toString());
            }
        }
        // Set after the switch, so every new wrapper points at the given document wrapper.
        wrapper.docWrapper = docWrapper;
        return wrapper;
    }
    
    /**
     * Cached copy of the namespace bindings declared on this node.
     */
    private NamespaceBinding[] declaredNamespaces = null;

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer)
    {
        // On the first call only, the result of super is copied into a private array, because
        // super may return the caller's buffer, which the caller can reuse. Later calls return the
        // cached array and ignore buffer, so callers must not change what they get.
        if(declaredNamespaces == null)
        {
            NamespaceBinding[] newBuff = super.getDeclaredNamespaces(buffer);
            declaredNamespaces = new NamespaceBinding[newBuff.length];
            System.arraycopy(newBuff, 0, declaredNamespaces, 0, newBuff.length);
        }
        return declaredNamespaces;
    }
}

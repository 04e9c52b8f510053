/*
 * Wraps a DOM document for Saxon so that each node wrapper made for it is a NodeWrapperExt, which
 * caches the node's declared namespaces.
 */
package oracle.communications.ordermanagement.rule;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.dom.DocumentWrapper;

import org.w3c.dom.Node;

public class DocumentWrapperExt extends DocumentWrapper
{
    public DocumentWrapperExt(Node doc, String baseURI, Configuration config)
    {
        super(doc, baseURI, config);
    }

    /**
     * Hands node wrapping to NodeWrapperExt.wrap, which maps document and fragment nodes back to
     * this wrapper.
     */
    protected DOMNodeWrapper makeWrapper(Node node, DocumentWrapper docWrapper, DOMNodeWrapper parent, int index)
    {
        return NodeWrapperExt.wrap(node, docWrapper, parent, index);
    }
}

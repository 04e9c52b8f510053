package oracle.communications.ordermanagement.util.dom.xml;

import javax.xml.namespace.NamespaceContext;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * Element with a fixed local name and namespace URI. The prefix is the one the given
 * {@link NamespaceContext} binds to the namespace; without a context, or when it binds none, the
 * element has no prefix and its node name is the local name.
 */
public abstract class AbstractNSElement extends AbstractElement {

    private static final long serialVersionUID = 8417021638437391604L;

    private final String localName;
    private final String namespaceUri;
    private final String prefix;

    /**
     * Element without a namespace.
     */
    public AbstractNSElement(Node parentNode, String localName) {
        this(parentNode, localName, null, null);
    }

    public AbstractNSElement(Node parentNode, String localName, String namespaceUri) {
        this(parentNode, localName, namespaceUri, null);
    }

    /**
     * The prefix is looked up once here, so bindings added to the context later do not change it.
     */
    public AbstractNSElement(Node parentNode, String localName, String namespaceUri, NamespaceContext namespaceContext) {
        super(parentNode);
        this.localName = localName;
        this.namespaceUri = namespaceUri;
        // A null namespace is never passed to the context, whose getPrefix rejects null with
        // IllegalArgumentException. An element without a namespace never gets a prefix.
        if (namespaceContext != null && namespaceUri != null) {
            // The empty prefix of a default namespace counts as no prefix.
            this.prefix = StringUtils.defaultIfEmpty(namespaceContext.getPrefix(namespaceUri), null);
        } else {
            this.prefix = null;
        }
    }

    @Override
    public String getLocalName() {
        return localName;
    }

    @Override
    public String getNamespaceURI() {
        return namespaceUri;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }
}

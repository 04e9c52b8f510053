package oracle.communications.ordermanagement.xmlmetadata;

import java.util.List;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Provider of XML objects for one entity type.
 */
public abstract class XmlEntityProvider {
    
    /**
     * property: is default version.
     */
    public static final String IS_DEFAULT_VERSION_PROPERTY = ":IS_DEFAULT_VERSION";
    /**
     * property: entity id.
     */
    public static final String ID_PROPERTY = ":ID";
    /**
     * property: cartridge version.
     */
    public static final String CARTRIDGE_VERSION_PROPERTY = ":CARTRIDGE_VERSION"; 
    /**
     * property: cartridge name.
     */
    public static final String CARTRIDGE_NAME_PROPERTY = ":CARTRIDGE_NAME";
    /**
     * property: cartridge definition.
     */
    public static final String CARTRIDGE_DEF_PROPERTY = ":CARTRIDGE_DEF";
    /**
     * property: cartridge id.
     */
    public static final String CARTRIDGE_ID_PROPERTY = ":CARTRIDGE_ID";    
    /**
     * xml parse options default.
     */
    public static final XmlOptions XMLBEAN_PARSE_OPTIONS = 
            new XmlOptions()
                    .setLoadStripComments()
                    .setLoadTrimTextBuffer()
                    .setLoadStripWhitespace()
                    .setUnsynchronized()
                    .setLoadReplaceDocumentElement(null);

    private final String entityType;

    /**
     * Constructor.

     * @param entityType
     *            entity type
     */
    protected XmlEntityProvider(String entityType) {
        this.entityType = entityType;
    }

    /**
     * @return
     *          the entityType
     */
    public String getEntityType() {
        return entityType;
    }

    /**
     * Get the namespace of the first child node in an xml-object.
     *
     * @param xmlObject
     *            the xmlObject to extract the namespace from
     * @return the namespace, or a blank string if no xmlObject was provided
     */
    public static String getXmlObjectNamespaceURI(XmlObject xmlObject) {
        // This assumes the object's DOM node has a first child. An empty document node would throw
        // a NullPointerException here.
        return xmlObject != null ? xmlObject.getDomNode().getFirstChild().getNamespaceURI() : "";
    }
    
   /**
     * Set the XML Objects for this entity type.
     * 
     * @param xmlObjects
     *            the list of xml objects.
     */
    protected abstract void setXmlObjects(List<? extends XmlObject> xmlObjects);
    
}

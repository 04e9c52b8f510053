package oracle.communications.ordermanagement.xmlmetadata;

import java.io.IOException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * Metadata entity using XML bean extractors.
 * 
 * @param <XmlDocumentType>
 *            the XML document type for this entity type
 */
public interface XmlMetadataEntity<XmlDocumentType extends XmlObject> {
    /**
     * Get the entity namespace.
     * 
     * @return the namespace
     */
    String getNamespace();

    /**
     * Get the entity version.
     * 
     * @return the version
     */
    String getVersion();
    
    /**
     * Get the entity id.
     * 
     * @return the id
     */
    long getId();
    /**
     * Get the document.
     * 
     * @return the document
     * @throws IOException if asset cannot be found in repository
     * @throws XmlException if the resource returns an invalid XML file
     */
    XmlDocumentType getDocument() throws IOException, XmlException;

}

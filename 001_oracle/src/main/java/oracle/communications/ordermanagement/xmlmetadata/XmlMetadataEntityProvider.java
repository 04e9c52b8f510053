package oracle.communications.ordermanagement.xmlmetadata;

/**
 * Interface for types that provide metadata via XmlMetadataEntity entries.
 */
public interface XmlMetadataEntityProvider {
	/**
	 * Breakes all XMLBean references in this instance, and any children, to allow garbage collection.
	 */
	void breakAllReference();
}

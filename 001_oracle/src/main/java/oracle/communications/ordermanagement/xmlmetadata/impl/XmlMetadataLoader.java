package oracle.communications.ordermanagement.xmlmetadata.impl;

import java.io.IOException;

import oracle.communications.ordermanagement.xmlmetadata.XmlMetadata;
import oracle.communications.ordermanagement.xmlmetadata.XmlMetadataCreationObserver;
import oracle.communications.ordermanagement.xmlmetadata.XmlMetadataEntityProvider;

import org.apache.xmlbeans.XmlException;

/**
 * A loader for our XML metadata.
 * 
 *
 */
public final class XmlMetadataLoader {
	/**
	 * Singleton.
	 */
	private static XmlMetadataLoader loader = new XmlMetadataLoader();
	
	/**
	 * Returns the single instance of this class.
	 * 
	 * @return an instance of this class
	 */
	public static XmlMetadataLoader instance() {
		// The instance is created eagerly during class initialization, so every caller gets the
		// same loader without locking.
		return loader;
	}
	
	
	/**
	 * Creates the XML metadata object and returns it.
	 * 
	 * @param observer instance of the {@link XmlMetadataCreationObserver} to
	 *            be used during XML metadata creation
	 * @param entitiesProvider the instance of the
	 *            {@link XmlMetadataEntityProvider} providing the default values
	 *            for the definition
	 * @return the created XML metadata
	 * @throws IOException an IOException
	 * @throws XmlException an {@link XmlException}
	 */
	public XmlMetadata loadXmlMetadata(
			XmlMetadataCreationObserver observer,
			XmlMetadataEntityProvider entitiesProvider)
					throws IOException, XmlException {
		
		// Neither argument is read, so null observer or provider is accepted, and no IOException
		// or XmlException is thrown here. Each call returns a new empty instance.
		return new XmlMetadataImpl();
	}
}

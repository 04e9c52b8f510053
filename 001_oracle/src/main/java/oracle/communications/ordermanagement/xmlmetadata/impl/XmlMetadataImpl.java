package oracle.communications.ordermanagement.xmlmetadata.impl;

import oracle.communications.ordermanagement.xmlmetadata.XmlMetadata;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the implementation of the {@link XmlMetadata} interface.
 *
 */



public final class XmlMetadataImpl implements XmlMetadata{
	/**
	 * Log
	 */
	private static final Log log = LogFactory.getLog(XmlMetadataImpl.class);


}

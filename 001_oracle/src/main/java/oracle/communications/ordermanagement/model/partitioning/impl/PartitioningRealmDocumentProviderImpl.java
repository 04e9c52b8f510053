/*
 * Loads the partitioning realm XML configuration: the URL is resolved through the system catalog
 * resolver to a VFS file, and the file's content is parsed with XMLBeans into a
 * PartitioningRealmModelDocument.
 */
package oracle.communications.ordermanagement.model.partitioning.impl;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmDocumentProvider;
import oracle.communications.ordermanagement.util.net.CatalogUriResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.xmlbeans.XmlException;

/**
 * Default implementation of PartitioningRealmDocumentProvider
 */
public class PartitioningRealmDocumentProviderImpl implements PartitioningRealmDocumentProvider {
    private static final Log LOG = LogFactory.getLog(PartitioningRealmDocumentProviderImpl.class);

	@Override
	public PartitioningRealmModelDocument loadConfiguration(final String url) throws OMSException {
		PartitioningRealmModelDocument doc = null;
        try {
            final CatalogUriResolver resolver = CatalogUriResolver.getSystemCatalogUriResolver();
            final FileObject configFile = resolver.resolveAsFileObject(url);
            doc = PartitioningRealmModelDocument.Factory.parse(configFile.getContent().getInputStream());
            return doc;
        }  catch (IOException | TransformerException | XmlException e) {
            throw new OMSException("Unable to load partitioning realm configuration file with URL " + url, e);
        }
	}

}

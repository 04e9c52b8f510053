/*
 * Loads a partitioning realm model document from a URL. The URL is resolved through the system
 * catalog resolver to a file and parsed with the XMLBeans factory. The input stream is closed
 * whether or not parsing succeeds.
 */
package oracle.communications.ordermanagement.model.partitioning.impl;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmDocumentProvider;
import oracle.communications.ordermanagement.util.net.CatalogUriResolver;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.xmlbeans.XmlException;

public class PartitioningRealmDocumentProviderImpl implements
    PartitioningRealmDocumentProvider {
  private static final Log LOG = LogFactory
      .getLog(PartitioningRealmDocumentProviderImpl.class);

  @Override
  public PartitioningRealmModelDocument loadConfiguration(String url)
      throws OMSException {

    PartitioningRealmModelDocument doc = null;
    try {
      CatalogUriResolver resolver = CatalogUriResolver
          .getSystemCatalogUriResolver();
      FileObject configFile = resolver.resolveAsFileObject(url);
      // The stream is opened outside the inner try, so a failure here skips the close; the
      // resolved file object itself is never closed here.
      InputStream inputStream = configFile.getContent().getInputStream();
      try {
        doc = PartitioningRealmModelDocument.Factory.parse(inputStream);
      } finally {
        IOUtils.closeQuietly(inputStream);
      }
    } catch (IOException | TransformerException | XmlException e) {
      // I/O, URI resolution and XML parse failures are all rethrown as one OMSException that names
      // the URL, so a null document is never returned.
      throw new OMSException(
          "Unable to load partitioning realm configuration file with URL "
              + url, e);

    }
    return doc;
  }

}

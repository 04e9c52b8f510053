package oracle.communications.ordermanagement.util.net;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogEntry;
import org.apache.xml.resolver.CatalogManager;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * Resolves URIs through XML catalogs (OASIS XML catalogs read with the Apache resolver) and opens
 * the resolved locations through a commons-vfs file system manager, so catalog entries and
 * locations may use any scheme the manager knows.
 * <p>
 * A URI that no catalog maps is used as it is. Catalogs set per solution cartridge are consulted
 * after the main catalogs.
 */
public class CatalogUriResolver implements URIResolver, EntityResolver2, LSResourceResolver, Serializable {

    private static final long serialVersionUID = 6217650911938406254L;

    private static final Log LOG = LogFactory.getLog(CatalogUriResolver.class);

    /**
     * Process-wide resolver, without catalogs until another one is set.
     */
    private static CatalogUriResolver systemCatalogUriResolver = new CatalogUriResolver((String) null);

    /**
     * Both collections are copied into serializable lists at construction. Later changes to the
     * caller's collections have no effect, and the catalogs can be rebuilt after deserialization.
     */
    private final Collection<String> catalogUris;
    private final Collection<CatalogEntry> catalogEntries;

    /**
     * Transient fields are rebuilt lazily after deserialization: the default manager, and the main
     * catalog from the URIs and entries. Solution catalogs set before serialization are not kept.
     */
    private transient FileSystemManager fileSystemManager;
    private transient Catalog catalog;
    /**
     * A LinkedHashMap, so solution catalogs are consulted in the order their cartridges were first
     * set. Replacing a cartridge's catalogs keeps its place in that order.
     */
    private transient Map<Long, Catalog> solutionCatalogs = new LinkedHashMap<Long, Catalog>();

    public CatalogUriResolver(String catalogUri) {
        this(catalogUri, null);
    }

    public CatalogUriResolver(String catalogUri, FileSystemManager fileSystemManager) {
        this(catalogUri == null ? null : Collections.singletonList(catalogUri), null, fileSystemManager);
    }

    public CatalogUriResolver(Collection<String> catalogUris, FileSystemManager fileSystemManager) {
        this(catalogUris, null, fileSystemManager);
    }

    public CatalogUriResolver(Collection<String> catalogUris, Collection<CatalogEntry> catalogEntries) {
        this(catalogUris, catalogEntries, null);
    }

    /**
     * @param catalogUris URIs of the catalog files; null for none
     * @param catalogEntries catalog entries added to those of the files; null for none
     * @param fileSystemManager manager that opens catalogs and resolved locations; null for the
     *          default manager
     */
    public CatalogUriResolver(Collection<String> catalogUris, Collection<CatalogEntry> catalogEntries, FileSystemManager fileSystemManager) {
        this.catalogUris = catalogUris == null ? Collections.<String>emptyList() : new ArrayList<String>(catalogUris);
        this.catalogEntries = catalogEntries == null ? Collections.<CatalogEntry>emptyList() : new ArrayList<CatalogEntry>(catalogEntries);
        this.fileSystemManager = fileSystemManager;
    }

    public static void setSystemCatalogUriResolver(CatalogUriResolver resolver) {
        systemCatalogUriResolver = resolver;
    }

    public static CatalogUriResolver getSystemCatalogUriResolver() {
        return systemCatalogUriResolver;
    }

    /**
     * @return the manager that opens catalogs and resolved locations
     */
    public synchronized FileSystemManager getFileSystemManager() {
        if (fileSystemManager == null) {
            try {
                fileSystemManager = VFS.getManager();
            } catch (FileSystemException e) {
                throw new CatalogUriResolverRuntimeException("Cannot get the default file system manager", e);
            }
        }
        return fileSystemManager;
    }

    /**
     * Sets the catalogs of a solution cartridge, replacing earlier ones of that cartridge.
     */
    public synchronized void setSolutionCatalog(Long solutionCartridgeId, Collection<String> solutionCatalogUris,
                                                Collection<CatalogEntry> solutionCatalogEntries) {
        // The catalog is built before it is put. A catalog file that cannot be read throws here
        // and leaves the cartridge's previous catalogs in place.
        getSolutionCatalogs().put(solutionCartridgeId, createCatalog(solutionCatalogUris, solutionCatalogEntries));
    }

    /**
     * @return the URI the catalogs map the given URI to, or the URI itself when none maps it or the
     *         catalogs cannot be read
     */
    public String safeResolveUri(String uri) {
        try {
            String resolved = resolveUri(uri);
            return resolved == null ? uri : resolved;
        } catch (RuntimeException e) {
            LOG.warn("Cannot resolve uri[" + uri + "] through the XML catalogs; using it as it is", e);
            return uri;
        }
    }

    /**
     * Opens the location that the catalogs map the URI to, or the URI itself when none maps it.
     * Failures while reading the catalogs are thrown.
     */
    public FileObject resolveAsFileObject(String uri) throws TransformerException, FileSystemException {
        String resolved;
        try {
            resolved = resolveUri(uri);
        } catch (CatalogUriResolverRuntimeException e) {
            // Catalog read failures reach the caller as a checked TransformerException carrying
            // the original cause.
            throw new TransformerException(e.getMessage(), e.getCause());
        }
        return getFileSystemManager().resolveFile(resolved == null ? uri : resolved);
    }

    /**
     * Like {@link #resolveAsFileObject(String)}, but catalogs that cannot be read are passed over.
     */
    public FileObject safeResolveUriAsFileObject(String uri) throws FileSystemException {
        return getFileSystemManager().resolveFile(safeResolveUri(uri));
    }

    public StreamSource resolveAsStreamSource(String uri) throws TransformerException {
        return resolveAsStreamSource(uri, null);
    }

    /**
     * @param baseUri URI that an unmapped relative URI is resolved against; null for none
     * @return a stream source reading the resolved location, with that location as system id
     */
    public StreamSource resolveAsStreamSource(String uri, String baseUri) throws TransformerException {
        try {
            // The unresolved URI is passed along as well. This lets resolveFileObject tell an
            // unmapped URI, which is taken relative to baseUri, from a mapped one, which is opened
            // as mapped.
            FileObject file = resolveFileObject(safeResolveUri(uri), uri, baseUri);
            return new StreamSource(file.getContent().getInputStream(), file.getName().getURI());
        } catch (FileSystemException e) {
            throw new TransformerException("Cannot resolve uri[" + uri + "] against base[" + baseUri + "]: " + e.getMessage(), e);
        }
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        return resolveAsStreamSource(href, base);
    }

    /**
     * Resolves an external entity by its public id (through the catalogs) or its system id.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        return resolveEntity(null, publicId, null, systemId);
    }

    /**
     * No external subset is supplied for documents without a document type declaration.
     */
    @Override
    public InputSource getExternalSubset(String name, String baseURI) {
        return null;
    }

    /**
     * @return the resolved entity opened through the file system manager; null when neither id is
     *         given
     */
    @Override
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException {
        String mapped = resolveIds(publicId, systemId);
        // Neither id is mapped and there is no system id to open. Returning null leaves the entity
        // to the parser's own handling.
        if (mapped == null && systemId == null) {
            return null;
        }
        FileObject file = resolveFileObject(mapped != null ? mapped : systemId, systemId, baseURI);
        InputSource source = new InputSource(file.getContent().getInputStream());
        source.setSystemId(file.getName().getURI());
        source.setPublicId(publicId);
        return source;
    }

    /**
     * Resolves a resource of a schema or other DOM load by its system id, or, without one, by its
     * namespace through the catalogs.
     *
     * @return the resource opened through the file system manager; null when nothing names it
     */
    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        String mapped = resolveIds(publicId, systemId);
        // Without a system id, as in a schema import that names only a namespace, the namespace
        // URI is looked up as a uri or system entry.
        if (mapped == null && systemId == null && namespaceURI != null) {
            mapped = resolveUri(namespaceURI);
        }
        if (mapped == null && systemId == null) {
            return null;
        }
        try {
            FileObject file = resolveFileObject(mapped != null ? mapped : systemId, systemId, baseURI);
            // A new factory per call; it is used only for its LS feature, to create the input
            // object.
            DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .getDOMImplementation().getFeature("LS", "3.0");
            LSInput input = ls.createLSInput();
            input.setByteStream(file.getContent().getInputStream());
            input.setSystemId(file.getName().getURI());
            input.setPublicId(publicId);
            input.setBaseURI(baseURI);
            return input;
        } catch (FileSystemException e) {
            throw new CatalogUriResolverRuntimeException("Cannot resolve resource[" + systemId + "] of namespace[" + namespaceURI + "]", e);
        } catch (ParserConfigurationException e) {
            throw new CatalogUriResolverRuntimeException("Cannot create an LS input for resource[" + systemId + "]", e);
        }
    }

    /**
     * @return the catalog mapping of the public id, else of the system id; null if none
     */
    private synchronized String resolveIds(String publicId, String systemId) {
        if (publicId != null) {
            try {
                // The main catalog is asked first, then each solution catalog in order until one
                // maps the public id. An unmapped public id falls through to the system id.
                String resolved = getCatalog().resolvePublic(publicId, systemId);
                for (Catalog solutionCatalog : getSolutionCatalogs().values()) {
                    if (resolved != null) {
                        break;
                    }
                    resolved = solutionCatalog.resolvePublic(publicId, systemId);
                }
                if (resolved != null) {
                    return resolved;
                }
            } catch (IOException e) {
                throw new CatalogUriResolverRuntimeException("Cannot resolve public id[" + publicId + "] through the XML catalogs", e);
            }
        }
        return resolveUri(systemId);
    }

    /**
     * Opens the resolved location; an original URI that no catalog mapped is taken relative to the
     * base URI when one is given.
     */
    private FileObject resolveFileObject(String resolved, String original, String baseUri) throws FileSystemException {
        if (resolved.equals(original) && baseUri != null && baseUri.length() > 0) {
            FileObject base = getFileSystemManager().resolveFile(safeResolveUri(baseUri));
            return getFileSystemManager().resolveFile(base.getParent() == null ? base : base.getParent(), original);
        }
        return getFileSystemManager().resolveFile(resolved);
    }

    /**
     * @return the URI the catalogs map the given URI to, or null
     */
    protected synchronized String resolveUri(String uri) {
        if (uri == null) {
            return null;
        }
        try {
            // The main catalog always wins; solution catalogs are asked only when it maps nothing.
            String resolved = resolveUri(getCatalog(), uri);
            if (resolved == null) {
                for (Catalog solutionCatalog : getSolutionCatalogs().values()) {
                    resolved = resolveUri(solutionCatalog, uri);
                    if (resolved != null) {
                        break;
                    }
                }
            }
            return resolved;
        } catch (IOException e) {
            throw new CatalogUriResolverRuntimeException("Cannot resolve uri[" + uri + "] through the XML catalogs", e);
        }
    }

    private static String resolveUri(Catalog catalog, String uri) throws IOException {
        String resolved = catalog.resolveURI(uri);
        if (resolved == null) {
            // URI entries are tried before system entries, so a uri mapping wins when both exist.
            resolved = catalog.resolveSystem(uri);
        }
        return resolved;
    }

    private Catalog getCatalog() {
        // Only a successful build is cached. After a failed read, the next call reads the catalog
        // files again.
        if (catalog == null) {
            catalog = createCatalog(catalogUris, catalogEntries);
        }
        return catalog;
    }

    private Map<Long, Catalog> getSolutionCatalogs() {
        if (solutionCatalogs == null) {
            solutionCatalogs = new LinkedHashMap<Long, Catalog>();
        }
        return solutionCatalogs;
    }

    private Catalog createCatalog(Collection<String> uris, Collection<CatalogEntry> entries) {
        CatalogManager manager = new CatalogManager();
        // Each build gets a private, non-static catalog that needs no CatalogManager.properties
        // file and prints no resolver messages. Each resolver and cartridge therefore keeps its
        // own entries.
        manager.setIgnoreMissingProperties(true);
        manager.setUseStaticCatalog(false);
        manager.setVerbosity(0);
        Catalog newCatalog = new Catalog(manager);
        // Readers must be set up before parseCatalog, or no catalog file format can be read.
        newCatalog.setupReaders();
        if (uris != null) {
            // Files are read in the given order, and one unreadable file fails the whole catalog.
            for (String uri : uris) {
                try {
                    newCatalog.parseCatalog(getFileSystemManager().resolveFile(uri).getURL());
                } catch (IOException e) {
                    throw new CatalogUriResolverRuntimeException("Cannot read XML catalog[" + uri + "]", e);
                }
            }
        }
        if (entries != null) {
            // Entries given directly are added after those of the files.
            for (CatalogEntry entry : entries) {
                newCatalog.addEntry(entry);
            }
        }
        return newCatalog;
    }
}

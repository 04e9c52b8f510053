package oracle.communications.ordermanagement.model.base;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.oracle.xmlns.communications.ordermanagement.model.ModelResourceType;
import com.oracle.xmlns.communications.ordermanagement.model.ResourceDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import oracle.communications.ordermanagement.context.AbstractSolutionResourceSorter;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.substitution.ModelVariableFactory;
import oracle.communications.ordermanagement.model.substitution.ModelVariableSubstitution;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.util.BaseEnvironment;
import oracle.communications.ordermanagement.util.net.vfs.FileFilterSelector;
import oracle.communications.ordermanagement.util.net.vfs.FileNameFileFilter;
import oracle.communications.ordermanagement.util.net.vfs.VfsUtils;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.Selectors;
import org.apache.xmlbeans.XmlObject;

/**
 *
 * Utility class to manage model resources (this is focused on resources stored
 * as a BLOB in the om_model_clob table).
 *
 * On load, it will put each resource on a temporary file-system after
 * performing model variable substitution. Then the resource contents
 * will be copied to the model file-system.
 *
 *
 */
public class ModelResourceEntityProvider extends XmlEntityProvider {

    private static final String AUTOMATION_MAP_FILE_NAME = "automationMap.xml";
    private static final String AUTOMATION_CONCURRENCY_MODEL_FILE_NAME = "automationConcurrencyModel.xml";

	public static final String XML_TYPE = "resource";

    /**
     * Static, so every provider instance shares these lists; each full load replaces them whole
     * rather than adding to them.
     */
    private static Collection<String> allAutomationMapUris = Collections.emptyList();
    private static Collection<String> allAutomationConcurrencyModelUris = Collections.emptyList();

    private static FileFilterSelector AUTOMATION_MAP_FILES_SELECTOR = new FileFilterSelector(
            new FileNameFileFilter(new String[] {
                    AUTOMATION_MAP_FILE_NAME
                },
                FileType.FILE
            )
    );

    private static FileFilterSelector AUTOMATION_CONCURRENCY_MODEL_FILES_SELECTOR = new FileFilterSelector(
            new FileNameFileFilter(new String[] {
                    AUTOMATION_CONCURRENCY_MODEL_FILE_NAME
                },
                FileType.FILE
            )
    );

    private static final Log LOG = LogFactory.getLog(ModelResourceEntityProvider.class);

    private FileSystemManager fileSystemManager;

    private Collection<FileObject> modelClassPathFiles = Collections.emptyList();

    /**
     * Static and shared by all instances; it starts as the context loader of the thread that loads
     * this class, until the indexer builds the model class loader.
     */
    private static ClassLoader modelClassLoader = Thread.currentThread().getContextClassLoader();

    private Collection<String> resourceFolderUris = Collections.emptyList();

    /**
     * Parent of every class loader built by the indexer, fixed when the class loads, so later
     * changes to the thread context loader do not affect it.
     */
    private static ClassLoader baseClassLoader = Thread.currentThread().getContextClassLoader();

    /**
     * Keyed by cartridge namespace and version; both maps are swapped whole after a sort, never
     * changed in place.
     */
    private Map<MultiKey, ClassLoader> cartridgeClassloaders = new HashMap<MultiKey, ClassLoader>();

    private Map<MultiKey, Collection<String>> solutionResourceFolderUris =
            new HashMap<MultiKey, Collection<String>>();

	public ModelResourceEntityProvider(final String resourceType) {
		super(resourceType);
	}

	public ModelResourceEntityProvider() {
	    super(XML_TYPE);
	}

    public static String getResourceFolderName() {
        return "resources";
    }

	@Override
	protected void setXmlObjects(List<? extends XmlObject> data) {

	    // A fresh list per load, so folders from an earlier load never stay in the result.
	    setResourceFolderUris(new ArrayList<String>());

	    // Ordered map, so later scans meet resources in the order the data lists them.
	    Map<ModelResourceType, FileObject> resources = new ListOrderedMap<ModelResourceType, FileObject>();

		try {

		    for (XmlObject entry : data) {
				FileObject resourceFolder = createResourceFile(entry);

				ModelResourceType resource = toModelResourceType(entry);

	            resources.put(resource, resourceFolder);
	            getResourceFolderUris().add(resourceFolder.getName().getURI());

	            doAfterResourceLoaded(resource, resourceFolder);
			}

	        if (LOG.isDebugEnabled()) {
                VfsUtils.logDebugFolderStructure(LOG,
                    getFileSystemManager().resolveFile(getModelRootUri()));
	        }

            doAfterAllResourcesLoaded(resources);

		} catch (Exception e) {
		    LOG.error(e.getMessage(), e);
		}
	}

    /**
     * Save the given resource to a known location, substituting variables as
     * needed.
     *
     * @param entity represents a resource
     * @return a FileObject whose content is the resource
     * @throws IOException
     */
    protected FileObject createResourceFile(XmlObject entity) throws IOException {

        ModelResourceType resourceEntity = toModelResourceType(entity);

        // Document properties are keyed by this namespace plus a property name, such as ":ID".
        String ns = resourceEntity.getDomNode().getNamespaceURI();

        // For example, cartridge "abc" version "1.0" gives the folder "abc/1.0", using the
        // platform's separator.
        String cartridgeFolder = FilenameUtils.concat(
            entity.documentProperties().get(ns+":CARTRIDGE_NAME").toString(),
            entity.documentProperties().get(ns+":CARTRIDGE_VERSION").toString()
        );

        Long id = Long.valueOf(entity.documentProperties().get(ns+":ID").toString());

        // 1. Save the contents of the file to a temporary location
        String tempResourceFilename = FilenameUtils.concat(VfsUtils.getOsmTmpRootUri(),
            FilenameUtils.concat(cartridgeFolder,
                FilenameUtils.concat(
                    id.toString(),
                    resourceEntity.getLocation()
                )
            ));

        FileObject tempResourceFile = VfsUtils.createFile(getFileSystemManager(), null, tempResourceFilename);

        String cartridgeName = entity.documentProperties().get(ns+":CARTRIDGE_NAME").toString();
        String cartridgeVersion = entity.documentProperties().get(ns+":CARTRIDGE_VERSION").toString();

        ModelVariableSubstitution mv = ModelVariableFactory.create(cartridgeName, cartridgeVersion, resourceEntity.getName());

        // substitute model variables, writing file contents to temporary location
        OutputStream os = tempResourceFile.getContent().getOutputStream();
        // The stream and file are closed even when substitution fails; otherwise the layered view
        // below could not open the written file.
        try {
            mv.performSubstitution(loadResourceBlob(id), os);
        } finally {
            IOUtils.closeQuietly(os);
            tempResourceFile.close();
        }

        // View the contents of the written file as a file system
        FileObject resourceFileSystemRoot = VfsUtils.getLayeredFileContents(tempResourceFile);

        if (LOG.isDebugEnabled()) {
            VfsUtils.logDebugFolderStructure(LOG, resourceFileSystemRoot);
        }

        // 2. Save contents to a permanent location under the model root
        String resourceFilename = FilenameUtils.concat(getModelRootUri(),
            FilenameUtils.concat(cartridgeFolder,
                FilenameUtils.getFullPathNoEndSeparator(resourceEntity.getLocation())
            ));

        FileObject resourceFolder = VfsUtils.createFolder(getFileSystemManager(), null, resourceFilename);

        resourceFolder.copyFrom(resourceFileSystemRoot, Selectors.SELECT_ALL);

        // close the temporary file system
        resourceFileSystemRoot.close();

        // Failing to delete the temporary file is ignored, because the contents are already
        // copied.
        try {
            tempResourceFile.delete();
        } catch (IOException eatMe) {
        }

        // If this is the default cartridge version, also copy the contents
        // to a 'default' cartridge folder.
        boolean isDefaultCartridge = (Boolean) entity.documentProperties().get(ns+":IS_DEFAULT_VERSION");

        if (isDefaultCartridge) {
            String defaultCartidgeFolder = FilenameUtils.concat(
                entity.documentProperties().get(ns+":CARTRIDGE_NAME").toString(),
                "default"
            );

            FileObject defaultResourceFolder = VfsUtils.createFolder(getFileSystemManager(), null,
                FilenameUtils.concat(getModelRootUri(),
                    FilenameUtils.concat(
                        defaultCartidgeFolder,
                        FilenameUtils.getFullPathNoEndSeparator(resourceEntity.getLocation())
                    )
                )
            );

            // Copies from the permanent folder, not the temporary view, because that view is
            // already closed.
            defaultResourceFolder.copyFrom(resourceFolder, Selectors.SELECT_ALL);
        }

        return resourceFolder;
    }

    /**
     *
     * @return the resources scheme, assuming that this is the first part of the URI
     */
    public static String getModelScheme() {
        return "osmmodel";
    }

    public static String getModelRootUri() {
        return getModelScheme()+":///";
    }

    protected ModelResourceType toModelResourceType(XmlObject xmlObject) {
        return ((ResourceDocument) xmlObject).getResource();
    }

    /**
     * Add any other operations needed after the resource file was created.
     *
     * @param resource a reference
     * @param resourceFile the file to operate upon
     */
    protected void doAfterResourceLoaded(ModelResourceType resource, FileObject resourceFile) {
        if (LOG.isDebugEnabled()) {
            LOG.info("Loaded model resource file ["+resourceFile.getName().getURI()+"]");
        }
    }

    /**
     * Sort the model resources by cartridge and record the automation map and
     * automation concurrency model URIs found in them.
     */
    protected void doAfterAllResourcesLoaded(Map<ModelResourceType, FileObject> resources) {
        ModelResourceEntityIndexer indexer = new ModelResourceEntityIndexer();
        indexer.sort(resources);

        setAllAutomationMapUris(findAutomationMapUris(resources));
        setAllAutomationConcurrencyModelUris(findAutomationConcurrencyModelUris(resources));
	}

    /**
     * Scan through given resource file to find any 'automationMap.xml'
     * resources.
     *
     * @param resources resources to scan
     * @return list of 'automationMap.xml' resources
     */
    protected Collection<String> findAutomationMapUris(Map<ModelResourceType, FileObject> resources) {
        return findFilesInResources(resources, AUTOMATION_MAP_FILES_SELECTOR);
    }

    /**
     * Scan through given resource file to find any 'automationConcurrencyModel.xml'
     * resources.
     *
     * @param resources resources to scan
     * @return list of 'automationConcurrencyModel.xml' resources
     */
    protected Collection<String> findAutomationConcurrencyModelUris(Map<ModelResourceType, FileObject> resources) {
        return findFilesInResources(resources, AUTOMATION_CONCURRENCY_MODEL_FILES_SELECTOR);
    }

    /**
     * Find the files matching the given selector in the classpath entries and the resource files.
     *
     * @param resources resources to scan
     * @param targetFileSelector selects the files to find
     * @return URIs of the readable files found
     */
    protected Collection<String> findFilesInResources(Map<ModelResourceType, FileObject> resources,
            FileSelector targetFileSelector) {

        Collection<FileObject> resourceFiles = resources.values();

        // Classpath entries come before the resource folders. The result is a set, so a file
        // reached from both is listed once.
        List<FileObject> foundFiles = new ArrayList<FileObject>(modelClassPathFiles);

        foundFiles.addAll(resourceFiles);

        Collection<String> automationMapUris = new ListOrderedSet<String>();

        // scan for matching files, first in classpath files and then in resource files
        for (FileObject resourceFile : foundFiles) {
            try {
                Collection<String> rawAutomationMapUris = new ArrayList<String>();
                // Every entry is opened as a layered file system, so archives on the classpath are
                // searched inside too.
                VfsUtils.findFileUris(VfsUtils.getLayeredFileContents(resourceFile), targetFileSelector, rawAutomationMapUris);

                for (String rawUri : rawAutomationMapUris) {
                    try {
                        // Raw URIs go through the system catalog, so the stored URI is the
                        // resolved one, not the one found in the archive.
                        FileObject actualFile = CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsFileObject(rawUri);
                        if (actualFile.isReadable()) {
                            automationMapUris.add(actualFile.getName().getURI());
                        } else {
                            LOG.warn("Ignoring invalid automationMap entry["+rawUri+" (resolved to"+actualFile.getName().getURI()+")]");
                        }

                    } catch (TransformerException e) {
                        LOG.warn("Failed to resolve automationMap uri["+rawUri+"] due to "+e.getMessage(), e);
                    }
                }
            } catch(FileSystemException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        if (LOG.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder("Found the following automationMap.xml files:"+SystemUtils.LINE_SEPARATOR);
            for (String automationMap : automationMapUris) {
                builder.append(automationMap);
                builder.append(SystemUtils.LINE_SEPARATOR);
            }
            LOG.debug(builder.toString());
        }

        return automationMapUris;
    }

   /**
    * Load the contents of the resource with the given id from the database.
    * @param id id of resource in database
    * @return resource contents
    */
   private byte[] loadResourceBlob(Long id) {

       GetResourceBlob proxy = new GetResourceBlob(id);

       try {
           ResultSet rs =   proxy.execute();
           // The result of next() is not checked; with no row, getBlob throws and the failure is
           // rethrown unchecked.
           rs.next();
           Blob blob = rs.getBlob("resource_blob");
           return readBlob(blob);
       } catch (Exception ex) {
           throw new RuntimeException(ex.getMessage(), ex);
       } finally {
           try {
               // The proxy is always closed, even when the read fails; an error while closing is
               // only logged, so it does not hide the first exception.
               if (proxy != null) proxy.close();
           } catch (ProxyException eatMe) {
               LOG.error("Error closing dataProxy", eatMe);
           }
       }
   }

   /**
    * Transfer the given BLOB to a byte array.
    *
    * @param blob contains binary data of resource to load
    * @return byte array representing resource xml
    */
   private byte[] readBlob(Blob blob)
           throws IOException, SQLException {

       // A SQL NULL blob is read as empty content, not an error.
       if (blob == null) return new byte[]{};

       InputStream binaryStream = blob.getBinaryStream();

       try {
           return IOUtils.toByteArray(binaryStream);
       } finally {
           IOUtils.closeQuietly(binaryStream);
       }
   }

    /**
     * A blank string leaves the earlier classpath list as it is. Entries are separated by ";", and
     * StringUtils.split drops empty parts.
     */
    public void setFileSystemManager(FileSystemManager fileSystemManager, String modelClassPathUris) {
        this.fileSystemManager = fileSystemManager;

        // validate and prepare entries in modelClassPathUris
        if (StringUtils.isNotBlank(modelClassPathUris)) {
            String[] entries = StringUtils.split(modelClassPathUris, ";");
            Collection<String> modelClassPathUriStrings = Arrays.asList(entries);

            // Ordered set, so the classpath search order follows the string and repeated entries
            // count once.
            modelClassPathFiles = new ListOrderedSet<FileObject>();

            if (CollectionUtils.isNotEmpty(modelClassPathUriStrings)) {

                for (String entry : modelClassPathUriStrings) {

                    try {
                        FileObject entryFile = getFileSystemManager().resolveFile(entry);
                        // Entries that are unreadable or fail to resolve are skipped with a
                        // warning, and the rest are kept.
                        if (entryFile.isReadable()) {
                            modelClassPathFiles.add(entryFile);
                        } else {
                            LOG.warn("Ignoring invalid/unreadable classpath entry["+entry+"]");
                        }
                    } catch (IOException e) {
                        LOG.warn("Ignoring invalid classpath entry["+entry+"]", e);
                    }
                }
            }
        }

    }

    public FileSystemManager getFileSystemManager() {
        return fileSystemManager;
    }

    /**
     * A null value falls back to the current thread's context loader. The field is static, so
     * every instance sees the change.
     */
    private void setModelClassLoader(ClassLoader modelClassLoader) {
        if (modelClassLoader == null) {
            ModelResourceEntityProvider.modelClassLoader = Thread.currentThread().getContextClassLoader();
        } else {
            ModelResourceEntityProvider.modelClassLoader = modelClassLoader;
        }
    }

    public static ClassLoader getModelClassLoader() {
        return modelClassLoader;
    }

    /**
     * Get the appropriate classloader given the cartridge.
     *
     * @param cartridge cartridge being referenced
     * @return a classloader appropriate for the given cartridge (may be the global class loader, in the case of no dedicated pool)
     */
    public ClassLoader getModelClassLoader(CartridgeDef cartridge) {
        ClassLoader classLoader = modelClassLoader;

        if (cartridge != null) {
            classLoader = getModelClassLoader(cartridge.getMnemonic(), cartridge.getVersion());
        }

        return classLoader;
    }

    /**
     * Get the appropriate classloader given the cartridge namespace and version.
     *
     * @param cartridgeNamespace
     * @param cartridgeVersion
     * @return a classloader appropriate for the given cartridge (may be the global class loader, in the case of no dedicated pool)
     */
    public ClassLoader getModelClassLoader(String cartridgeNamespace, String cartridgeVersion) {
        // Cartridges without a dedicated pool have no entry in the map, so they fall back to the
        // global loader.
        ClassLoader classLoader = modelClassLoader;

        if (cartridgeClassloaders != null) {
            ClassLoader cartridgeClassLoader = cartridgeClassloaders.get(new MultiKey(cartridgeNamespace, cartridgeVersion));
            if (cartridgeClassLoader != null) {
                classLoader = cartridgeClassLoader;
            }
        }

        return classLoader;
    }

    /**
     * @param resourceFolderUris the resourceFolderUris to set
     */
    private void setResourceFolderUris(Collection<String> resourceFolderUris) {
        this.resourceFolderUris = resourceFolderUris;
    }

    /**
     * @return the resourceFolderUris
     */
    public Collection<String> getResourceFolderUris() {
        return resourceFolderUris;
    }

    public static Collection<String> getAllAutomationMapUris() {
        return allAutomationMapUris;
    }

    /**
     * Query for all automationMap.xml files within the given file.
     *
     * @param file to query
     * @param uris File URIs of any automationMap.xml files found within given resources
     * @throws FileSystemException if file can't be read
     */
    protected static void getUrisForAutomationMaps(FileObject file, Collection<String> uris) throws FileSystemException {
        VfsUtils.findFileUris(file, AUTOMATION_MAP_FILES_SELECTOR, uris);
    }

    protected static void setAllAutomationMapUris(Collection<String> allAutomationMapUris) {
        ModelResourceEntityProvider.allAutomationMapUris = allAutomationMapUris;
    }

    public Collection<String> getResourceFolderUris(CartridgeDef cartridge) {
        return getResourceFolderUris(cartridge.getMnemonic(), cartridge.getVersion());
    }

    public Collection<String> getResourceFolderUris(String cartridgeNamespace, String cartridgeVersion) {
        Collection<String> cartridgeResourceFolderUris =
                solutionResourceFolderUris.get(new MultiKey(cartridgeNamespace, cartridgeVersion));

        // Cartridges without a dedicated pool share the folders of the latest load.
        return cartridgeResourceFolderUris == null ? getResourceFolderUris() : cartridgeResourceFolderUris;
    }

    public static Collection<String> getAllAutomationConcurrencyModelUris() {
        return allAutomationConcurrencyModelUris;
    }

    protected static void setAllAutomationConcurrencyModelUris(Collection<String> allAutomationConcurrencyModelUris) {
        ModelResourceEntityProvider.allAutomationConcurrencyModelUris = allAutomationConcurrencyModelUris;
    }

    class GetResourceBlob extends PreparedProxy {

        private final Long id;
        private static final String SQL = "SELECT * from om_model_clob where id=?";

        public GetResourceBlob(Long id) {
            this.id = id;
        }

        @Override
        public void prepareStatement(PreparedStatement statement) throws SQLException {
            statement.setLong(1, id);
        }

        @Override
        protected String formSQL() throws Exception {
            return SQL;
        }
    }

    /**
     * Builds the model classloader and the classloaders and resource folder URIs
     * of cartridges with a dedicated pool from the sorted resources.
     *
     */
    class ModelResourceEntityIndexer extends AbstractSolutionResourceSorter<ModelResourceType, FileObject> {

        public ModelResourceEntityIndexer() {
            super(":CARTRIDGE_ID");
        }

        @Override
        protected void processSortedResources(Map<ModelResourceType, FileObject> xmlObjectMap,
                Map<Long, Collection<FileObject>> solutionCartResources, Map<Long, Boolean> dedicatedPool) {

            try {
                // Resources under id -1 are system-level and go into the global model class
                // loader, along with the classpath files.
                Collection<FileObject> systemLevelResources = solutionCartResources.get(-1L);

                setModelClassLoader(VfsUtils.createClasspathLoader(getFileSystemManager(), modelClassPathFiles,
                    systemLevelResources, BaseEnvironment.getProductName(), baseClassLoader));

                SolutionContextServicesProvider servicesProvider = SolutionContext.getSolutionContextServicesProvider();

                Map<MultiKey, ClassLoader> newCartridgeClassloaders = new HashMap<MultiKey, ClassLoader>();
                Map<MultiKey, Collection<String>> newSolutionResourceFolderUris =
                        new HashMap<MultiKey, Collection<String>>();

                for (Long cartridgeId : solutionCartResources.keySet()) {
                    // Unboxing throws if a cartridge id has no entry in the pool map.
                    Boolean allocatePool = dedicatedPool.get(cartridgeId);

                    if (cartridgeId != -1 && allocatePool) {

                        String namespace = servicesProvider.getCartridgeNamespace(cartridgeId);
                        String version = servicesProvider.getCartridgeVersion(cartridgeId);

                        Collection<FileObject> cartridgeResources = solutionCartResources.get(cartridgeId);

                        Collection<String> resourceFolderUris = new ArrayList<String>();
                        // The list is put in the map before it is filled; the map holds the same
                        // list, so it sees the added URIs.
                        newSolutionResourceFolderUris.put(new MultiKey(namespace, version), resourceFolderUris);

                        // save cartridge resources folder URIs
                        for (FileObject referenceResourceFile : cartridgeResources) {
                            resourceFolderUris.add(referenceResourceFile.getName().getURI());
                        }

                        // Each dedicated loader gets the classpath files and only this cartridge's
                        // resources, never other cartridges' resources.
                        ClassLoader cartridgeClassLoader = VfsUtils.createClasspathLoader(getFileSystemManager(), modelClassPathFiles,
                            cartridgeResources, "cartridge namespace["+namespace+"] version["+version+"]",
                            baseClassLoader);

                        newCartridgeClassloaders.put(new MultiKey(namespace, version), cartridgeClassLoader);
                    }
                }

                // Both maps are swapped only after every loader is built; a file system error
                // leaves the old maps in place.
                solutionResourceFolderUris = newSolutionResourceFolderUris;
                cartridgeClassloaders = newCartridgeClassloaders;
            } catch (FileSystemException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
}

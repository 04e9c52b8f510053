/*
 * Writes model resources stored as database blobs into a virtual file system under the osmmodel
 * root and builds class loaders over them. For each entry, setXmlObjects calls createResourceFile,
 * which loads the blob, applies model-variable substitution, writes a temp file and copies its
 * layered contents into a cartridge/version folder. The completed set then goes to the indexer,
 * which replaces the shared model class loader and the per-cartridge loaders, and the
 * automationMap.xml URIs are collected afterwards. setFileSystemManager must be called before any
 * loading, because every file operation goes through that manager. The model class loader and the
 * automation map URIs are static, so all instances share them.
 */
package com.brivanex.oms.model.base;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.util.Environment;
import com.oracle.xmlns.communications.ordermanagement.model.ModelResourceType;
import com.oracle.xmlns.communications.ordermanagement.model.ResourceDocument;

import java.io.IOException;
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
import oracle.communications.ordermanagement.util.net.vfs.FileFilterSelector;
import oracle.communications.ordermanagement.util.net.vfs.FileNameFileFilter;
import oracle.communications.ordermanagement.util.net.vfs.VfsUtils;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.collections.set.ListOrderedSet;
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

public class ModelResourceEntityProvider extends XmlEntityProvider  {
	
    /**
     * Resource type used by the no-argument constructor.
     */
    public static final String XML_TYPE = "resource";	

	/**
	 * Static and replaced as a whole after each complete load; it stays empty until the first load
	 * finishes.
	 */
	private static Collection<String> allAutomationMapUris = Collections.emptyList();
	
	/**
	 * Matches regular files whose name is exactly automationMap.xml.
	 */
	private static FileSelector AUTOMATION_MAP_FILES_SELECTOR = new FileFilterSelector(
			new FileNameFileFilter(new String[]{"automationMap.xml"}, FileType.FILE)
	);
	
	private static final Log LOG = LogFactory.getLog(ModelResourceEntityProvider.class);
	
	/**
	 * Null until setFileSystemManager is called, and every VFS operation in this class
	 * dereferences it.
	 */
	private FileSystemManager fileSystemManager;
	
	/**
	 * Readable classpath entries from setFileSystemManager, in their given order; they are placed
	 * ahead of resource files in each class loader and in the automation map search.
	 */
	private Collection<FileObject> modelClassPathFiles = Collections.emptyList();
	
	/**
	 * Static and shared by all instances; it begins as the loading thread's context class loader
	 * and is replaced by the indexer.
	 */
	private static ClassLoader modelClassLoader = Thread.currentThread().getContextClassLoader();

	private Collection<String> resourceFolderUris = Collections.emptyList();

	/**
	 * Parent of every class loader this class creates.
	 */
	private static ClassLoader baseClassLoader = Thread.currentThread().getContextClassLoader();

	/**
	 * Keyed by cartridge namespace and version, and holds only cartridges that have a dedicated
	 * pool; the indexer replaces the whole map.
	 */
	private Map<MultiKey, ClassLoader> cartridgeClassloaders = new HashMap<MultiKey, ClassLoader>();
	
	/**
	 * Uses the same namespace/version keys as the class loader map and lists each cartridge's
	 * resource folder URIs.
	 */
	private Map<MultiKey, Collection<String>> solutionResourceFolderUris = new HashMap<MultiKey, Collection<String>>();
	
    public ModelResourceEntityProvider(final String resourceType)
    {
        super(resourceType);
    }

    public ModelResourceEntityProvider()
    {
        super(XML_TYPE);
    }

	public static String getResourceFolderName() {
		return "resources";
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	protected void setXmlObjects(List<? extends XmlObject> data) {
		// A new list on each load, so folder URIs from an earlier load do not accumulate.
		setResourceFolderUris(new ArrayList<String>());
		// The ordered map keeps entries in data order, and the indexer and automation map search
		// rely on that order.
		Map<ModelResourceType, FileObject> resources = new ListOrderedMap();
		try {																			
			for (XmlObject entry : data) {		
				FileObject resourceFolder = createResourceFile(entry);
				ModelResourceType resource = toModelResourceType(entry);
				resources.put(resource, resourceFolder);  
				getResourceFolderUris().add(resourceFolder.getName().getURI());
                doAfterResourceLoaded(resource, resourceFolder);
			}
			
			if (LOG.isDebugEnabled()) {
				VfsUtils.logDebugFolderStructure(LOG, getFileSystemManager().resolveFile(getModelRootUri()));
			}
			
			doAfterAllResourcesLoaded(resources);

		} catch (Exception e) {
			// Any failure ends the loop early, and later steps are skipped. The class loaders and
			// automation map URIs then keep their previous values, while the folder URI list holds
			// only the entries processed so far.
			LOG.error(e.getMessage(), e);
		}	
	}
	
	protected FileObject createResourceFile(XmlObject entity) throws IOException {
		
		ModelResourceType resourceEntity = toModelResourceType(entity);
		String ns = resourceEntity.getDomNode().getNamespaceURI();

		// Relative folder built from name and version, e.g. CARTRIDGE_NAME "billing" and
		// CARTRIDGE_VERSION "2.0" give "billing/2.0" with a Unix separator; a missing property
		// fails on toString.
		String cartridgeFolder = FilenameUtils.concat(entity.documentProperties()
															  .get(ns + ":CARTRIDGE_NAME")
															  .toString(),
													  entity.documentProperties()
													  	    .get(ns + ":CARTRIDGE_VERSION")
													  	    .toString()
		);

		// ID of the stored resource blob
		Long id = Long.valueOf(entity.documentProperties()
				  					 .get(ns + ":ID")
				  					 .toString());

		// The temp path is <tmp root>/<name>/<version>/<id>/<location>, and the blob ID keeps
		// resources that share a location apart.
		String tempResourceFilename = FilenameUtils.concat(VfsUtils.getOsmTmpRootUri(),
														   FilenameUtils.concat(cartridgeFolder,
																   FilenameUtils.concat(id.toString(),
																		   resourceEntity.getLocation())));
		FileObject tempResourceFile = VfsUtils.createFile(getFileSystemManager(), null, tempResourceFilename);
		/*
		 * Substitute the model variables in the resource first
		 */
		String cartridgeName = entity.documentProperties().get(ns + ":CARTRIDGE_NAME").toString();
		String cartridgeVersion = entity.documentProperties().get(ns + ":CARTRIDGE_VERSION").toString();

		// Substitution uses the variables registered for this cartridge name and version.
		ModelVariableSubstitution mv = ModelVariableFactory.create(cartridgeName, cartridgeVersion, resourceEntity.getName());
		
		try {
			OutputStream os = tempResourceFile.getContent().getOutputStream();
			// Closing the file object in the finally block also closes this content output stream.
			mv.performSubstitution(loadResourceBlob(id), os);
		} finally {
			tempResourceFile.close();
		}
		
		// Opens the written file as a layered file system, such as an archive, so its entries can
		// be copied as a tree.
		FileObject resourceFileSystemRoot = VfsUtils.getLayeredFileContents(tempResourceFile);

		if (LOG.isDebugEnabled()) {
			VfsUtils.logDebugFolderStructure(LOG, resourceFileSystemRoot);
		}
		
		String resourceFilename = FilenameUtils.concat(getModelRootUri(),
													   FilenameUtils.concat(cartridgeFolder, 
															   				FilenameUtils.getFullPathNoEndSeparator(resourceEntity.getLocation())));

		FileObject resourceFolder = VfsUtils.createFolder(getFileSystemManager(), null, resourceFilename);
		
		// Copies everything into the folder; resources whose locations share a directory merge
		// into the same folder.
		resourceFolder.copyFrom(resourceFileSystemRoot, Selectors.SELECT_ALL);
		
		// The layered root is closed before the temp file it reads from is deleted.
		resourceFileSystemRoot.close();
		
		try {
			tempResourceFile.delete();
		} catch (IOException eatMe) {
			// failure to delete the temp file is ignored
		}
		
		//if this cartridge is set at default version, the resources are also copied to <cartridgeName>/default/<resource location folder>
		boolean isDefaultCartridge = (Boolean) entity.documentProperties().get(ns + ":IS_DEFAULT_VERSION");
		if (isDefaultCartridge){
			String defaultCartidgeFolder = FilenameUtils.concat(entity.documentProperties().get(ns + ":CARTRIDGE_NAME").toString(), 
					"default");
			FileObject defaultResourceFolder = VfsUtils.createFolder(getFileSystemManager(), 
					null, 
					FilenameUtils.concat(getModelRootUri(), 
                                    FilenameUtils.concat(defaultCartidgeFolder, 
                                    		FilenameUtils.getFullPathNoEndSeparator(resourceEntity.getLocation()))));

			// Copies the whole folder, so <name>/default mirrors everything already in it,
			// including earlier resources from the same directory.
			defaultResourceFolder.copyFrom(resourceFolder, Selectors.SELECT_ALL);
		}

		return resourceFolder;
	}

	public static String getModelScheme() {
		return "osmmodel";
	}
	
	public static String getModelRootUri() {
		return getModelScheme() + ":///";
	}
	
	protected ModelResourceType toModelResourceType(XmlObject xmlObject) {
		return ((ResourceDocument) xmlObject).getResource();
	}

	protected void doAfterResourceLoaded(ModelResourceType resource, FileObject resourceFile) {
		LOG.info("Loaded model resource file [" + resourceFile.getName().getURI() + "]");
	}
	
	protected void doAfterAllResourcesLoaded(Map<ModelResourceType, FileObject> resources) {
		(new ModelResourceEntityIndexer()).sort(resources);
		setAllAutomationMapUris(
				findAutomationMapUris(resources)
		);
	}
	
	protected Collection<String> findAutomationMapUris(Map<ModelResourceType, FileObject> resources) {
		Collection<FileObject> resourceFiles = resources.values();
		
		// Classpath files come first, then resource folders. The set below removes duplicate
		// URIs and keeps this order.
		List<FileObject> foundFiles = new ArrayList<FileObject>(modelClassPathFiles);
		foundFiles.addAll(resourceFiles);
		
		Collection<String> automationMapUris = new ListOrderedSet();
		for (FileObject resourceFile : foundFiles) {
			try {
				Collection<String> rawAutomationMapUris = new ArrayList<String>();
				// Each file is opened as a layered file system and searched for automationMap.xml
				// entries.
				getUrisForAutomationMaps(VfsUtils.getLayeredFileContents(resourceFile), rawAutomationMapUris);
				
				for (String rawUri : rawAutomationMapUris) {
					try {
						// Raw URIs are resolved through the system catalog resolver, and only
						// readable results are kept, deduplicated by URI.
						FileObject actualFile = CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsFileObject(rawUri);
						if (actualFile.isReadable()) {
							automationMapUris.add(actualFile.getName().getURI());
						} else {
							LOG.warn("Ignoring invalid automationMap entry[" + rawUri + " (resolved to" + actualFile.getName().getURI() + ")]");
						}
					
					} catch (TransformerException e) {
						// A URI that cannot be resolved is logged and skipped, and the search
						// continues.
						LOG.warn("Failed to resolve automationMap uri[" + rawUri + "] due to " + e.getMessage(), e);
					}
				}
			} catch (FileSystemException e) {
				// A file system error stops the whole search; setXmlObjects catches it, so the
				// previous automation map URIs remain.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		
		if (LOG.isInfoEnabled()) {
			StringBuilder builder = new StringBuilder("Found the following automationMap.xml files:" + SystemUtils.LINE_SEPARATOR);
			for (String automationMap : automationMapUris) {
				builder.append(automationMap).append(SystemUtils.LINE_SEPARATOR);
			}
			LOG.info(builder.toString());
		}
		
		return automationMapUris;
	}
	
    private byte[] loadResourceBlob(Long id) {
    	GetResourceBlob proxy = new GetResourceBlob(id);
  	  try {
          ResultSet rs = proxy.execute();
          // Only the first row is read, and any failure, including having no matching row, is
          // rethrown unchecked below.
          rs.next();
          Blob blob = rs.getBlob("resource_blob");
          return readBlob(blob);
    	} catch (Exception ex) {
    	  throw new RuntimeException(ex.getMessage(), ex);
    	} finally {
    		// The proxy is always closed, and a failure to close it is logged instead of thrown.
    		try {
				if (proxy != null)
					proxy.close();
			} catch (ProxyException eatMe) {
				LOG.error("Error closing dataProxy", eatMe);
			}
    	}
    }
  	
    private byte[] readBlob(Blob blob) throws IOException, SQLException {
    	if (blob == null) {
    		// A null blob becomes an empty array, so substitution then runs on empty input.
    		return new byte[]{};
    	}
                   
        return IOUtils.toByteArray(
        		blob.getBinaryStream() 
        );
   }
	
    class GetResourceBlob  extends PreparedProxy {

        final private static String SQL = "SELECT * from om_model_clob where id=?";

        final private Long id;
        public GetResourceBlob(Long id) {
              this.id = id;
        }

        public void prepareStatement(PreparedStatement statement) throws SQLException {
              // Binds the resource ID to the query's only placeholder.
              statement.setLong(1, this.id);
        }

        @Override
        protected String formSQL() throws Exception {
              return SQL;
        }
    }
	
	
	class ModelResourceEntityIndexer extends AbstractSolutionResourceSorter<ModelResourceType, FileObject> {

		
		public ModelResourceEntityIndexer() {
			// Document property suffix used to group resources by cartridge ID.
			super(":CARTRIDGE_ID");
		}
		
		@Override
		protected void processSortedResources(
				Map<ModelResourceType, FileObject> xmlObjectMap,
				Map<Long, Collection<FileObject>> solutionCartResources, Map<Long, Boolean> dedicatedPool) {

			try {
				// Key -1 holds the resources with no dedicated cartridge pool; they go into the
				// shared model class loader together with the classpath files.
				Collection<FileObject> systemLevelResources = solutionCartResources.get(-1L);
				setModelClassLoader(
						VfsUtils.createClasspathLoader(
							getFileSystemManager(), 
							modelClassPathFiles, 
							systemLevelResources, 
							Environment.getProductName(),
							baseClassLoader
						)
				);
				
				SolutionContextServicesProvider servicesProvider = SolutionContext.getSolutionContextServicesProvider();
				
				Map<MultiKey, ClassLoader> newCartridgeClassloaders = new HashMap<MultiKey, ClassLoader>();
				Map<MultiKey, Collection<String>> newSolutionResourceFolderUris = new HashMap<MultiKey, Collection<String>>();
				for (Long cartridgeId : solutionCartResources.keySet()) {
					Boolean allocatePool = dedicatedPool.get(cartridgeId);
					// Only a real cartridge whose dedicated pool flag is set gets its own loader
					// and folder list; the getters give other cartridges the shared loader and the
					// full folder list.
					if (cartridgeId.longValue() != -1L && allocatePool) {
					
						String namespace = servicesProvider.getCartridgeNamespace(cartridgeId);
						String version = servicesProvider.getCartridgeVersion(cartridgeId);
						Collection<FileObject> cartridgeResources = solutionCartResources.get(cartridgeId); 

						Collection<String> resourceFolderUris =  new ArrayList<String>();
						// Uses the same namespace/version key form that getModelClassLoader and
						// getResourceFolderUris build.
						newSolutionResourceFolderUris.put(new MultiKey(namespace, version), resourceFolderUris);
						for (FileObject referenceResourceFile : cartridgeResources) {
							resourceFolderUris.add(referenceResourceFile.getName().getURI());
						}
						
						// Each cartridge loader sees the classpath files plus only that
						// cartridge's resources.
						ClassLoader cartridgeClassLoader = VfsUtils.createClasspathLoader(
								getFileSystemManager(), 
								modelClassPathFiles, 
								cartridgeResources,
								"cartridge namespace[" + namespace + "] version[" + version + "]", 
								baseClassLoader
						);
						newCartridgeClassloaders.put(new MultiKey(namespace, version), cartridgeClassLoader);
						
					}
				}
				// Both maps are filled completely before they are swapped in, replacing the
				// previous load instead of merging with it.
				solutionResourceFolderUris = newSolutionResourceFolderUris;
				
				cartridgeClassloaders = newCartridgeClassloaders;
				
			} catch (FileSystemException e) {
				// On error, the cartridge maps keep their previous values, but the model class
				// loader may already have been replaced.
				LOG.error(e.getMessage(), e);
			}
		}	
	}
	
	public void setFileSystemManager(FileSystemManager fileSystemManager, String modelClassPathUris) {
		this.fileSystemManager = fileSystemManager;
		
		// A blank value leaves the classpath entries as they were, which is empty on first use.
		if (StringUtils.isNotBlank(modelClassPathUris)) {
			
			// Split on semicolons, dropping empty tokens, e.g. "a.jar;;b.jar" gives [a.jar,
			// b.jar].
			String[] entries = StringUtils.split(modelClassPathUris, ";");
			Collection<String> modelClassPathUriStrings = Arrays.asList(entries);
			
			// An ordered set keeps the given order and drops duplicate file objects.
			this.modelClassPathFiles = new ListOrderedSet();
			if (CollectionUtils.isNotEmpty(modelClassPathUriStrings)) {
				for (String entry : modelClassPathUriStrings) {
					try {
						FileObject entryFile = getFileSystemManager().resolveFile(entry);
						// An unreadable or unresolvable entry is logged and skipped, and the
						// remaining entries are still processed.
						if (entryFile.isReadable()) {
							modelClassPathFiles.add(entryFile);
						} else {
							LOG.warn("Ignoring invalid/unreadable classpath entry[" + entry + "]");
						}
					} catch (IOException e) {
						LOG.warn("Ignoring invalid classpath entry[" + entry + "]", e);
					}
				}
			}
			
		}
	}
	
	public FileSystemManager getFileSystemManager() {
		return this.fileSystemManager;
	}

	private void setModelClassLoader(ClassLoader modelClassLoader) {
		// A null loader falls back to the calling thread's context class loader.
		if (modelClassLoader == null) {
			ModelResourceEntityProvider.modelClassLoader = Thread.currentThread().getContextClassLoader();
		} else {
			ModelResourceEntityProvider.modelClassLoader = modelClassLoader;
		}
	}

	public static ClassLoader getModelClassLoader() {
		return modelClassLoader;
	}
	
	public ClassLoader getModelClassLoader(CartridgeDef cartridge) {
		ClassLoader classLoader = modelClassLoader;
		// With a null cartridge the shared model class loader is returned.
		if (cartridge != null) {
			classLoader = getModelClassLoader(cartridge.getMnemonic(), cartridge.getVersion());
		}
		return classLoader;
	}
	
	
	public ClassLoader getModelClassLoader(String cartridgeNamespace, String cartridgeVersion) {
		ClassLoader classLoader = modelClassLoader;
		if (cartridgeClassloaders != null) {
			// A namespace/version pair with no dedicated pool keeps the model class loader.
			ClassLoader cartridgeClassLoader = cartridgeClassloaders.get(new MultiKey(cartridgeNamespace, cartridgeVersion));
			if (cartridgeClassLoader != null) {
				classLoader = cartridgeClassLoader;
			}
		}
		return classLoader;
	}
	
	private void setResourceFolderUris(Collection<String> resourceFolderUris) {
		this.resourceFolderUris = resourceFolderUris;
	}

	public Collection<String> getResourceFolderUris() {
		return resourceFolderUris;
	}

	public static Collection<String> getAllAutomationMapUris() {
		return allAutomationMapUris;
	}
	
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
		
		Collection<String> cartridgeResourceFolderUris = solutionResourceFolderUris.get(new MultiKey(cartridgeNamespace, cartridgeVersion));
		// A cartridge without its own folder list falls back to every resource folder from the
		// last load.
		return cartridgeResourceFolderUris == null ? getResourceFolderUris() : cartridgeResourceFolderUris;
	}
	
}

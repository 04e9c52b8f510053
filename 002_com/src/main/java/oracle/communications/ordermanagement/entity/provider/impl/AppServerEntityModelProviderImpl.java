/*
 * Resolves the resource folders of cartridges and finds the XML parameter-binding files inside
 * them, reading everything from the application-wide metadata each time it is asked. A namespace
 * is first mapped to its default-version cartridge, and that version selects the resource folder
 * URIs. Each folder is then opened through the metadata's VFS manager, and the XML files under its
 * assetParameterBinding child are gathered into one list. The class is a stateless singleton, so
 * callers share one instance.
 */
package oracle.communications.ordermanagement.entity.provider.impl;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.entity.provider.EntityModelProvider;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.util.net.vfs.ExtensionFileFilter;
import oracle.communications.ordermanagement.util.net.vfs.VfsUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * An implementation of {@link EntityModelProvider} that wraps {@link MetaData}.
 * 
 */
public final class AppServerEntityModelProviderImpl implements EntityModelProvider {

    private static final Log LOG = LogFactory.getLog(AppServerEntityModelProviderImpl.class);

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static final AppServerEntityModelProviderImpl INSTANCE = new AppServerEntityModelProviderImpl();

    private static final String ENTITY_PARAMETER_BINDINGS = "assetParameterBinding";

    private AppServerEntityModelProviderImpl() {
    }

    /**
     * Retrieves the singleton instance of this class.
     */
    public static AppServerEntityModelProviderImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Fetched on every call instead of cached, so each method sees whatever metadata is current at
     * that moment.
     */
    private static MetaData getMetaData() {
        return MetaDataManager.getMetaData();
    }

    @Override
    public Collection<String> getResourceFolderUris(final String namespace, final String version) {
        return getMetaData().getResourceFolderUris(namespace, version);
    }

    @Override
    public Collection<String> getAllEntityParameterBindingUris(final String namespace) {
        final CartridgeDef cartridgeDef = getMetaData().getCartridgeWithDefaultVersion(namespace);
        // A namespace with no default-version cartridge gives an empty list rather than an error.
        if (cartridgeDef == null) {
            return Collections.emptyList();
        }
        else {
            return getAllEntityParameterBindingUris(namespace, cartridgeDef.getVersion());
        }
    }

    /**
     * A FileSystemException on one folder is logged and the loop moves on, so the result can hold
     * the URIs of some folders while missing others.
     */
    private Collection<String> getAllEntityParameterBindingUris(final String namespace, final String version) {
        final Collection<String> bindingURIs = new ArrayList<String>();
        final Collection<String> uris = getMetaData().getResourceFolderUris(namespace, version);
        final FileSystemManager fileManager = getMetaData().getFileSystemManager();
        for (String resourceFolderUri : uris) {
            try {
                final FileObject resourceFolder = fileManager.resolveFile(resourceFolderUri);
                if (resourceFolder != null) {
                    // VFS getChild returns null when no such child exists, so folders without
                    // binding files are skipped silently.
                    final FileObject bindingFolder = resourceFolder.getChild(ENTITY_PARAMETER_BINDINGS);
                    if (bindingFolder != null) {
                        // Appends to the shared bindingURIs list, so matches from every resource
                        // folder accumulate in folder order.
                        VfsUtils.findFileUris(bindingFolder, ExtensionFileFilter.XML_FILES_SELECTOR, bindingURIs);
                    }
                }
            } catch (FileSystemException e) {
                LOG.error("Failed to retrieve entity parameter binding uris due to [" + e.getLocalizedMessage() + "]", e);
            }
        }
        return bindingURIs;
    }

    @Override
    public FileSystemManager getFileSystemManager() {
        return getMetaData().getFileSystemManager();
    }

}

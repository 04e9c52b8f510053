package oracle.communications.ordermanagement.entity.provider;

import java.util.Collection;

import org.apache.commons.vfs2.FileSystemManager;

/**
 * Source of cartridge resource locations and the file system used to read them; callers resolve
 * the returned URIs through getFileSystemManager.
 */
public interface EntityModelProvider {

    /**
     * Retrieves all resource URIs that represent each resource folder associated with {@code namespace} and {@code version}.
     * @param  namespace the unique namespace identifying a specific cartridge.
     * @param  version   the unique version number of a specific cartridge.
     */
    public Collection<String> getResourceFolderUris(String namespace, String version);

    /**
     * Retrieves all resource URIs that represent each XML file specifying parameter bindings of all entities defined under the specified {@code namespace}.
     * Retrieves from the default version of the cartridge.
     * @param namespace the unique namespace identifying a specific cartridge.
     */
    public Collection<String> getAllEntityParameterBindingUris(String namespace);

    /**
     * Retrieves a virtual file system manager for discovering and retrieving resources in the cartridge resource repository.
     */
    public FileSystemManager getFileSystemManager();

}

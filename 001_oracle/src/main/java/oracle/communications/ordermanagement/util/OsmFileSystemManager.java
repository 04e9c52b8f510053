package oracle.communications.ordermanagement.util;

import java.io.File;

import org.apache.commons.vfs2.impl.DefaultFileReplicator;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;

/**
 * Commons Virtual File System manager that keeps its file cache in a location specific to the current user,
 * as opposed to the shared Commons VFS cache location in the temporary directory.
 * <p>
 * A {@link DefaultFileReplicator} is used to configure VFS to use the selected cache location.
 *
 * @see StandardFileSystemManager
 */
public class OsmFileSystemManager extends StandardFileSystemManager {

    private static final String VF_ROOT_PREFIX = "vfs_cache_";
    private DefaultFileReplicator defaultFileReplicator = null;

    /**
     * Create the user specific cache location below the temporary directory, named after "user.name".
     */
    private File createVFCacheRoot() {
        final String baseTmpDir = System.getProperty("java.io.tmpdir");
        final String userName = System.getProperty("user.name");
        final StringBuilder vfRootName = new StringBuilder(VF_ROOT_PREFIX);
        vfRootName.append(userName);
        // For example, with tmpdir /tmp and user alice this gives /tmp/vfs_cache_alice. A null
        // user.name would give vfs_cache_null.
        return new File(baseTmpDir, vfRootName.toString()).getAbsoluteFile();
    }

    protected DefaultFileReplicator createDefaultFileReplicator() {
        // The replicator is created once and reused on later calls, so every caller shares one
        // cache root. This lazy initialisation is not synchronized.
        if (defaultFileReplicator == null) {
            defaultFileReplicator = new DefaultFileReplicator(createVFCacheRoot());
        }

        return defaultFileReplicator;
    }

    public DefaultFileReplicator getDefaultFileReplicator() {
        // Returns null until createDefaultFileReplicator has run.
        return defaultFileReplicator;
    }
}
// End of OsmFileSystemManager

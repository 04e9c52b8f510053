/*
 * Creates Commons VFS virtual file systems. The base class calls doCreateFileSystem when it needs
 * a new file system for a name, while the two createFileSystem methods build one directly,
 * register it as a component of this provider and return its root folder. One variant mounts an
 * existing file object at the root, and the other starts empty under a name built from a string.
 * Every file system reports the same fixed capability set.
 */
package oracle.communications.ordermanagement.util.net.vfs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.FileProvider;

public class VirtualProvider extends AbstractOriginatingFileProvider implements FileProvider {
	/**
	 * The provider's capabilities.
	 */
    public final static Collection<Capability> capabilities = Collections.unmodifiableCollection(
            Arrays.asList(
                    Capability.CREATE,
                    Capability.DELETE,
                    Capability.RENAME,
                    Capability.GET_TYPE,
                    Capability.SET_LAST_MODIFIED_FILE,
                    Capability.SET_LAST_MODIFIED_FOLDER,
                    Capability.LIST_CHILDREN,
                    Capability.READ_CONTENT,
                    Capability.URI,
                    Capability.WRITE_CONTENT,
                    Capability.APPEND_CONTENT
            ));
    
    @Override
    protected FileSystem doCreateFileSystem(final FileName name,
            final FileSystemOptions fileSystemOptions) throws FileSystemException {
        return new VirtualFileSystem(name, fileSystemOptions);
    }

    public FileObject createFileSystem(final FileObject rootFile) throws FileSystemException {
        final FileName rootName = getContext().getFileSystemManager().resolveName(rootFile.getName(), FileName.ROOT_PATH);
        final VirtualFileSystem fs = new VirtualFileSystem(rootName, rootFile.getFileSystem().getFileSystemOptions());
        // addComponent hands the new file system this provider's context and initialises it, so it
        // must run before the junction is added and the root is fetched.
        addComponent(fs);
        // The junction at the root path makes the virtual root show the contents of rootFile.
        fs.addJunction(FileName.ROOT_PATH, rootFile);
        return fs.getRoot();
    }
    
    public FileObject createFileSystem(final String rootUri) throws FileSystemException {
		// The given URI is used as the scheme of the new file system; the root is always the root
		// path.
		final FileName rootName = new VirtualFileName(rootUri, FileName.ROOT_PATH, FileType.FOLDER);
        final VirtualFileSystem fs = new VirtualFileSystem(rootName, null);
        addComponent(fs);
        return fs.getRoot();
    }
    
    @Override
    public Collection<Capability> getCapabilities() {
        return capabilities;
    }
}

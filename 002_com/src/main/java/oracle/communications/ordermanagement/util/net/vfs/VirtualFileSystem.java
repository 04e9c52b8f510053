package oracle.communications.ordermanagement.util.net.vfs;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;

/**
 * Virtual file system of the {@link VirtualProvider}: the built-in virtual file system, made from
 * any file name the file system manager resolves (always an AbstractFileName).
 */
public class VirtualFileSystem extends org.apache.commons.vfs2.impl.VirtualFileSystem {

    public VirtualFileSystem(final FileName rootName, final FileSystemOptions fileSystemOptions) {
        // The cast is needed because the parent constructor takes an AbstractFileName. Any other
        // FileName type fails with a ClassCastException.
        super((AbstractFileName) rootName, fileSystemOptions);
    }
}

package oracle.communications.ordermanagement.util.net.vfs;

import org.apache.commons.vfs2.FileType;

/**
 * File name implementation for our custom File systems.
 *
 * This class extends the built-in VirtualFileName class but modifies the appendRootUri
 * function so that the root URI is the scheme followed by "://".
 */
public class VirtualFileName extends org.apache.commons.vfs2.impl.VirtualFileName {

    /**
     * Creates a virtual file name.
     */
    public VirtualFileName(final String scheme,
                                  final String absPath,
                                  final FileType type) {
        super(scheme, absPath, type);
    }

    /**
     * Generates the root URI.
     */
    @Override
    protected void appendRootUri(final StringBuilder buffer, final boolean addPassword) {
        buffer.append(getScheme() + ":" + "/" + "/");
    }

}

/*
 * Selects files during a VFS traversal by first applying the inherited minimum and maximum depth
 * and then delegating to a configured FileFilter. includeFile calls accept only for files inside
 * the depth range, and accept throws if no filter was set.
 */
package oracle.communications.ordermanagement.util.net.vfs;

import org.apache.commons.vfs2.FileDepthSelector;
import org.apache.commons.vfs2.FileFilter;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.util.Messages;

/**
 * Extends org.apache.commons.vfs2.FileDepthSelector so that FileFilters can be specified in place
 * of individual selectors.
 */
public class FileFilterSelector extends FileDepthSelector {

    private final FileFilter fileFilter;

    public FileFilterSelector() {
        this(null);
    }

    public FileFilterSelector(int minDepth, int maxDepth, FileFilter fileFilter) {
        super(minDepth, maxDepth);
        this.fileFilter = fileFilter;
    }

    public FileFilterSelector(int minDepth, int maxDepth) {
        this(minDepth, maxDepth, null);
    }

    public FileFilterSelector(FileFilter fileFilter) {
        // The range of 1 to Integer.MAX_VALUE covers every descendant but leaves out the starting
        // file itself, which VFS visits at depth 0.
        this(1, Integer.MAX_VALUE, fileFilter);
    }

    @Override
    public boolean includeFile(final FileSelectInfo fileInfo) {
        if (!super.includeFile(fileInfo)) {
            return false;
        }

        return accept(fileInfo);
    }

    public boolean accept(FileSelectInfo fileInfo) {
        if (this.getFileFilter() != null) {
            return this.getFileFilter().accept(fileInfo);
        }

        // A selector built with no filter constructs without error but throws
        // IllegalArgumentException on the first file that passes the depth check.
        throw new IllegalArgumentException(Messages.getString("vfs.selectors/filefilter.missing.error"));
    }

    /**
     * @return the fileFilter
     */
    public FileFilter getFileFilter() {
        return fileFilter;
    }

}

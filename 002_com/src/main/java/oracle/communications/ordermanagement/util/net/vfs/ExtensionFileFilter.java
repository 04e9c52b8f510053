package oracle.communications.ordermanagement.util.net.vfs;

import org.apache.commons.vfs2.FileFilter;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

/**
 * FileFilter implementation that matches files by extension.
 */
public class ExtensionFileFilter implements FileFilter {

    /**
     * Convenience VFS FileSelector that wraps an instance of <code>ExtensionFileFilter</code> configured
     * to match only xml files.
     */
    public static FileSelector XML_FILES_SELECTOR = new FileFilterSelector(new ExtensionFileFilter(new String[] {
            "xml"}, FileType.FILE));

    /**
     * Compared by exact, case-sensitive equality against the file name's extension, without a
     * leading dot.
     */
    private final String[] includedExtensions;
    private final FileType fileType;

    /**
     * Constructor
     * 
     * @param includedExtensions List of file extensions to include.
     * @param fileType The file type to filter on.
     */
    public ExtensionFileFilter(String[] includedExtensions, FileType fileType) {
        this.fileType = fileType;
        this.includedExtensions = includedExtensions;
    }

    /**
     * Constructor, filtering on {@link FileType#FILE_OR_FOLDER}.
     * 
     * @param includedExtensions List of file extensions to include.
     */
    public ExtensionFileFilter(String[] includedExtensions) {
        this(includedExtensions, FileType.FILE_OR_FOLDER);
    }

    @Override
    public boolean accept(final FileSelectInfo fileSelectInfo) {

        try {

            // FILE_OR_FOLDER disables the type check, so any file type may match on extension
            // alone.
            if (!this.fileType.equals(FileType.FILE_OR_FOLDER)) {
                // user has configured a file type for matching
                if (!fileSelectInfo.getFile().getType().equals(this.fileType)) {
                    // type mismatch
                    return false;
                }
            }

        } catch (FileSystemException e) {
            // The checked type lookup failure is rethrown unchecked because accept cannot declare
            // it.
            throw new RuntimeException(e.getMessage(), e);
        }

        // An empty array never matches; null entries are skipped rather than failing.
        for (String extension : includedExtensions) {
            if (extension != null) {
                if (extension.equals(fileSelectInfo.getFile().getName().getExtension())) {
                    return true;
                }
            }
        }
        return false;
    }

}

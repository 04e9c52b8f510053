package oracle.communications.ordermanagement.util.net.vfs;

import org.apache.commons.vfs2.FileFilter;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

/**
 * FileFilter implementation that will use the {@link #includedFileNames} property to match files in the file
 * system by name.
 * 
 * @see FileFilterSelector
 */
public class FileNameFileFilter implements FileFilter {

    /**
     * Compared exactly and case-sensitively against the base name, which includes the extension.
     */
    private final String[] includedFileNames;
    private final FileType fileType;

    /**
     * Constructor
     * 
     * @param includedFileNames List of file names to match.
     * @param fileType The file type to filter on.
     */
    public FileNameFileFilter(String[] includedFileNames, FileType fileType) {
        this.fileType = fileType;
        this.includedFileNames = includedFileNames;
    }

    /**
     * Constructor, filtering on {@link FileType#FILE_OR_FOLDER}.
     * 
     * @param extensions List of file names to match.
     */
    public FileNameFileFilter(String[] extensions) {
        this(extensions, FileType.FILE_OR_FOLDER);
    }

    @Override
    public boolean accept(final FileSelectInfo fileSelectInfo) {

        try {

            // FILE_OR_FOLDER disables the type check, so names match regardless of file type.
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

        // A null entry is skipped; an empty array matches nothing, and a null array throws.
        for (String fileName : getIncludedFileNames()) {
            if (fileName != null) {
                if (fileName.equals(fileSelectInfo.getFile().getName().getBaseName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the file names
     */
    public String[] getIncludedFileNames() {
        return includedFileNames;
    }

}

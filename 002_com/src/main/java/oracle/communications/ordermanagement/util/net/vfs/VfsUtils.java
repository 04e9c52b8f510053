/*
 * Helpers over Apache Commons VFS for creating files and folders, rendering indented folder trees,
 * collecting URIs of matched files, copying content, and building a VFSCachingClassLoader. The
 * classloader path resolves URIs through the FileSystemManager and keeps readable jars and
 * folders. It opens resource files as layered file systems, searches everything for jar files, and
 * passes the collected list to VFSCachingClassLoader in the order it was built. The tree methods
 * share one recursive walker whose depth counter drives both the indentation and where recursion
 * stops. No state is kept between calls.
 */
package oracle.communications.ordermanagement.util.net.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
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

/**
 * Collection of misc utility methods for VFS use
 */
public class VfsUtils {

    /**
     * URI Scheme used to indicate that Files are in the temporary folder.
     */
    public static final String OSMTMP_SCHEME = "osmtmp";

    /**
     * Classpath entries compare this case-insensitively, but the nested jar searches use
     * ExtensionFileFilter, which needs an exact match, so only lower-case "jar" extensions are
     * found inside folders and resource files.
     */
    private static final String JAR_FILE_EXTENSION = "jar";

    private static final Log LOG = LogFactory.getLog(VfsUtils.class);

    /**
     * Resolves uri against baseFile when one is given, otherwise absolutely through fs, and
     * creates it only if it is missing. An existing entry is returned as it is, even if its type
     * differs from fileType. A fileType other than FILE or FOLDER only resolves and never creates
     * anything.
     */
    public static FileObject createFileOrFolder(final FileSystemManager fs,
                                                final FileObject baseFile,
                                                final String uri,
                                                final FileType fileType) throws FileSystemException {
        FileObject file;
        if (baseFile == null) {
            file = fs.resolveFile(uri);
        } else {
            file = baseFile.resolveFile(uri);
        }

        if (!file.exists()) {
            if (fileType.equals(FileType.FILE)) {
                file.createFile();
            } else if (fileType.equals(FileType.FOLDER)) {
                file.createFolder();
            }
        }
        file.close();
        return file;
    }

    public static FileObject createFile(final FileSystemManager fs, final FileObject baseFile, final String uri)
            throws FileSystemException {
        return createFileOrFolder(fs, baseFile, uri, FileType.FILE);
    }

    public static FileObject createFolder(final FileSystemManager fs, final FileObject baseFile, final String uri)
            throws FileSystemException {
        return createFileOrFolder(fs, baseFile, uri, FileType.FOLDER);
    }

    /**
     * For a file with children, appends one line per child, made of one "| " per currentDepth,
     * then "+---" and the base name, and then recurses one level deeper. For example, at
     * currentDepth 2 a child a.xml becomes "| | +---a.xml". A file without children is opened as a
     * layered file system only when showFileSystemFiles is set. Recursion stops once currentDepth
     * exceeds maxDepth.
     */
    private static void getFolderStructure(final StringBuilder buff,
                                           final FileObject file,
                                           final int currentDepth,
                                           final int maxDepth,
                                           final boolean showFileSystemFiles) throws FileSystemException {

        if (currentDepth <= maxDepth) {

            if (file == null) {
                // root folder may not exist
                return;
            }

            if (file.getType().hasChildren()) {

                String seperator = StringUtils.repeat("| ", currentDepth) + "+---";

                for (final FileObject child : file.getChildren()) {

                    buff.append(seperator + child.getName().getBaseName() + SystemUtils.LINE_SEPARATOR);

                    getFolderStructure(buff, child, currentDepth + 1, maxDepth, showFileSystemFiles);

                }
            } else if (showFileSystemFiles) {

                if (file.getFileSystem().getFileSystemManager().canCreateFileSystem(file)) {
                    // getChildren method does not return file system files so need to look for the contents of
                    // file systems
                    final FileObject layeredFile = file.getFileSystem().getFileSystemManager()
                            .createFileSystem(file);
                    // The layered root gets no line of its own and is walked at currentDepth + 1,
                    // so an archive's entries are indented two steps past the archive's line, one
                    // step more than a folder's children.
                    getFolderStructure(buff, layeredFile, currentDepth + 1, maxDepth, showFileSystemFiles);
                }

            }
        }
    }

    /**
     * Starts at depth 1 after a leading line separator, so top-level entries get one "| " prefix,
     * and layered file systems are always expanded. With maxDepth 1, only the direct children of
     * folder are listed, because the recursive calls at depth 2 return at once.
     */
    public static void getFolderStructure(final StringBuilder buff, FileObject folder, int maxDepth)
            throws FileSystemException {
        buff.append(SystemUtils.LINE_SEPARATOR);
        getFolderStructure(buff, folder, 1, maxDepth, true);
    }

    /**
     * Integer.MAX_VALUE removes the depth limit, so the whole tree is walked, including the
     * contents of every layered file system found.
     */
    public static void getFolderStructure(final StringBuilder buff, FileObject folder) throws FileSystemException {
        getFolderStructure(buff, folder, Integer.MAX_VALUE);
    }

    /**
     * folder must not be null: the walker skips a null root, but the header reads
     * folder.getName().
     */
    public static void printFolderStructure(final PrintStream printStream, FileObject folder)
            throws FileSystemException {
        StringBuilder buff = new StringBuilder();
        getFolderStructure(buff, folder);
        printStream.print("Contents of [" + folder.getName().getURI() + "]" + SystemUtils.LINE_SEPARATOR
                + buff);
    }

    /**
     * The level check comes first, so the tree, which may open every layered archive, is only
     * built when the message will actually be logged.
     */
    public static void logDebugFolderStructure(final Log log, FileObject folder) throws FileSystemException {
        if (log.isDebugEnabled()) {
            StringBuilder buff = new StringBuilder();
            getFolderStructure(buff, folder);
            log.debug("Contents of [" + folder.getName().getURI() + "]" + SystemUtils.LINE_SEPARATOR
                    + buff);
        }
    }

    public static void logInfoFolderStructure(final Log log, FileObject folder) throws FileSystemException {
        if (log.isInfoEnabled()) {
            StringBuilder buff = new StringBuilder();
            getFolderStructure(buff, folder);
            log.info("Contents of [" + folder.getName().getURI() + "]" + SystemUtils.LINE_SEPARATOR + buff);
        }
    }

    public static void findFileUris(FileObject file, FileSelector fileSelector, Collection<String> foundUris)
            throws FileSystemException {
        List<FileObject> foundFiles = new ArrayList<FileObject>();
        // With depthwise set to false, VFS lists each folder before its children. Only the URIs
        // are kept, and they are added to foundUris after any entries it already held.
        file.findFiles(fileSelector, false, foundFiles);
        for (FileObject foundFile : foundFiles) {
            foundUris.add(foundFile.getName().getURI());
        }
    }

    /**
     * If the file specified contains a file system, this method will return a {@link FileObject} for the
     * layered file system. Otherwise the same file object is returned.
     */
    public static FileObject getLayeredFileContents(FileObject layeredFile) throws FileSystemException {

        // Example: a file for which the manager has a layered provider returns the root of that
        // layered file system, while an ordinary folder comes back unchanged.
        if (layeredFile.getFileSystem().getFileSystemManager().canCreateFileSystem(layeredFile)) {
            return layeredFile.getFileSystem().getFileSystemManager().createFileSystem(layeredFile);
        }

        return layeredFile;
    }

    /**
     * This method will build a classloader from the lists of URIs provided. Wildcards are not supported and
     * unreadable entries are ignored. This method does not invoke FileObject.close() on any of the File
     * Objects added to the classpath.
     */
    public static ClassLoader createClasspathLoaderFromUris(FileSystemManager fsm,
                                                            Collection<String> classpathEntries,
                                                            Collection<String> resourceFileUris,
                                                            String applicationName,
                                                            ClassLoader parentClassLoader)
            throws FileSystemException {

        // Every URI is resolved before any filtering, so one unresolvable URI throws
        // FileSystemException and no loader is built. Unlike createClasspathLoader, these loops
        // also need non-null collections.
        Collection<FileObject> resourceFiles = new ArrayList<FileObject>();

        for (String uri : resourceFileUris) {
            resourceFiles.add(fsm.resolveFile(uri));
        }

        Collection<FileObject> classpathFiles = new ArrayList<FileObject>();

        for (String uri : classpathEntries) {
            classpathFiles.add(fsm.resolveFile(uri));
        }

        return createClasspathLoader(fsm, classpathFiles, resourceFiles, applicationName, parentClassLoader);

    }

    /**
     * This method will build a classloader from the lists of files provided. Unreadable files are ignored and
     * wildcards are not supported. This method does not invoke FileObject.close() on any of the File Objects
     * added to the classpath.
     */
    public static ClassLoader createClasspathLoader(FileSystemManager fsm,
                                                    Collection<FileObject> classpathEntries,
                                                    Collection<FileObject> resourceFiles,
                                                    String applicationName,
                                                    ClassLoader parentClassLoader)
            throws FileSystemException {

        // The order of this list is the order in which files reach VFSCachingClassLoader:
        // classpath entries first in their given order, then resource files.
        List<FileObject> foundFiles = new ArrayList<FileObject>();

        if (CollectionUtils.isNotEmpty(classpathEntries)) {

            for (FileObject entryFile : classpathEntries) {

                try {

                    // A readable entry that is neither a jar file nor a folder, such as a zip
                    // file, is skipped without a warning.
                    if (entryFile.isReadable()) {

                        if (JAR_FILE_EXTENSION.equalsIgnoreCase(entryFile.getName().getExtension())
                                && FileType.FILE.equals(entryFile.getType())) {
                            // this file is a jar
                            foundFiles.add(entryFile);
                        } else if (FileType.FOLDER.equals(entryFile.getType())) {

                            // The folder itself goes on the path first, followed by every matching
                            // jar file found beneath it at depth 1 or more.
                            foundFiles.add(entryFile);

                            entryFile.findFiles(
                                    new FileFilterSelector(new ExtensionFileFilter(
                                            new String[] {JAR_FILE_EXTENSION}, FileType.FILE)), false,
                                    foundFiles);

                        }

                    } else {
                        LOG.warn("Ignoring invalid classpath entry[" + entryFile.getName().getURI() + "]");
                    }

                } catch (IOException e) {
                    // FileSystemException is an IOException, so a failure from isReadable, getType
                    // or findFiles on one entry is logged and the loop moves on to the next entry.
                    LOG.warn("Ignoring invalid classpath entry[" + entryFile.getName().getURI() + "]", e);
                }

            }
        }

        if (CollectionUtils.isNotEmpty(resourceFiles)) {

            for (FileObject resourceFile : resourceFiles) {

                // Unlike the classpath loop, errors here are not caught, so a FileSystemException
                // from a resource file stops the whole build.
                if (resourceFile.isReadable()) {

                    FileObject resourceFileContents = getLayeredFileContents(resourceFile);

                    resourceFileContents.findFiles(
                            new FileFilterSelector(new ExtensionFileFilter(new String[] {JAR_FILE_EXTENSION},
                                    FileType.FILE)), false, foundFiles);
                    // The jars found inside the contents are added before the contents root
                    // itself, which is the reverse of the folder case above.
                    foundFiles.add(resourceFileContents);

                } else {
                    LOG.warn("Ignoring invalid classpath resource file[" + resourceFile.getName().getURI()
                            + "]");
                }

            }

        }

        if (LOG.isInfoEnabled()) {

            if (CollectionUtils.isNotEmpty(foundFiles)) {
                StringBuilder buff = new StringBuilder();
                buff.append("The following resource files were added to the classpath for ["
                        + applicationName + "]" + SystemUtils.LINE_SEPARATOR);
                for (FileObject file : foundFiles) {
                    buff.append(file.getName().getURI() + SystemUtils.LINE_SEPARATOR);
                }

                LOG.info(buff);
            } else {
                LOG.info("No resource files were added to the classpath for [" + applicationName + "]");
            }

        }

        // An empty foundFiles still produces a loader, with an empty search path, whose class
        // lookups rely on parentClassLoader.
        return new VFSCachingClassLoader(foundFiles.toArray(new FileObject[] {}), fsm, parentClassLoader);

    }

    public static FileObject copy(final FileSystemManager fsm, final String sourceUri,
            final String destinationUri) throws FileSystemException, IOException {

        final FileObject source = fsm.resolveFile(sourceUri);
        // The destination is created only if it is missing, and the source is not checked first,
        // so a missing source fails later when its input stream is opened.
        final FileObject destination = createFile(fsm, null, destinationUri);

        copy(source, destination);

        return destination;
    }

    public static void copy(final FileObject source, final FileObject destination) throws FileSystemException,
            IOException {

        // The output stream is opened before the try, so a failure there leaves nothing open. If
        // getInputStream throws, the finally still closes the output, and closeQuietly accepts the
        // null input.
        OutputStream os = destination.getContent().getOutputStream();
        InputStream is = null;

        try {
            is = source.getContent().getInputStream();
            IOUtils.copy(is, os);
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
        }
    }
    
    /**
     * Returns the root URI of the {@link #OSMTMP_SCHEME} temporary files volume.
     */
    public static String getOsmTmpRootUri() {

        StringBuilder uri = new StringBuilder(OSMTMP_SCHEME);
        uri.append(":///");

        return uri.toString();
    }
    
}

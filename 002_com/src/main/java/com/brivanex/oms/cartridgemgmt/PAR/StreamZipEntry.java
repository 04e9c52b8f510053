package com.brivanex.oms.cartridgemgmt.PAR;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Immutable snapshot of one zip entry's metadata plus its fully buffered content, so it stays
 * readable after the stream has moved on or closed.
 */
public class StreamZipEntry {
	
    private final String	comment;
    private final long		compressedSize;
    private final long		crc;
    private final byte[]	extra;
    private final int		method;
    private final String	name;
    private final long		size;
    private final long		time;
    
    private final String	path;
    private final boolean	isDirectory;
    private final byte[]	data;

	/**
	 * Constructs a new {@code StreamZipEntry} for the given {@code ZipEntry}
	 *
	 * @param zipEntry
	 * 		the {@code ZipEntry} to build from. This entry should not have been
	 * 		read or written, and from this constructors point of view immutable.
	 * 		The {@code ZipInputStream stream} will be passed in order to retrieve data for this entry
	 *
	 * @param stream
	 * 		the {@code ZipInputStream} which should be passed to read data from given entry
	 */
	StreamZipEntry(ZipEntry zipEntry, ZipInputStream stream) throws IOException {
        comment 		= zipEntry.getComment();
        compressedSize 	= zipEntry.getCompressedSize();
        crc 			= zipEntry.getCrc();
        extra 			= zipEntry.getExtra();
        isDirectory 	= zipEntry.isDirectory();
        method 			= zipEntry.getMethod();

        // The path is normalized first because parseName reads it; reordering these lines would
        // pass a null path to parseName.
        path			= StreamZipFile.normalizePath(zipEntry.getName());
        name 			= parseName();
        size 			= zipEntry.getSize();
        time			= zipEntry.getTime();
        // Must run last and exactly once per entry: it drains the stream's current entry to its
        // end.
        data 			= parseData(stream);
	}


    /**
	 * Returns the comment for this entry, or {@code null} if no comment is
	 * present.
	 *
	 * @return the comment or null.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Returns the compressed size of this entry, or -1 if not known.
	 *
	 * @return the compressed size
	 */
	public long getCompressedSize() {
		return compressedSize;
	}

	/**
	 * Returns the CRC-32 checksum of this entry, or -1 if not known.
	 *
	 * @return the CRC-32 checksum
	 */
	public long getCrc() {
		return crc;
	}

	/**
	 * Returns additional data of this entry, or {@code null} if no additional
	 * data has been set.
	 *
	 * @return additional data set for this entry.
	 */
	public byte[] getExtra() {
		return extra;
	}

	/**
	 * Returns the compression method of this entry, or -1 if not known.
	 *
	 * @return the compression method
	 * @see java.util.zip.ZipEntry#STORED
	 * @see java.util.zip.ZipEntry#DEFLATED
	 */
	public int getMethod() {
		return method;
	}

	/**
	 * Returns the name of this entry without a path. To access the entire
	 * path and filename of this entry see the {@link #getPath} method.
	 *
	 * @return the name of this entry
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the complete path of this entry (including the files name).
	 * To access this entries name without a path see the {@link #getName}
	 * method.
	 *
	 * @return the complete path of this entry
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the uncompressed size of this entry or -1 if a size has not
	 * been set
	 *
	 * @return the uncompressed size of this entry
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Returns the modification time of this entry
	 *
	 * @return the modification time of this entry
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Checks if this {@code StreamZipEntry} represents a directory
	 *
	 * @return true if this {@code StreamZipEntry} represents a directory, otherwise false
	 */
	public boolean isDirectory() {
		return isDirectory;
	}
	
	public InputStream getInputStream() {
		// Each call wraps the same buffered bytes in a new stream, so callers may read the content
		// repeatedly and independently.
		return new ByteArrayInputStream(data);
	}
	
	@Override
	public String toString() {
		return path;
	}
	
	@Override
	public int hashCode() {
		// Derived from the path only; equals is not overridden, so sets still compare entries by
		// identity.
		return 17 + 31 * path.hashCode();
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		// Returns the internal array itself; changes made by the caller are seen by later
		// getInputStream calls.
		return data;
	}

	/**
	 * Parses and returns the {@link #name} of this entry.
	 *
	 * @return the name of this entry without a path
	 */
	private String parseName() {
		// Paths are already normalized, so only '/' separators and no trailing slash occur;
		// "a/b/c.xml" gives "c.xml", a top-level "c.xml" is returned unchanged.
		int index = path.lastIndexOf("/");
		if (index == -1)
			return path;
		else 
			return path.substring(index + 1);
	}

	/**
	 * Parses the data of this entry.
	 *
	 * @return the data of this entry, read from the stream's current entry
	 */
	private byte[] parseData(ZipInputStream stream) throws IOException {
		// Reads until the current entry ends, not the whole archive, because ZipInputStream
		// reports end of stream at each entry boundary.
		return IOUtils.toByteArray(stream);
	}
}

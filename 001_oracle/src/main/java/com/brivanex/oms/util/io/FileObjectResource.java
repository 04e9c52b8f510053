/*
 * Adapts a Commons VFS FileObject to the resource interface, using its URI as name, cache key and
 * URL form. Content is read through the VFS content object, and the modification time is re-read
 * from the file system on each request.
 */
package com.brivanex.oms.util.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class FileObjectResource extends AbstractResource {
	private static final int EXISTS_CHECK_INTERVAL_MS = 500;
	private final FileObject fileObject;
	private long lastIsReadableCheck = 0;

	/**
	 * @param fileObject VFS (virtual file system) FileObject
	 */
	public FileObjectResource(FileObject fileObject) {
		Validate.notNull(fileObject, "fileObject is null.");
		this.fileObject = fileObject;
	}

	public boolean exists() {
		try {
			// Throttles real checks to one per 500 ms: a call within that window of the last query
			// returns true without touching the file system, and the first call always queries
			// because the timestamp starts at 0.
			if(lastIsReadableCheck + EXISTS_CHECK_INTERVAL_MS >= System.currentTimeMillis()) return true;
			lastIsReadableCheck = System.currentTimeMillis();
			return fileObject.isReadable();
		} catch(FileSystemException e) {
			return false;
		}
	}

	public InputStream getInputStream() throws IOException {
		return new BufferedInputStream(fileObject.getContent().getInputStream());
	}

	public Reader getReader() throws IOException {
		return new InputStreamReader(getInputStream());
	}

	public String toString() {
		return String.valueOf(fileObject.getName().getURI());
	}

	public Object getCacheLookupKey() {
		return fileObject.getName().getURI();
	}

	@Override
	public String getUri() throws IOException {
		return fileObject.getName().getURI();
	}

	@Override
	public boolean isURL() {
		return true;
	}

	@Override
	public long getLastModifiedTime() throws IOException {
		// Refresh drops the metadata VFS has cached, so the returned time reflects the current
		// file.
		fileObject.refresh();
		return fileObject.getContent().getLastModifiedTime();
	}

	@Override
	public URL getURL() throws IOException {
		return fileObject.getURL();
	}

}

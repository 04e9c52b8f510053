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

/**
 * Resource implementation wrapping {@link FileObject}s.
 * 
 * <p>
 * TODO: Mirror semantics of {@link FileObject#exists()}
 */
public class FileObjectResource extends AbstractResource {
	
	/**
	 * Window during which a recent readability check is trusted without asking the file system
	 * again.
	 */
	private static final int EXISTS_CHECK_INTERVAL_MS = 500;

	private final FileObject fileObject;
	private long lastIsReadableCheck = 0;

	/**
	 * @param fileObject is Apache VFS FileObject
	 */
	public FileObjectResource(FileObject fileObject) {
		Validate.notNull(fileObject, "fileObject is null.");
		this.fileObject = fileObject;
	}
	
	@Override
	public boolean exists() {
		try {
			// Within 500 ms of the last successful check this returns true without looking, even if
			// the file has since vanished. Starting from 0, the first call always checks.
			if(lastIsReadableCheck + EXISTS_CHECK_INTERVAL_MS >= System.currentTimeMillis())
				return true;
			else {
				boolean readable = fileObject.isReadable();
				if (readable)
					lastIsReadableCheck = System.currentTimeMillis();
				return readable;
			}
		} catch (FileSystemException ex) {
			return false;
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new BufferedInputStream(fileObject.getContent().getInputStream());
	}

	@Override
	public Reader getReader() throws IOException {
		return new InputStreamReader(getInputStream());
	}

	@Override
	public String toString() {
		return String.valueOf(fileObject.getName().getURI());
	}

	@Override
	public Object getCacheLookupKey() {
		return fileObject.getName().getURI();
	}
	
	/**
	 * Gets URI string from the wrapped {@link FileObject}.
	 */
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
		// Refresh first so the cached VFS metadata does not return a stale timestamp.
		fileObject.refresh();
		return fileObject.getContent().getLastModifiedTime();
	}
	
	@Override
	public URL getURL() throws IOException {
		return fileObject.getURL();
	}
}

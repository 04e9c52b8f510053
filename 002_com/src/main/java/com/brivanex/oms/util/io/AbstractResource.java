/*
 * Base Resource whose getFile, getURL, getReader and getInputStream throw IOException until a
 * subclass overrides them. exists, getUri and getLastModifiedTime are built only on those
 * accessors, so each works as far as the subclass supplies them: exists tries getFile and then an
 * input stream, while the other two go through getURL.
 */
package com.brivanex.oms.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public abstract class AbstractResource implements Resource {

	/**
	 * Cached result of getUri; null until first computed, then returned unchanged even if getURL
	 * later gives something else.
	 */
	String uri = null;

	@Override
	public boolean exists() {
		boolean exists = false;
		try {
			exists = getFile().exists();
		} catch (IOException ex) {
			// Ignore - the resource may exist without being representable
			// as a java.io.File; the InputStream check below covers that case
		}

		// Use InputStream as fallback...
		if (!exists) {
			try {
				// The stream is opened only to prove the resource is readable, and it is closed at
				// once.
				InputStream is = getInputStream();
				is.close();
				exists = true;
			} catch (IOException ex) {
				// Ignore - InputStream could not be obtained
				exists = false;
			}
		}

		return exists;
	}

	@Override
	public File getFile() throws IOException {
		throw new FileNotFoundException("Resource cannot be returned as a File.");
	}

	@Override
	public URL getURL() throws IOException {
		throw new IOException("Resource cannot be returned as a URL.");
	}

	@Override
	public Reader getReader() throws IOException {
		throw new IOException("Resource cannot be returned as a Reader.");
	}

	@Override
	public InputStream getInputStream() throws IOException {
		throw new IOException("Resource cannot be returned as an InputStream.");
	}

	@Override
	public String getUri() throws IOException {
		if (uri == null) {
			if (!isURL())
				throw new IOException("Resource cannot be returned as a uri.");
			
			try {
				uri = getURL().toURI().toString();
			} catch (URISyntaxException ex) {
				throw new IOException(ex.getMessage(), ex);
			}
		}
		return uri;
	}

	@Override
	public boolean isURL() {
		// Default true sends getUri and getLastModifiedTime through getURL, which throws here
		// unless a subclass overrides it.
		return true; 
	}

	@Override
	public long getLastModifiedTime() throws IOException {
		if (isURL()) {
			URLConnection urlConnection = getURL().openConnection();
			urlConnection.connect();
			try {
				return urlConnection.getLastModified();
			} finally {
				try {
					// No body is read; the stream is closed to release the connection, and a
					// failure while closing is ignored.
					urlConnection.getInputStream().close();
				} catch (IOException ex) {
					// Ignore - nothing left to release
				}
			}
		} else {
			return 0;
		}
	}
}

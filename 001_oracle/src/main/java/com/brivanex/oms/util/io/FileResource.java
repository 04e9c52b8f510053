/*
 * Wraps a java.io.File: byte streams are opened through its file: URL, the reader through
 * FileReader with the platform default charset, and the File itself serves as cache key, so equal
 * pathnames share an entry.
 */
package com.brivanex.oms.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;

import oracle.communications.ordermanagement.util.Validate;

public class FileResource extends AbstractResource {

	private final File file;
	
	public FileResource(File file) {
		Validate.notNull(file, "File is null.");
		this.file = file;
	}
	
	public FileResource(String path) {
		// A relative path is resolved against the working directory when the file is opened, not
		// here.
		Validate.notEmpty(path, "Empty/null File path [{0}] is illegal.", path);
		this.file = new File(path);
	}
	
	public File getFile() {
		return file;
	}

	public InputStream getInputStream() throws IOException {
		return getURL().openStream();
	}

	public Reader getReader() throws FileNotFoundException {
		return new FileReader(file);
	}

	public URL getURL() throws IOException {
		URI uri = file.toURI();
		return uri.toURL();
	}

	public String toString() {
		return file.toString();
	}

	public Object getCacheLookupKey() {
		return file;
	}

}

/*
 * Locates a resource by path through a class loader chosen once at construction: the thread's
 * context loader, or else this class's own loader. getURL, getInputStream and getReader each ask
 * that loader again and throw FileNotFoundException when it finds nothing. getFile builds on the
 * URL through URLResource, so it names a real file only for file: URLs. The first exists answer is
 * kept for the object's life.
 */
package com.brivanex.oms.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.logging.LogFactory;

/**
 * Resource representing resource accessible via the CLASSPATH.
 * <p>
 * @see URLResource
 */
public class ClasspathResource extends AbstractResource {

	private final String path;
	private final ClassLoader loader;
	private Boolean exists = null;

	public ClasspathResource(String path) {
		Validate.notEmpty(path, "Empty/null Resource path [{0}] is illegal.", path);
		// Backslashes become slashes before trimming, then one leading slash is dropped because
		// loader names have none: " \conf\a.xml" becomes "conf/a.xml", while a lone "/" stays as
		// it is.
		String tmp = path.replace('\\', '/').trim();
		if (tmp.startsWith("/") && tmp.length() > 1)
			this.path = tmp.substring(1);
		else
			this.path = tmp;

		loader = getClassLoader();
	}

	@Override
	public File getFile() throws IOException {
		return new URLResource(getURL()).getFile();
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		InputStream stream = loader.getResourceAsStream(path);
		if (stream != null)
			return stream;
		throw new FileNotFoundException("[" + path + "] does not identify a resource in the CLASSPATH.");
	}

	@Override
	public Reader getReader() throws FileNotFoundException {
		Reader reader = null;
		InputStream stream = getInputStream();
		if (stream != null)
			reader = new InputStreamReader(stream);
		if (reader != null)
			return reader;
		throw new FileNotFoundException("[" + path + "] does not identify a resource in the CLASSPATH.");
	}

	@Override
	public URL getURL() throws FileNotFoundException {
		URL url = loader.getResource(path);
		if (url != null)
			return url;
		throw new FileNotFoundException("[" + path + "] does not identify a resource in the CLASSPATH.");
	}

	@Override
	public String toString() {
		return path;
	}

	/**
	 * Gets class loader used to locate resource.
	 * 
	 * @see java.lang.Thread#getContextClassLoader()
	 */
	private ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			LogFactory.getLog(ClasspathResource.class).warn("Unable to load context class loader; using ClasspathResource.class class loader");
			loader = ClasspathResource.class.getClassLoader();
		}
		return loader;
	}

	/**
	 * Keyed by the normalized path, so "/a.xml" and "a.xml" share one key.
	 */
	@Override
	public Object getCacheLookupKey() {
		return path;
	}
	
	@Override
	/**
	 * Overriding to avoid repeated lookup
	 */
	public boolean exists() {
		// Cached after the first check, so a resource added or removed later is not noticed.
		if (exists == null)
			exists = super.exists();
		return exists;
	}
}

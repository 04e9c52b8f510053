/*
 * Finds a named resource through a class loader picked once at construction: the thread's context
 * loader, or this class's own loader if that is null. The path is normalized for loader lookups,
 * each stream, reader or URL is resolved anew on every call, and a missing resource surfaces as
 * FileNotFoundException.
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

public class ClasspathResource extends AbstractResource {

	private final String path;
	private final ClassLoader loader;
	private Boolean exists = null;
	
	public ClasspathResource(String path) {
		Validate.notEmpty(path, "Empty/null Resource path [{0}] is illegal.", path);
		// Example: "\conf\app.xml " becomes "/conf/app.xml" here and then "conf/app.xml", the form
		// ClassLoader.getResource expects; a lone "/" stays as it is.
		String tmp = path.replace('\\', '/').trim();
		if (tmp.startsWith("/") && tmp.length() > 1)
			this.path = tmp.substring(1);
		else
			this.path = tmp;
		
		// Captured once, so later lookups use the constructing thread's loader, not the caller's.
		loader = getClassLoader();
	}
	
	public File getFile() throws IOException {
		return new File(getURL().getFile());
	}

	public InputStream getInputStream() throws FileNotFoundException {
		InputStream stream = loader.getResourceAsStream(path);
		if (stream != null) return stream;
		throw new FileNotFoundException("[" + path + "] does not identify a resource in the CLASSPATH.");
	}

	public Reader getReader() throws FileNotFoundException {
		Reader reader = null;
		
		InputStream stream = getInputStream();
		if (stream != null)
			reader = new InputStreamReader(stream);
		
		if (reader != null) return reader;
		
		throw new FileNotFoundException("[" + path + "] does not identify a resource in the CLASSPATH.");
	}

	public URL getURL() throws FileNotFoundException {
		URL url = loader.getResource(path);
		if (url != null) return url;
		throw new FileNotFoundException("[" + path + "] does not identify a resource in the CLASSPATH.");
	}

	public String toString() {
		return path;
	}

	private ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			LogFactory.getLog(ClasspathResource.class).warn("Unable to load context class loader; using ClasspathResource.class class loader");
			loader = ClasspathResource.class.getClassLoader();
		}
		return loader;
	}
	
	public Object getCacheLookupKey() {
		return this.path;
	}

	@Override
	public boolean exists() {
		// Computed on the first call and kept; later changes on the classpath are not seen by this
		// instance.
		if(exists == null) {
			exists = super.exists();
		}
  		return exists;
	}
	

}

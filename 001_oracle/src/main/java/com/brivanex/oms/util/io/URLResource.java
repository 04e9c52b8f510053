/*
 * Holds one URL fixed at construction and opens it on every read; getFile builds a File from the
 * URL's path part, and the reader uses the platform default charset.
 */
package com.brivanex.oms.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.communications.ordermanagement.util.Validate;

public class URLResource extends AbstractResource {

	private static final String CLASSPATH_URL_PREFIX = "classpath:///";
	
	private final URL url;
	
	public URLResource(URL url) {
		Validate.notNull(url, "URL is null.");
		this.url = url;
	}

	public URLResource(String descriptor) throws MalformedURLException{
		Validate.notEmpty(descriptor, "Empty/null URL descriptor [{0}] is illegal.", descriptor);

		int index = descriptor.toLowerCase().indexOf(CLASSPATH_URL_PREFIX);
		URL myUrl = null;
		if(index > -1) {
			String fileName = descriptor.substring(index + CLASSPATH_URL_PREFIX.length());
			Resource cpResource = new ClasspathResource(fileName);
			try {
				myUrl = cpResource.getURL();
			} catch(IOException e) {
				throw new MalformedURLException(e.getMessage());
			}
		} else {
			myUrl = new URL(descriptor);
		}
		this.url = myUrl;
	}
	
	public File getFile() throws IOException {
		return new File(url.getFile());
	}

	public InputStream getInputStream() throws IOException {
		return url.openStream();
	}

	public Reader getReader() throws IOException {
		return new InputStreamReader(getInputStream());
	}

	public URL getURL() {
		return url;

	}

	public String toString() {
		return String.valueOf(url);
	}

	public Object getCacheLookupKey() {
		return url;
	}

}

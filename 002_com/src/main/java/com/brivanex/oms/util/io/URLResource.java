package com.brivanex.oms.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import oracle.communications.ordermanagement.util.Validate;

/**
 * Resource representing a URL-identified physical resource.
 * 
 * @see ClasspathResource
 */
public class URLResource extends AbstractResource {

	/**
	 * Matched case-insensitively anywhere in the descriptor; everything after it is taken as a
	 * classpath path.
	 */
	private static final String CLASSPATH_URL_PREFIX = "classpath:///";
	private final URL url;

	/**
	 * Instantiates Resource wrapping specified URL.
	 * 
	 * @param url
	 *            URL
	 * @throws IllegalArgumentException
	 *             if specified URL is null.
	 */
	public URLResource(URL url) {
		Validate.notNull(url, "URL is null.");
		this.url = url;
	}

	/**
	 * Instantiates Resource wrapping URL identified by given String descriptor.
	 * 
	 * @param descriptor
	 *            Identifies resource by URL; used in constructing URL used to
	 *            locate Resource.
	 * @throws IllegalArgumentException
	 *             Thrown if the URL descriptor is null or Empty.
	 * @throws MalformedURLException
	 *             Thrown if the URL descriptor cannot identify a physical
	 *             resource.
	 */
	public URLResource(String descriptor) throws MalformedURLException {
		Validate.notEmpty(descriptor, "Empty/null URL descriptor [{0}] is illegal.", descriptor);
		int index = descriptor.toLowerCase().indexOf(CLASSPATH_URL_PREFIX);
		if (index > -1) {
			String fileName = descriptor.substring(index + CLASSPATH_URL_PREFIX.length());
			Resource cpResource = new ClasspathResource(fileName);
			try {
				this.url = cpResource.getURL();
			} catch (IOException ex) {
				throw new MalformedURLException(ex.getMessage());
			}
		} else
			this.url = new URL(descriptor);
	}

	@Override
	public File getFile() throws IOException {
		// Decode percent-encoding and drop any query string so the path matches the real file.
		String path = null;
		try {
			path = url.toURI().getPath();
		} catch (URISyntaxException ex) {
			// URL is not a valid URI (e.g. unencoded characters); use its raw path.
		}
		return new File(path != null ? path : url.getPath());
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return url.openStream();
	}

	@Override
	public Reader getReader() throws IOException {
		return new InputStreamReader(getInputStream());
	}

	@Override
	public URL getURL() {
		return url;
	}

	@Override
	public String toString() {
		return String.valueOf(url);
	}

	@Override
	public Object getCacheLookupKey() {
		return url;
	}
}

package com.brivanex.oms.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

/**
 * Interface representing a physical resource.  The abstraction provides access to
 * the resource without requiring knowledge of the physical source location.
 */
public interface Resource {
	
	/**
	 * Does this resource exist?
	 * 
	 * @return true if the resource exists
	 */
	public boolean exists();

	/**
	 * Return the resource as a File object, permitting direct access to the
	 * underlying resource.  Implementations are encouraged to throw a
	 * FileNotFoundException here if the result will never make sense.
	 * 
	 * @return File
	 * @throws IOException 
	 */
	public File getFile() throws IOException;

	/**
	 * Return the resource as a URL, permitting access via Connections.
	 * Implementations are encouraged to throw a FileNotFoundException here if
	 * the result will never make sense.
	 * 
	 * @return URL
	 * @throws IOException 
	 */
	public URL getURL() throws IOException;

	/**
	 * Return a Reader to this resource
	 * 
	 * @return Reader
	 * @throws IOException
	 */
	public Reader getReader() throws IOException;
	
	/**
	 * Return an InputStream to this resource
	 * 
	 * @return InputStream
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException;	

	/**
	 * Return the resource URI as a String, permitting subsequent access.
	 * Implementations are encouraged to throw a IOException here if the URI
	 * cannot be determined.
	 * 
	 * @return String
	 * @throws IOException 
	 */
	public String getUri() throws IOException;
	
	/**
	 * Gets this instance's cache lookup key.
	 */
	public Object getCacheLookupKey();
	
	/**
	 * Get last modified timestamp. 
	 * 
	 * @return resource's last modified timestamp. '0' can be returned if unknown / not supported.
	 * @throws IOException
	 */
	public long getLastModifiedTime() throws IOException;
	
	/**
	 * @return true if underlying resource is a URL, false otherwise.
	 */
	public boolean isURL();
}

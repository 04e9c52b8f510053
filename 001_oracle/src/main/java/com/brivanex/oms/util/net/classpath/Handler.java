/*
 * Stream handler that creates a ClasspathURLConnection and connects it at once, so a missing
 * resource fails inside openConnection.
 */
package com.brivanex.oms.util.net.classpath;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	@Override
  protected URLConnection openConnection(final URL url) throws IOException {
		URLConnection c = new ClasspathURLConnection(url);
		c.connect();
		return c;
	}

}

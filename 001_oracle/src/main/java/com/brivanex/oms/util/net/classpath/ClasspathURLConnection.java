/*
 * URLConnection for classpath resources: connect() takes the URL's file part, drops one leading
 * slash and resolves it through the current thread's context class loader. It then proxies that
 * resource's own connection. For example, a file part "/conf/a.xml" is looked up as "conf/a.xml".
 */
package com.brivanex.oms.util.net.classpath;

import com.brivanex.oms.util.net.AbstractURLConnectionProxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class ClasspathURLConnection extends AbstractURLConnectionProxy {
  
  public ClasspathURLConnection(final URL url) {
    super(url);
    if (url == null) {
      throw new IllegalArgumentException("passed URL is null");
    }
  }
  
  @Override
  public synchronized void connect() throws IOException {
    if (connected) {
      return;
    }

    // connected is still false here, so getURL returns the URL passed to the constructor.
    String fn = this.getURL().getFile();

    if (fn == null) throw new MalformedURLException("URL '" + this.url.toString() + "' missing file declaration");

    // Remove leading slash
    if (fn.startsWith("/") && (fn.length() > 1)) {
      fn = fn.substring(1);
    }

    URL url = Thread.currentThread().getContextClassLoader().getResource(fn);
    if (url == null) {
      throw new FileNotFoundException(fn + " does not reference an available resource on the CLASSPATH");
    } else {
      setProxiedConnection(url.openConnection());
    }
    connected = true;
  }
}

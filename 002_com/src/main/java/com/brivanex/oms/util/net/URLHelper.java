/*
 * Deprecated static facade: every method passes its argument unchanged to the same-named method of
 * the replacement class named in the deprecation note. It returns that method's result or lets its
 * IOException propagate.
 */
package com.brivanex.oms.util.net;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * @deprecated Use <code>oracle.communications.ordermanagement.util.net.URLHelper</code> instead.
 */
@Deprecated
public final class URLHelper {

  /**
   * A private constructor keeps this static-only class from being instantiated.
   */
  private URLHelper() {}

  public static URL createURL(final String spec) {
    return oracle.communications.ordermanagement.util.net.URLHelper.createURL(spec);
  }

  public static InputSource getResourceAsInputSource(final URL url) throws IOException {
    return oracle.communications.ordermanagement.util.net.URLHelper.getResourceAsInputSource(url);
  }

  public static Reader getResourceAsReader(final URL url) throws IOException {
    return oracle.communications.ordermanagement.util.net.URLHelper.getResourceAsReader(url);
  }

  public static String getResourceAsString(final URL url) throws IOException {
    return oracle.communications.ordermanagement.util.net.URLHelper.getResourceAsString(url);
  }
}

/*
 * Base class for URLConnection types whose real work is done by a second URLConnection that a
 * subclass chooses when it connects. A subclass implements connect(), which must call
 * setProxiedConnection and then set the inherited connected flag. From then on every overridden
 * getter and setter, and toString, hashCode and equals, forward to the proxied connection. Before
 * that, each call falls back to plain URLConnection behaviour on this object, so settings made
 * before connect are stored here and this class does not copy them across.
 */
package com.brivanex.oms.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

public abstract class AbstractURLConnectionProxy extends URLConnection {
  
  /** The URLConnection being proxied. */
  private URLConnection proxied;
  
  /**
   * Java requires super(url) to run first, so the null check can only follow it.
   */
  public AbstractURLConnectionProxy(final URL url) {
    super(url);
    if (null == url) {
      throw new IllegalArgumentException("passed URL is null");
    }
  }
  
  /**
   * Returns null until a subclass has called setProxiedConnection.
   */
  protected URLConnection getProxiedConnection() {
    return proxied;
  }
  
  /**
   * Rejecting null here means the forwarding methods can use proxied without a check once
   * connected is true, as long as subclasses call this before setting connected.
   */
  protected void setProxiedConnection(final URLConnection proxied) {
    if (null == proxied) {
      throw new IllegalArgumentException("URLConnection is null");
    }
    this.proxied = proxied;
  }
  
  /**
   * Implementations must leave connected false if they fail, because every forwarding method
   * chooses its target from that flag alone.
   */
  @Override
  public abstract void connect() throws IOException;
  
  @Override
  public InputStream getInputStream() throws IOException {
    // Before connect, URLConnection's own implementation throws UnknownServiceException, so
    // callers must connect first to get a stream.
    if (connected) {
      return proxied.getInputStream();
    }
    return super.getInputStream();
  }
  
  @Override
  public boolean getAllowUserInteraction() {
    if (connected) {
      return proxied.getAllowUserInteraction();
    }
    return super.getAllowUserInteraction();
  }
  
  @Override
  public Object getContent() throws IOException {
    if (connected) {
      return proxied.getContent();
    }
    return super.getContent();
  }
  
  /**
   * The raw Class[] parameter matches URLConnection's own signature, so the rawtypes warning
   * cannot be avoided here.
   */
  @SuppressWarnings("rawtypes")
  @Override
  public Object getContent(final Class[] classes) throws IOException {
    if (connected) {
      return proxied.getContent(classes);
    }
    return super.getContent(classes);
  }
  
  @Override
  public String getContentEncoding() {
    if (connected) {
      return proxied.getContentEncoding();
    }
    return super.getContentEncoding();
  }
  
  @Override
  public int getContentLength() {
    // Before connect the base class has no header fields, so this and the other header-based
    // getters return their defaults, here -1.
    if (connected) {
      return proxied.getContentLength();
    }
    return super.getContentLength();
  }
  
  @Override
  public String getContentType() {
    if (connected) {
      return proxied.getContentType();
    }
    return super.getContentType();
  }
  
  @Override
  public long getDate() {
    if (connected) {
      return proxied.getDate();
    }
    return super.getDate();
  }
  
  @Override
  public boolean getDefaultUseCaches() {
    if (connected) {
      return proxied.getDefaultUseCaches();
    }
    return super.getDefaultUseCaches();
  }
  
  @Override
  public boolean getDoInput() {
    if (connected) {
      return proxied.getDoInput();
    }
    return super.getDoInput();
  }
  
  @Override
  public boolean getDoOutput() {
    if (connected) {
      return proxied.getDoOutput();
    }
    return super.getDoOutput();
  }
  
  @Override
  public long getExpiration() {
    if (connected) {
      return proxied.getExpiration();
    }
    return super.getExpiration();
  }
  
  @Override
  public String getHeaderField(final int n) {
    if (connected) {
      return proxied.getHeaderField(n);
    }
    return super.getHeaderField(n);
  }
  
  @Override
  public String getHeaderField(final String name) {
    if (connected) {
      return proxied.getHeaderField(name);
    }
    return super.getHeaderField(name);
  }
  
  /**
   * Default is the caller's fallback value and is passed through unchanged to whichever connection
   * answers.
   */
  @Override
  public long getHeaderFieldDate(final String name, final long Default) {
    if (connected) {
      return proxied.getHeaderFieldDate(name, Default);
    }
    return super.getHeaderFieldDate(name, Default);
  }
  
  @Override
  public int getHeaderFieldInt(final String name, final int Default) {
    if (connected) {
      return proxied.getHeaderFieldInt(name, Default);
    }
    return super.getHeaderFieldInt(name, Default);
  }
  
  @Override
  public String getHeaderFieldKey(final int n) {
    if (connected) {
      return proxied.getHeaderFieldKey(n);
    }
    return super.getHeaderFieldKey(n);
  }
  
  @Override
  public long getIfModifiedSince() {
    if (connected) {
      return proxied.getIfModifiedSince();
    }
    return super.getIfModifiedSince();
  }
  
  @Override
  public long getLastModified() {
    if (connected) {
      return proxied.getLastModified();
    }
    return super.getLastModified();
  }
  
  @Override
  public OutputStream getOutputStream() throws IOException {
    // Like getInputStream, the base version throws UnknownServiceException, so output also needs
    // connect first.
    if (connected) {
      return proxied.getOutputStream();
    }
    return super.getOutputStream();
  }
  
  @Override
  public Permission getPermission() throws IOException {
    if (connected) {
      return proxied.getPermission();
    }
    return super.getPermission();
  }
  
  @Override
  public String getRequestProperty(final String key) {
    if (connected) {
      return proxied.getRequestProperty(key);
    }
    return super.getRequestProperty(key);
  }
  
  @Override
  public URL getURL() {
    // After connect this returns the proxied connection's URL, which can differ from the URL given
    // to the constructor, for example a resolved resource URL.
    if (connected) {
      return proxied.getURL();
    }
    return super.getURL();
  }
  
  @Override
  public boolean getUseCaches() {
    if (connected) {
      return proxied.getUseCaches();
    }
    return super.getUseCaches();
  }
  
  @Override
  public void setAllowUserInteraction(final boolean allowuserinteraction) {
    // Once connected, the base setter would throw IllegalStateException because it checks this
    // object's connected flag, so the value goes to the proxied connection, which accepts it only
    // if that connection has not connected yet.
    if (connected) {
      proxied.setAllowUserInteraction(allowuserinteraction);
    } else {
      super.setAllowUserInteraction(allowuserinteraction);
    }
  }
  
  @Override
  public void setDefaultUseCaches(final boolean defaultusecaches) {
    if (connected) {
      proxied.setDefaultUseCaches(defaultusecaches);
    } else {
      super.setDefaultUseCaches(defaultusecaches);
    }
  }
  
  @Override
  public void setDoInput(final boolean doinput) {
    if (connected) {
      proxied.setDoInput(doinput);
    } else {
      super.setDoInput(doinput);
    }
  }
  
  @Override
  public void setDoOutput(final boolean dooutput) {
    if (connected) {
      proxied.setDoOutput(dooutput);
    } else {
      super.setDoOutput(dooutput);
    }
  }
  
  @Override
  public void setIfModifiedSince(final long ifmodifiedsince) {
    if (connected) {
      proxied.setIfModifiedSince(ifmodifiedsince);
    } else {
      super.setIfModifiedSince(ifmodifiedsince);
    }
  }
  
  @Override
  public void setRequestProperty(final String key, final String value) {
    // The base version, used before connect, rejects a null key with NullPointerException.
    if (connected) {
      proxied.setRequestProperty(key, value);
    } else {
      super.setRequestProperty(key, value);
    }
  }
  
  @Override
  public void setUseCaches(final boolean usecaches) {
    if (connected) {
      proxied.setUseCaches(usecaches);
    } else {
      super.setUseCaches(usecaches);
    }
  }
  
  @Override
  public String toString() {
    // Once connected, the text describes the proxied connection, not this wrapper.
    if (connected) {
      return proxied.toString();
    }
    return super.toString();
  }
  
  @Override
  public int hashCode() {
    // Hash code and equality switch to the proxied connection at connect, so results differ before
    // and after connect; keep instances out of hash-based collections across that call.
    if (connected) {
      return proxied.hashCode();
    }
    return super.hashCode();
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (connected) {
      return proxied.equals(obj);
    }
    return super.equals(obj);
  }
}

/*
 * Services a view rule can call: the locale, a log, serialising a node to XML text, and resolvers
 * for URIs, entities and schema resources.
 */
package com.brivanex.oms.view.rule;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ext.EntityResolver2;

public interface ViewRuleContext 
{
    public Locale getLocale();
    public Log log();
    public String toXMLString(Node node);
    public URIResolver getUriResolver();
    public EntityResolver2 getEntityResolver();
    public LSResourceResolver getLSResourceResolver();
    public StreamSource resolveAsStreamSource(String uri) throws TransformerException;
    public StreamSource resolveAsStreamSource(String uri, String baseUrl) throws TransformerException;
    /**
     * Resolves a path to a string and can fail on a malformed URL or an I/O error.
     */
    public String resolve(String path) throws MalformedURLException, IOException;
    /**
     * Credential lookups report failure through TransformerException, like the resolve-as-source
     * methods.
     */
    public String getCredential(String alias, String key) throws TransformerException;
    public String getOsmCredentialPassword(String alias) throws TransformerException;
}

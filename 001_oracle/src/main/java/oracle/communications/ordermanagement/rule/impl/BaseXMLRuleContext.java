/*
 * Supplies the environment that XML view rules run in: the JVM default locale, a shared class
 * logger, pretty-printed XML text, catalog-based URI and entity resolution, and password
 * credentials from the platform credential store. It extends the rule container, so one object
 * holds both the rules and the context they run with. It also keeps a per-instance cache of
 * external instance elements keyed by any object. Every resolver method goes to the same system
 * catalog resolver. Both credential methods return the credential as the name and password joined
 * by a slash.
 */
package oracle.communications.ordermanagement.rule.impl;

import com.brivanex.oms.view.rule.ViewRuleContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.rule.def.ExternalInstanceCache;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.security.jps.service.JpsServiceLocator;
import oracle.security.jps.service.ServiceLocator;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ext.EntityResolver2;

public class BaseXMLRuleContext extends BaseXMLRuleContainer implements ViewRuleContext, ExternalInstanceCache
{
    /**
     * Null until the first addCachedExternalInstance call, so a context that never caches
     * allocates no map; cached elements live as long as this context object.
     */
    private Map<Object, Element> nodeScopeExternalInstanceCache = null;
    private static Log log = LogFactory.getLog(BaseXMLRuleContext.class);
    private static final String OSM_CREDENTIAL_MAPNAME = "osm";
    private static final String OSM_CREDENTIAL_KEYNAME_PREFIX = "osmUser_";

    public BaseXMLRuleContext()
    {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.brivanex.oms.view.rule.ViewRuleContext#getLocale()
     */
    @Override
    public Locale getLocale()
    {
        // Always the JVM default, not a per-request or per-user locale.
        return Locale.getDefault();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.brivanex.oms.view.rule.ViewRuleContext#log()
     */
    @Override
    public Log log()
    {
        return log;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.brivanex.oms.view.rule.ViewRuleContext#toXMLString(org.w3c.dom.Node)
     */
    @Override
    public String toXMLString(Node node)
    {
        return XMLHelper.prettyPrintXML(node);
    }

    @Override
    public Element addCachedExternalInstance(Object key, Element value)
    {
        if (nodeScopeExternalInstanceCache == null)
        {
            nodeScopeExternalInstanceCache = new HashMap<Object, Element>();
        }
        // A later value for an equal key replaces the earlier one; the return value is the element
        // previously stored under that key, or null.
        return nodeScopeExternalInstanceCache.put(key, value);
    }

    @Override
    public Element getCachedExternalInstance(Object key)
    {
        if (nodeScopeExternalInstanceCache != null)
        {
            return nodeScopeExternalInstanceCache.get(key);
        }
        else
        {
            // Nothing has been cached yet, so every key misses.
            return null;
        }
    }

    @Override
    public EntityResolver2 getEntityResolver()
    {
        // The same system catalog resolver also serves as the LSResourceResolver and URIResolver
        // below.
        return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.view.rule.ViewRuleContext#getLSResourceResolver()
     */
    @Override
    public LSResourceResolver getLSResourceResolver()
    {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.view.rule.ViewRuleContext#getUriResolver()
     */
    @Override
    public URIResolver getUriResolver()
    {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.view.rule.ViewRuleContext#resolveAsStreamSource(java.lang.String)
     */
    @Override
    public StreamSource resolveAsStreamSource(String uri) throws TransformerException
    {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsStreamSource(uri);
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.view.rule.ViewRuleContext#resolveAsStreamSource(java.lang.String, java.lang.String)
     */
    @Override
    public StreamSource resolveAsStreamSource(String uri, String baseUri) throws TransformerException
    {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsStreamSource(uri, baseUri);
    }
    
    /* (non-Javadoc)
     * @see com.brivanex.oms.view.rule.ViewRuleContext#resolve(java.lang.String)
     */
    @Override
    public String resolve(String uri) throws MalformedURLException, IOException
    {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(uri);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.brivanex.oms.view.rule.ViewRuleContext#getCredential(java.lang.String, java.lang.String)
     */
    @Override
    public String getCredential(String map, String key) throws TransformerException
    {
        try
        {
            // The credential store is looked up through the JPS service locator on every call;
            // nothing is kept between calls.
            ServiceLocator locator = JpsServiceLocator.getServiceLocator();
            CredentialStore store = (CredentialStore) locator.lookup(CredentialStore.class);
            PasswordCredential pwdCredential = (PasswordCredential) store.getCredential(map, key);
            // A missing map or key yields null here. The exception thrown is caught by the block
            // below and rethrown wrapped, with the same message.
            if (pwdCredential == null)
            {
                throw new TransformerException("Fail to find password credential with specified map and key name.");
            }
            // Returns the user name and password joined by a slash; for name svc and password pw
            // the result is svc/pw.
            return pwdCredential.getName() + "/" + String.copyValueOf(pwdCredential.getPassword());
        }
        catch (Exception e)
        {
            // Any failure, including a lookup error or a credential of another type failing the
            // cast, surfaces as a TransformerException with the original as its cause.
            throw new TransformerException("Fail to find password credential with specified map and key name.", e);
        }
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.view.rule.ViewRuleContext#getOsmCredentialPassword(java.lang.String)
     */
	@Override
	public String getOsmCredentialPassword(String username) throws TransformerException
	{
        try
        {
            ServiceLocator locator = JpsServiceLocator.getServiceLocator();
            CredentialStore store = (CredentialStore) locator.lookup(CredentialStore.class);
            // Uses the fixed map osm with the key osmUser_ followed by the user name; for user
            // admin the key is osmUser_admin.
            PasswordCredential pwdCredential = (PasswordCredential) store.getCredential(OSM_CREDENTIAL_MAPNAME, OSM_CREDENTIAL_KEYNAME_PREFIX + username);
            if (pwdCredential == null)
            {
                throw new TransformerException("Fail to find password credential for specified OSM user "+username);
            }
            return pwdCredential.getName() + "/" + String.copyValueOf(pwdCredential.getPassword());
        }
        catch (Exception e)
        {
            throw new TransformerException("Fail to find password credential with specified OSM user "+username, e);
        }
	}

}

/*
 * Describes an external instance: an adapter class loaded by name, a set of named parameters, and
 * cache settings, with a key that identifies the definition. addParameter checks each expression
 * before storing it. XQuery text is compiled once to prove it is valid and then stored as a
 * string. Any other expression is compiled into an XPath object and stored in that form. makeKey
 * combines the parameters, adapter class name, language and concrete class name into one MultiKey
 * the first time it is called, and returns that same key afterwards.
 */
package oracle.communications.ordermanagement.rule.def.impl;

import com.saxonica.config.EnterpriseConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.rule.def.ExternalInstanceDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;
import oracle.communications.ordermanagement.util.xml.SaxonActivator;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;

public class BaseExternalInstanceDef extends AbstractInstanceDef implements ExternalInstanceDef {

    private static Log log = LogFactory.getLog(BaseExternalInstanceDef.class);

    /**
     * Stays null until setAdapterClass receives a non-empty name; toString prints "null" in that
     * case.
     */
    private Class adapterClass = null;

    /**
     * Maps a parameter name to either the raw XQuery text or a compiled XPath, depending on the
     * expression type passed to addParameter. LinkedMap keeps insertion order, which fixes the
     * order of entries in makeKey.
     */
    private Map parameters = null;

    private int cacheScope = 300;

    private long cacheTimeout = 15000l;

    private int cacheMaxSize = 50;

    /**
     * Filled lazily by makeKey and never reset, so parameters or an adapter set after the first
     * makeKey call do not change the key.
     */
    private MultiKey key = null;

    public BaseExternalInstanceDef() {
        parameters = new LinkedMap();
    }

    public Class getAdapterClass() {
        return adapterClass;
    }

    public Map getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public void addParameter(String name, String expression,
            String expressionType) throws XPathException, JaxenException {
        // Only the exact string "xqueryType" selects XQuery; any other value, including null,
        // takes the XPath branch.
        if ("xqueryType".equals(expressionType) ) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("compiling xquery expression for externalInstanceType parameter: "
                            + "parameter name[" + name + "] xquery[\n"
                            + StringUtils.trim(expression) + "\n]");
                }

                EnterpriseConfiguration config = new EnterpriseConfiguration();
                SaxonActivator.activate(config);

                // just check if the parameter can be compiled
                XQueryHelper.compileQuery(null, new StringReader(expression),
                        Collections.EMPTY_MAP, config, null);

                // The source text is stored, not the compiled form; adding the same name again
                // replaces the earlier value.
                parameters.put(name, expression);
            } catch (XPathException e) {
                log.warn("failed to compile xquery expression for "
                        + "externalInstanceType parameter: parameter name["
                        + name + "] xquery[\n" + StringUtils.trim(expression)
                        + "\n]", e);
                throw e;
            } catch (IOException x) {
                // An IOException from reading the query text is wrapped, so callers see only
                // XPathException or JaxenException.
                throw new XPathException(x);
            }
        } else {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("compiling xpath expression for externalInstanceType parameter: "
                            + "parameter name[" + name + "] xpath["
                            + expression + "]");
                }

                parameters.put(name, new NoNamespaceDOMXPath(expression));
            } catch (JaxenException e) {
                log.warn("failed to compile xquery expression for "
                        + "externalInstanceType parameter: parameter name["
                        + name + "] xquery["
                        + StringUtils.trim(expression) + "]", e);
                throw e;
            }
        }

    }

    public void setAdapterClass(String adapterClassName)
            throws ClassNotFoundException {
        // Resolves the class through the current thread's context class loader, so the result
        // depends on which loader is current when the definition is built.
        setAdapterClass(adapterClassName, Thread.currentThread()
                .getContextClassLoader());
    }

    public void setAdapterClass(String adapterClassName, ClassLoader classLoader)
            throws ClassNotFoundException {
        // A null or empty name is ignored and leaves any previously loaded class in place.
        if (adapterClassName != null
                && ! adapterClassName.equals("")) {
            adapterClass = classLoader.loadClass(adapterClassName);
        }
    }

    public int getCacheScope() {
        return cacheScope;
    }

    public void setCacheScope(int cacheLevel) {
        this.cacheScope = cacheLevel;
    }

    public long getCacheTimeout() {
        return cacheTimeout;
    }

    public void setCacheTimeout(long cacheLifespan) {
        this.cacheTimeout = cacheLifespan;
    }

    public int getCacheMaxSize() {
        return cacheMaxSize;
    }

    public void setCacheMaxSize(int cacheMaxSize) {
        this.cacheMaxSize = cacheMaxSize;
    }

    /**
     * Example: parameters a→x then b→y, adapter class C and language "en" produce the key [a, x,
     * b, y, C, en, concrete class name]. Requires an adapter class to have been set, because its
     * name is read without a null check.
     */
    public Object makeKey() {
        if (key == null) {
            final List keyList = new ArrayList();
            final Map paramDefs = getParameters();
            Object paramKey;
            Object value;
            for (final Iterator it = paramDefs.keySet().iterator(); it.hasNext();) {
                paramKey = it.next();
                value = paramDefs.get(paramKey);
                keyList.add(paramKey);
                keyList.add(value);
            }
            keyList.add(getAdapterClass().getName());
            keyList.add(getLanguage());
            keyList.add(getClass().getName());
            key = new MultiKey(keyList.toArray());
        }
        return key;
    }

    public String toString() {
        return getClass().getName() + " adapter["
                + (adapterClass != null ? adapterClass.getName() : "null")
                + "], parameters[" + getParameters()
                + "], cacheScope[" + getCacheScope()
                + "] cacheTimeout[" + getCacheTimeout()
                + "], cacheMaxSize[" + getCacheMaxSize() + "]";
    }

}

/*
 * Turns a health policy's constraint-rule definitions into rule definitions held by this
 * container, then evaluates every resulting rule against one context node and returns the
 * collected results. The same object is also the context those rules evaluate in: it supplies the
 * locale, the log, result objects, catalog-based URI resolution and credential lookup. It also
 * serves as a node-scope cache of external instance elements. checkHealthPolicy must run first,
 * because it stores the locale that every created result uses. While evaluating, it attaches this
 * object to the context node as user data and detaches it afterwards.
 */
package com.brivanex.oms.system.health;

import com.metasolv.oms.orderModel.x2002.x06.x25.ConstraintRuleType;
import com.metasolv.oms.orderModel.x2002.x06.x25.ExternalInstanceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.HealthPolicyType;
import com.metasolv.oms.orderModel.x2002.x06.x25.InlineInstanceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.InstanceCacheType;
import com.metasolv.oms.orderModel.x2002.x06.x25.InstanceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.XpathLocalizedExpressionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.XpathType;
import com.metasolv.oms.orderModel.x2002.x06.x25.XqueryInstanceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.XqueryType;
import com.brivanex.oms.model.base.BaseMetaData;
import com.brivanex.oms.security.credstore.PasswordCredStore;
import com.brivanex.oms.util.xml.XPathHelper;
import com.brivanex.oms.view.rule.ConstraintContext;
import com.brivanex.oms.view.rule.ConstraintResult;
import com.brivanex.oms.view.rule.ConstraintRule;
import com.brivanex.oms.view.rule.base.BaseConstraintResult;
import com.brivanex.oms.view.rule.base.BaseViewRuleContainer;
import com.brivanex.oms.view.rule.def.base.BaseConstraintRule;
import com.brivanex.oms.view.rule.def.base.BaseConstraintRuleDef;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.rule.def.ExternalInstanceCache;
import oracle.communications.ordermanagement.rule.def.ExternalInstanceDef;
import oracle.communications.ordermanagement.rule.def.InstanceDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseExternalInstanceDef;
import oracle.communications.ordermanagement.system.health.HealthCheckResultProvider;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlOptions;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ext.EntityResolver2;

/**
 * Acts as rule container, constraint context and external instance cache at once, so the rules it
 * holds call back into this same object during evaluation.
 */
public class HealthPolicyRunner extends BaseViewRuleContainer implements ConstraintContext, ExternalInstanceCache
{
    /**
     * Shared by every instance; the log() method hands this same logger to the rules.
     */
    private static Log log = LogFactory.getLog( HealthPolicyRunner.class );

    /**
     * Null until checkHealthPolicy stores the caller's locale; getLocale and every
     * createConstraintResult variant read it.
     */
    private Locale locale;

    /**
     * Created lazily by the first addCachedExternalInstance call. Nothing in this class clears it,
     * so entries stay for this object's lifetime, including across later checkHealthPolicy calls.
     */
    private Map<Object,Element> nodeScopeExternalInstanceCache = null;

    /**
     * Builds the constraint rules of a health policy and evaluates them.
     *
     * @param ruleContextNode used a contextNode in rule evaluation
     */
    public Collection<ConstraintResult> checkHealthPolicy( HealthPolicyType healthPolicy, Locale locale, Node ruleContextNode )
    {
        // Always returned, never null; a policy that fails entirely still yields one ERROR result
        // here.
        Collection<ConstraintResult> result = new ArrayList<ConstraintResult>();
        try
        {
            // Stored before any rule is built or evaluated so that results created later,
            // including error results, carry this locale.
            this.locale = locale;

            if( log.isDebugEnabled() )
            {
                log.debug("Processing system health policy["+healthPolicy.getName()+"] desc["+healthPolicy.getDescription()+"]");
            }
            // Compiled once and reused to read the text content of each XPath-type external
            // instance parameter.
            XPath selectText = XPathHelper.getXPath("text()");
            // Inner-only, declaration-free save options, used when serialising XQuery parameters
            // so only the element's content is kept.
            XmlOptions saveOption = new XmlOptions();
            saveOption.setSaveInner();
            saveOption.setSaveNoXmlDecl();
            // Each rule gets its own try, so a parse failure in one rule is logged and only that
            // rule is dropped; the rest of the policy is still built.
            for( ConstraintRuleType constraintRuleDef : healthPolicy.getSystemConstraintRuleArray() )
            {
                try
                {
                    // A rule is skipped only when the enabled attribute is present and false; a
                    // missing attribute means the rule is enabled.
                    if ( constraintRuleDef.isSetEnabled() &&
                         ! constraintRuleDef.getEnabled() )
                    {
                        if( log.isDebugEnabled() )
                        {
                            log.debug("Constraint rule["+constraintRuleDef.getDescription()+"] in health policy["+healthPolicy.getName()+"] disabled - this rule will be ignored");
                        }
                    }
                    else
                    {
                        if( log.isDebugEnabled() )
                        {
                            log.debug("Creating constraint rule["+constraintRuleDef.getDescription()+"]");
                        }
                        BaseConstraintRuleDef constraintDef = new BaseConstraintRuleDef();
                        // Mapping example: severity 2 gives WARNING, 3 gives ERROR, 4 gives
                        // CRITICAL, and any other set value such as 1 or 5 gives VALID. When
                        // severity is absent, setSeverity is not called at all.
                        if( constraintRuleDef.isSetSeverity() )
                        {
                            // map the policy severity onto the rule severity levels
                            switch (constraintRuleDef.getSeverity().intValue())
                            {
                                case 2:
                                    constraintDef.setSeverity(ConstraintResult.WARNING);
                                    break;
                                case 3:
                                    constraintDef.setSeverity(ConstraintResult.ERROR);
                                    break;
                                case 4:
                                    constraintDef.setSeverity(ConstraintResult.CRITICAL);
                                    break;
                                default:
                                    constraintDef.setSeverity(ConstraintResult.VALID);
                                    break;
                            }
                        }
                        // Each expression is parsed by addExpression. A JaxenException disables
                        // the definition and rethrows as XPathParseException, which the per-rule
                        // catch logs, so the rule is never added.
                        for( String expression : constraintRuleDef.getExpressionArray() )
                        {
                            try
                            {
                                if( log.isDebugEnabled() )
                                {
                                    log.debug("expresssion["+expression+"]");
                                }
                                constraintDef.addExpression(expression);
                            }
                            catch( JaxenException x )
                            {
                                constraintDef.setEnabled(false);
                                throw new BaseMetaData.XPathParseException("Error loading system contraint rule: expressionType[xpathType] rule["+constraintRuleDef.getDescription()+"] expression["+expression+"]", x);
                            }
                        }
                        for( XpathLocalizedExpressionType message : constraintRuleDef.getMessageArray() )
                        {
                            // A message without a lang attribute falls back to the JVM default
                            // locale, lower-cased. For example, en_US becomes "en_us".
                            String language = null;
                            if( message.isSetLang() )
                            {
                                language = message.getLang();
                            }
                            else
                            {
                                language = Locale.getDefault().toString().toLowerCase();
                            }
                            try
                            {
                                if( log.isDebugEnabled() )
                                {
                                    log.debug("message["+message.getStringValue()+"] lang["+language+"]");
                                }
                                // The message text is parsed here too, so a malformed message
                                // drops the whole rule just as a bad expression does.
                                constraintDef.addMessage(language,message.getStringValue());
                            }
                            catch (JaxenException x)
                            {
                                constraintDef.setEnabled(false);
                                throw new BaseMetaData.XPathParseException("Error loading system contraint rule: rule["+constraintRuleDef.getDescription()+"] message["+message.getStringValue()+"]", x);
                            }
                        }
                        // Instances get the same default-locale fallback for their language as
                        // messages do.
                        for( InstanceType instance : constraintRuleDef.getInstanceArray() )
                        {
                            String instanceLanguage = null;
                            if( instance.isSetLang() )
                            {
                                instanceLanguage = instance.getLang();
                            }
                            else
                            {
                                instanceLanguage = Locale.getDefault().toString().toLowerCase();
                            }
                            String instanceType = null;
                            // Only the three known subtypes are handled. Any other instance type
                            // logs a warning, leaves instanceType null and is skipped by the check
                            // below.
                            if( instance instanceof ExternalInstanceType )
                            {
                                instanceType = "externalInstance";
                            }
                            else if ( instance instanceof InlineInstanceType )
                            {
                                instanceType = "inlineInstance";
                            }
                            else if ( instance instanceof XqueryInstanceType )
                            {
                                instanceType = "xqueryInstance";
                            }
                            else
                            {
                               log.warn("Unknown instance type["+instance.getClass().getName());
                            }
                            if( instanceType != null )
                            {
                                // Looked up or created by name and language, with a type built
                                // from the chosen type string and a DB source.
                                InstanceDef instanceDef = constraintDef.getOrCreateInstanceDef(instance.getName(),instanceLanguage,new oracle.communications.ordermanagement.rule.def.InstanceType(instanceType,oracle.communications.ordermanagement.rule.def.InstanceType.TypeSource.DB_SOURCE));
                                if( instanceType.equals("externalInstance") )
                                {
                                    ExternalInstanceType externalInstanceType = (ExternalInstanceType)instance;
                                    // The cast assumes an externalInstance definition is a
                                    // BaseExternalInstanceDef. A ClassCastException is not an
                                    // XPathParseException, so it would escape the per-rule catch
                                    // and end the whole check in the outer handler.
                                    BaseExternalInstanceDef externalDef = (BaseExternalInstanceDef)instanceDef;
                                    try
                                    {
                                        // A ClassNotFoundException for the adapter becomes a parse
                                        // exception. The definition is not disabled first, but the
                                        // throw still skips addRuleDef.
                                        externalDef.setAdapterClass(externalInstanceType.getAdapter());
                                    }
                                    catch (ClassNotFoundException x)
                                    {
                                        throw new BaseMetaData.XPathParseException("Error loading system contraint rule external intstance: rule["+constraintRuleDef.getDescription()+"] class["+externalInstanceType.getAdapter()+"]", x);
                                    }
                                    for ( XpathType xpathParameter : externalInstanceType.getParameterArray() )
                                    {
                                        // XQuery parameters are stored as their serialised inner
                                        // XML. Every other parameter is stored as text and tagged
                                        // xpathType.
                                        if( xpathParameter instanceof XqueryType )
                                        {
                                            try
                                            {
                                                // The XQuery parameter text is passed in
                                                // unevaluated. It is serialised with the inner-only
                                                // save options, so the wrapping element is dropped.
                                                externalDef.addParameter(xpathParameter.getName(), xpathParameter.xmlText(saveOption) ,"xqueryType");
                                            }
                                            catch (Exception x)
                                            {
                                                constraintDef.setEnabled(false);
                                                throw new BaseMetaData.XPathParseException("Error loading system contraint rule: instance["+instance.getName()+"] parameter["+xpathParameter.getName()+"] xquery["+xpathParameter.xmlText() ,x);
                                            }
                                        }
                                        else
                                        {
                                            try
                                            {
                                                // Only the string value of the parameter element's
                                                // text() selection is passed, not its markup.
                                                externalDef.addParameter(xpathParameter.getName(),selectText.stringValueOf(xpathParameter.getDomNode()),"xpathType");
                                            }
                                            catch (Exception x)
                                            {
                                                constraintDef.setEnabled(false);
                                                throw new BaseMetaData.XPathParseException("Error loading system contraint rule: instance["+instance.getName()+"] parameter["+xpathParameter.getName()+"] xpath["+xpathParameter.xmlText(),x);
                                            }
                                        }
                                    }
                                    // Cache settings are applied only when a cache element is
                                    // present. A scope outside the three handled values leaves the
                                    // definition's scope unchanged, and so do an absent timeout or
                                    // max size.
                                    if( externalInstanceType.isSetCache() )
                                    {
                                        InstanceCacheType cache = externalInstanceType.getCache();
                                        InstanceCacheType.Scope.Enum scope = cache.getScope();
                                        if( scope.equals(InstanceCacheType.Scope.SYSTEM) )
                                        {
                                            externalDef.setCacheScope(ExternalInstanceDef.SYSTEM_CACHE_SCOPE);
                                        }
                                        else if( scope.equals(InstanceCacheType.Scope.NODE) )
                                        {
                                            externalDef.setCacheScope(ExternalInstanceDef.NODE_CACHE_SCOPE);
                                        }
                                        else if( scope.equals(InstanceCacheType.Scope.NONE) )
                                        {
                                            externalDef.setCacheScope(ExternalInstanceDef.NO_CACHE);
                                        }
                                        if( cache.isSetTimeout() )
                                        {
                                            externalDef.setCacheTimeout(cache.getTimeout().longValue());
                                        }
                                        if( cache.isSetMaxSize() )
                                        {
                                            externalDef.setCacheMaxSize(cache.getMaxSize().intValue());
                                        }
                                    }
                                }
                                else if ( instanceType.equals("inlineInstance") ||
                                          instanceType.equals("xqueryInstance") )
                                {
                                }
                                if( log.isDebugEnabled() )
                                {
                                    log.debug("added "+instanceDef);
                                }
                            }
                        }

                        // Definitions that reach this point are registered with the container;
                        // getConstraintRules below reads from that same container.
                        if( constraintDef.isEnabled() )
                        {
                            this.addRuleDef(constraintDef);
                        }
                    }
                }
                catch (BaseMetaData.XPathParseException x)
                {
                    log.error("Error reading system health policy["+healthPolicy.getName()+"] desc["+healthPolicy.getDescription()+"]", x);
                }
            }
            // Exposes this object to rule evaluation through the context node under two keys, once
            // as view rule container and once as external instance cache. Both keys are reset to
            // null after evaluation.
            ruleContextNode.setUserData("http://www.metasolv.com/provisioning/viewRuleContainer",this,null);
            ruleContextNode.setUserData("http://www.metasolv.com/provisioning/externalInstanceCache",this,null);

            // Only BaseConstraintRule instances are evaluated; any other rule kind is silently
            // skipped.
            for( ConstraintRule constraintRule : getConstraintRules() )
            {
                if( constraintRule instanceof BaseConstraintRule )
                {
                    BaseConstraintRule baseConstraintRule = (BaseConstraintRule)constraintRule;
                    try
                    {
                        ConstraintResult constraintResult = baseConstraintRule.evalConstraintRule(this,ruleContextNode);
                        if( log.isDebugEnabled() ) log.debug("result["+constraintResult+"]");
                        // A null result from evaluation adds nothing to the returned collection.
                        if( constraintResult != null )
                        {
                            result.add(constraintResult);
                        }
                    }
                    catch( Exception x )
                    {
                        log.error("Error evaluating system health policy["+healthPolicy.getName()+"]");
                        // A failing rule still produces a result: an ERROR result holding the
                        // exception, whose severity is then replaced by the value derived from the
                        // rule's own severity.
                        ConstraintResult constraintResult = createConstraintResult(x);
                        constraintResult.setSeverity(getIndexedSeverity((BaseConstraintRule)constraintRule));
                        result.add(constraintResult);
                    }
                }
            }
            ruleContextNode.setUserData("http://www.metasolv.com/provisioning/viewRuleContainer",null,null);
            ruleContextNode.setUserData("http://www.metasolv.com/provisioning/externalInstanceCache",null,null);
        }
        catch ( Exception x )
        {
            log.error("Error evaluating system health policy["+healthPolicy.getName()+"]");
            ConstraintResult constraintResult = createConstraintResult(x);
            result.add(constraintResult);
        }
        return result;
    }
    
    /**
     * Compiles the expression through the shared helper; parse errors surface as JaxenException.
     */
    public XPath createXPath(String xpath) throws JaxenException
    {
        return XPathHelper.getXPath(xpath);
    }

    @Override
    public Locale getLocale()
    {
        return locale;
    }

    @Override
    public org.apache.commons.logging.Log log()
    {
        return log;
    }

    @Override
    public String toXMLString( Node node )
    {
        return XMLHelper.prettyPrintXML(node);
    }

    /**
     * Every factory variant below funnels through this one, so all of them use the locale stored
     * by checkHealthPolicy.
     */
    @Override
    public ConstraintResult createConstraintResult(int severity)
    {
        ConstraintResult result = new BaseConstraintResult(this.getLocale());
        result.setSeverity(severity);
        return result;
    }

    @Override
    public ConstraintResult createConstraintResult(int severity, String message)
    {
        ConstraintResult result = createConstraintResult(severity);
        result.addMessage(message);
        return result;
    }

    @Override
    public ConstraintResult createConstraintResult(int severity, String[] messages)
    {
        ConstraintResult result = createConstraintResult(severity);
        // A null array yields a result with the given severity and no messages.
        if( messages != null )
        {
            for( String message : messages )
            {
                result.addMessage(message);
            }
        }
        return result;
    }

    @Override
    public ConstraintResult createConstraintResult( Throwable exception )
    {
        // Exception results always start at ERROR; callers may override the severity afterwards,
        // as the evaluation loop does.
        ConstraintResult result = createConstraintResult(ConstraintResult.ERROR);
        result.addMessage(exception);
        return result;
    }

    @Override
    public Element addCachedExternalInstance( Object key, Element value )
    {
        // put returns the element previously cached under the key, or null when the key is new.
        if( nodeScopeExternalInstanceCache == null )
        {
            nodeScopeExternalInstanceCache = new HashMap<Object,Element>();
        }
        return nodeScopeExternalInstanceCache.put(key,value);
    }

    @Override
    public Element getCachedExternalInstance( Object key )
    {
        // Returns null both when nothing has ever been cached and when the key is absent.
        if( nodeScopeExternalInstanceCache != null )
        {
            return nodeScopeExternalInstanceCache.get(key);
        }
        return null;
    }

    /**
     * All resolver accessors return the same system catalog resolver, so entity, LS-resource and
     * transform lookups share one catalog.
     */
    @Override
    public EntityResolver2 getEntityResolver()
    {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    @Override
    public LSResourceResolver getLSResourceResolver() {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    @Override
    public URIResolver getUriResolver()
    {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver();
    }

    @Override
    public StreamSource resolveAsStreamSource( String uri ) throws TransformerException {
        // Both overloads delegate to the system catalog resolver, with or without a base URI for
        // relative resolution.
        return CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsStreamSource(uri);
    }

    @Override
    public StreamSource resolveAsStreamSource( String uri, String baseUri ) throws TransformerException
    {
        return CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsStreamSource(uri,baseUri);
    }

    @Override
    public String resolve(String uri) throws MalformedURLException, IOException
    {
        // Delegates to safeResolveUri on the system catalog resolver; the declared URL and IO
        // exceptions are left to propagate.
        return CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri( uri );
    }

    @Override
    public String getCredential( String map, String key ) throws TransformerException 
    {
    	try 
    	{
			// A new credential store is created on every call. Any failure, checked or not, is
			// rethrown as a TransformerException naming the map and key.
			PasswordCredStore pwdCredStore = new PasswordCredStore();

    		return pwdCredStore.getCredential( map, key );
    		
    	} 
    	catch (Exception e) 
    	{
    		throw new TransformerException("Fail to find password credential with for specified map=" + map + " key=" + key, e);
		}
    }

	@Override
	public String getOsmCredentialPassword(String username) throws TransformerException {
		try {
			// Follows the same pattern as getCredential, keyed by user name, and wraps every
			// failure in a TransformerException.
			PasswordCredStore pwdCredStore = new PasswordCredStore();
			return pwdCredStore.getOsmCredentialPassword(username);
		} catch (Exception e) {
			throw new TransformerException("Fail to find password credential with for OSM user " + username, e);
		}
	}

    /**
     * Passes the rule's configured severity and WARNING to getNextLower. Its result replaces the
     * fixed ERROR on results built from evaluation exceptions.
     */
    private int getIndexedSeverity(BaseConstraintRule rule) 
    {
        return HealthCheckResultProvider.ConstraintSeverity.getNextLower(rule.getSeverity(),ConstraintResult.WARNING);
    }

}

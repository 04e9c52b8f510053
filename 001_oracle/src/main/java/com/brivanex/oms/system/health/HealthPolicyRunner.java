/*
 * Turns a system health policy into constraint rule definitions and evaluates them against one DOM
 * node, collecting a result per rule. checkHealthPolicy first walks the policy's rules, building
 * each definition from its severity, expressions, localized messages and instances, and registers
 * the enabled ones with the inherited rule container. It then attaches this object to the context
 * node, evaluates every registered rule, and detaches it again. During evaluation the same object
 * acts as the rule context: it supplies the locale, result factories, a lazily created
 * external-instance cache, catalog resolvers and credential lookups.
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

// --------------------------------------------------------------------------
/**
 * Builds the constraint rules of a system health policy and evaluates them
 * against a rule context node.
 */

public class HealthPolicyRunner extends BaseViewRuleContainer
 	implements ConstraintContext, ExternalInstanceCache
{
    /**
     * Shared by every instance; log() hands this same logger to the rules being evaluated.
     */
    private static Log log = LogFactory.getLog(HealthPolicyRunner.class);
    /**
     * Holds the locale passed to the latest checkHealthPolicy call and is null before the first
     * call. Every result built by createConstraintResult is stamped with it.
     */
    private Locale locale;
	/**
	 * Stays null until the first addCachedExternalInstance call. It is never cleared here, so
	 * entries outlive a single checkHealthPolicy call on the same instance.
	 */
	private Map<Object,Element> nodeScopeExternalInstanceCache = null;

	/**
	 * Never throws: any failure ends up as a result in the returned collection. Rules that fail to
	 * build are logged and skipped, so the collection can be empty, or shorter than the policy's
	 * rule list.
	 */
	public Collection<ConstraintResult> checkHealthPolicy( HealthPolicyType healthPolicy,
															Locale locale,
															Node ruleContextNode)
	{
		Collection<ConstraintResult> result = new ArrayList<ConstraintResult>();
		try
		{
			this.locale = locale;

			if (log.isDebugEnabled())
			{
				log.debug("Processing system health policy[" + healthPolicy.getName() + "] desc[" + healthPolicy.getDescription() + "]");
			}
	
			// Compiled once and reused to read the text content of each XPath-typed external
			// instance parameter.
			XPath selectText = XPathHelper.getXPath("text()");
	
			XmlOptions saveOption = new XmlOptions();
			saveOption.setSaveInner();
			saveOption.setSaveNoXmlDecl();
		
			ExternalInstanceType externalInstanceType = null;
	
			// Each rule is built inside its own try, so an XPathParseException in one rule is
			// logged and the loop moves on to the next rule.
			for (ConstraintRuleType constraintRuleDef: healthPolicy.getSystemConstraintRuleArray())
			{
				try
				{
					// A rule is skipped only when the enabled flag is present and false; an absent
					// flag means the rule is built.
					if ((constraintRuleDef.isSetEnabled()) && ( ! constraintRuleDef.getEnabled()))
					{
						if (log.isDebugEnabled())
						{
							log.debug("Constraint rule[" + constraintRuleDef.getDescription() + "] in health policy[" + healthPolicy.getName() + "] disabled - this rule will be ignored");
						}			
					}
					else
					{
						if (log.isDebugEnabled())
						{
							log.debug("Creating constraint rule[" + constraintRuleDef.getDescription() + "]");
						}
	
						BaseConstraintRuleDef constraintDef = new BaseConstraintRuleDef();
						// Maps the policy's severity codes 2, 3 and 4 to 500, 1000 and 1500; code
						// 1 and any other value map to 0. When severity is absent, the definition
						// keeps whatever default BaseConstraintRuleDef has.
						if (constraintRuleDef.isSetSeverity()){
							switch (constraintRuleDef.getSeverity().intValue())
							{
								case 2:
									constraintDef.setSeverity(500);
									break;

								case 3:
									constraintDef.setSeverity(1000);
									break;

								case 4:
									constraintDef.setSeverity(1500);
									break;

								case 1:							
								default:
									constraintDef.setSeverity(0);
									break;
							}
						}
	
						String expression;
						// A single expression that fails to parse aborts the whole rule. The throw
						// lands in the per-rule catch, so addRuleDef is never reached for that
						// rule.
						for (String expressionArray: constraintRuleDef.getExpressionArray())
						{
							expression = expressionArray;
							try
							{
								if (log.isDebugEnabled())
								{
									log.debug("expresssion[" + expression + "]");
								}
								constraintDef.addExpression(expression);
							}
							catch (JaxenException x)
							{
								// if the expression is bad we should disable the entire rule
								constraintDef.setEnabled(false);
								throw new BaseMetaData.XPathParseException("Error loading system contraint rule: expressionType[xpathType] rule[" + constraintRuleDef.getDescription() + "] expression[" + expression + "]", x);
							}
						}	
	
						// Messages are keyed by language. A message that addMessage rejects with a
						// JaxenException aborts the rule in the same way a bad expression does.
						for (XpathLocalizedExpressionType message: constraintRuleDef.getMessageArray())
						{
							// fall back to the default locale if no language is given
							String language;
							if (message.isSetLang())
							{
								language = message.getLang();
							}
							else
							{
								// For example, a default locale of en_US gives the key "en_us".
								language = Locale.getDefault().toString().toLowerCase();
							}
		
							try
							{
								if (log.isDebugEnabled())
								{
									log.debug("message[" + message.getStringValue() + "] lang[" + language + "]");
								}
								constraintDef.addMessage(language, message.getStringValue());
							}
							catch (JaxenException x)
							{
								constraintDef.setEnabled(false);
								throw new BaseMetaData.XPathParseException("Error loading system contraint rule: rule[" + constraintRuleDef.getDescription() + "] message[" + message.getStringValue() + "]", x);
							}
						}
	
						// Instances use the same language fallback as messages and are registered
						// on the definition by name and language.
						for (InstanceType instance: constraintRuleDef.getInstanceArray())
						{
							// fall back to the default locale if no language is given
							String instanceLanguage;
							if (instance.isSetLang())
							{
								instanceLanguage = instance.getLang();
							}
							else
							{
								instanceLanguage = Locale.getDefault().toString().toLowerCase();
							}
		
							// Only the three known XMLBeans subtypes get a type name; a null name
							// means the instance is only logged.
							String instanceType;
							if (instance instanceof ExternalInstanceType)
							{
								instanceType = "externalInstance";
							}
							else if (instance instanceof InlineInstanceType)
							{
								instanceType = "inlineInstance";
							}
							else if (instance instanceof XqueryInstanceType)
							{
								instanceType = "xqueryInstance";
							}
							else
							{
								instanceType = null;
	
								log.warn("Unknown instance type[" + instance.getClass().getName());
							}
							
							if (instanceType != null)
							{
								// Tagged as DB_SOURCE. When the definition already has an instance
								// with this name and language, that instance is returned rather
								// than a new one.
								InstanceDef instanceDef =
										constraintDef.getOrCreateInstanceDef(instance.getName(), instanceLanguage,
												new oracle.communications.ordermanagement.rule.def.InstanceType(instanceType,
														oracle.communications.ordermanagement.rule.def.InstanceType.TypeSource.DB_SOURCE));
							
								if (instanceType.equals("externalInstance"))
								{
									externalInstanceType = (ExternalInstanceType) instance;	
									// The cast relies on getOrCreateInstanceDef returning a
									// BaseExternalInstanceDef for the "externalInstance" type.
									BaseExternalInstanceDef externalDef = (BaseExternalInstanceDef) instanceDef;
		
									try
									{
										externalDef.setAdapterClass(externalInstanceType.getAdapter());
									}
									catch (ClassNotFoundException x)
									{
										throw new BaseMetaData.XPathParseException("Error loading system contraint rule external intstance: rule[" + constraintRuleDef.getDescription() + "] class[" + externalInstanceType.getAdapter() + "]", x);											
									}
			
									// Load the external instance parameters
									for (XpathType xpathParameter: externalInstanceType.getParameterArray())
									{
										// XQuery parameters keep their full XML text, while any
										// other parameter keeps only the string value of its
										// text() nodes. Either kind failing to load aborts the
										// rule.
										if (xpathParameter instanceof XqueryType)
										{
	
											try
											{
												externalDef.addParameter(xpathParameter.getName(),
												                         xpathParameter.xmlText(),
																		 "xqueryType");
											}
											catch (Exception x)
											{
												// if the xquery parameter does not load we need to disable the entire rule
												constraintDef.setEnabled(false);
												throw new BaseMetaData.XPathParseException("Error loading system contraint rule: instance[" + instance.getName() + "] parameter[" + xpathParameter.getName() + "] xquery[" + xpathParameter.xmlText(), x);
											}
										}
										else
										{
											try
											{
												externalDef.addParameter(xpathParameter.getName(),
														                 selectText.stringValueOf(xpathParameter.getDomNode()),
																		 "xpathType");
											}
											catch (Exception x)
											{
												// if the xpath parameter does not load we need to disable the entire rule
												constraintDef.setEnabled(false);
												throw new BaseMetaData.XPathParseException("Error loading system contraint rule: instance[" + instance.getName() + "] parameter[" + xpathParameter.getName() + "] xpath[" + xpathParameter.xmlText(), x);
											}
										}
									}
		
									// The cache scopes SYSTEM, NODE and NONE map to 500, 300 and
									// 0; any other scope leaves the definition's default. Timeout
									// and max size are copied only when present.
									if (externalInstanceType.isSetCache())
									{
										InstanceCacheType cache = externalInstanceType.getCache();
										InstanceCacheType.Scope.Enum scope = cache.getScope();
										if (scope.equals(InstanceCacheType.Scope.SYSTEM))
										{
											externalDef.setCacheScope(500);
										}
										else if (scope.equals(InstanceCacheType.Scope.NODE))
										{
											externalDef.setCacheScope(300);
										}
										else if (scope.equals(InstanceCacheType.Scope.NONE))
										{
											externalDef.setCacheScope(0);
										}
										
										if (cache.isSetTimeout())
										{
											externalDef.setCacheTimeout(cache.getTimeout().longValue());	
										}
										if (cache.isSetMaxSize())
										{
											externalDef.setCacheMaxSize(cache.getMaxSize().intValue());											
										}
									}
								}
								else if (instanceType.equals("inlineInstance"))
								{
									// inline instances need no further setup
								}
								else if  (instanceType.equals("xqueryInstance"))
								{
									// xquery instances need no further setup
								}
								if (log.isDebugEnabled())
								{
									log.debug("added " + instanceDef);
								}
							}
						}
	
						// Reached only when every expression, message and instance loaded, since
						// each failure throws before this point.
						if (constraintDef.isEnabled())
						{
							addRuleDef(constraintDef);
						}						
					}
				}
				catch (BaseMetaData.XPathParseException x)
				{
					log.error("Error reading system health policy[" + healthPolicy.getName() + "] desc[" + healthPolicy.getDescription() + "]", x);
				} 
			}
	
			// Storing this object under both keys lets evaluating rules find the container and the
			// external-instance cache from the node itself. The null handler means nothing is
			// notified when the node is cloned or imported.
			ruleContextNode.setUserData("http://www.metasolv.com/provisioning/viewRuleContainer", this, null);
			ruleContextNode.setUserData("http://www.metasolv.com/provisioning/externalInstanceCache", this, null);
	
			BaseConstraintRule baseConstraintRule;
			// Rules that are not BaseConstraintRule instances are skipped and produce no result.
			for ( ConstraintRule constraintRule: getConstraintRules())
			{
				ConstraintResult constraintResult;
				if (constraintRule instanceof BaseConstraintRule)
				{
					baseConstraintRule = (BaseConstraintRule) constraintRule;
					try
					{
						constraintResult = baseConstraintRule.evalConstraintRule(this, ruleContextNode);
						if (log.isDebugEnabled())
						{
							log.debug("result[" + constraintResult + "]");
						}
						// A null result adds nothing, so the returned collection holds only the
						// results that evaluation actually produced.
						if (constraintResult != null) {
							result.add(constraintResult);
						}
					}
					catch (Exception x)
					{
						log.error("Error evaluating system health policy[" + healthPolicy.getName() + "]");
						// A failing rule does not stop the loop. It yields a result that carries
						// the exception, with a severity derived from the rule's own severity by
						// getIndexedSeverity.
						constraintResult = createConstraintResult(x);
						constraintResult.setSeverity(getIndexedSeverity((BaseConstraintRule) constraintRule));
						result.add(constraintResult);												
					}
				}			
			}
			
			// reset the context
			ruleContextNode.setUserData("http://www.metasolv.com/provisioning/viewRuleContainer", null, null);
			// Detaching both keys keeps later users of the node from reaching this runner or its
			// cache.
			ruleContextNode.setUserData("http://www.metasolv.com/provisioning/externalInstanceCache", null, null);
		}
		catch (Exception x)
		{
			// Adds one result with severity 1000 after any results already collected; nothing is
			// rethrown.
			log.error("Error evaluating system health policy[" + healthPolicy.getName() + "]");
			ConstraintResult constraintResult = createConstraintResult(x);
			result.add(constraintResult);				
		}
		
		return result;
	}

	/**
	 * Compiles through XPathHelper, the same helper that builds selectText.
	 */
	public XPath createXPath(String xpath) throws JaxenException
	{
		return XPathHelper.getXPath(xpath);
	}

	public Locale getLocale()
	{
		return locale;
	}

	
	public Log log()
	{
		return log;
	}

	
	/**
	 * Delegates to XMLHelper.prettyPrintXML.
	 */
	public String toXMLString(Node node)
	{
		return XMLHelper.prettyPrintXML(node);
	}

	
	/**
	 * The other createConstraintResult overloads all go through this one, so every result carries
	 * the current locale.
	 */
	public ConstraintResult createConstraintResult(int severity)
	{
		ConstraintResult result = new BaseConstraintResult(getLocale());
		result.setSeverity(severity);
		return result;
	}

	public ConstraintResult createConstraintResult(int severity, String message)
	{
		ConstraintResult result = createConstraintResult(severity);
		result.addMessage(message);
		return result;
	}

	/**
	 * A null array gives a result with the severity but no messages.
	 */
	public ConstraintResult createConstraintResult(int severity, String[] messages)
	{
		ConstraintResult result = createConstraintResult(severity);
		if (messages != null)
		{
			for ( String message: messages )
			{
				result.addMessage(message);
			}
		}
		return result;
	}

	/**
	 * Exception results are fixed at severity 1000, the value that severity code 3 maps to.
	 */
	public ConstraintResult createConstraintResult(Throwable exception)
	{
		ConstraintResult result = createConstraintResult(1000);
		result.addMessage(exception);
		return result;
	}

	
	/**
	 * Creates the map on first use. Returns the element that was stored under the key before, or
	 * null if there was none.
	 */
	public Element addCachedExternalInstance(Object key, Element value)
	{
		if (nodeScopeExternalInstanceCache == null)
		{
			nodeScopeExternalInstanceCache = new HashMap<Object, Element>();
		}
		
		return nodeScopeExternalInstanceCache.put(key, value);
	}
	
	/**
	 * Returns null both when nothing has been cached yet and when the key is absent.
	 */
	public Element getCachedExternalInstance(Object key)
	{
		if (nodeScopeExternalInstanceCache != null)
		{
			Element result = nodeScopeExternalInstanceCache.get(key);
			return result;
		}		
		else
		{
			return null;
		}
	}

	/**
	 * This and the next five methods all delegate to the system catalog URI resolver, so rules
	 * resolve entities, resources and URIs through one catalog.
	 */
	public EntityResolver2 getEntityResolver()
	{
		return CatalogModuleUriResolver.getSystemCatalogUriResolver();
	}

	
	public LSResourceResolver getLSResourceResolver()
	{
		return CatalogModuleUriResolver.getSystemCatalogUriResolver();
	}


	public URIResolver getUriResolver()
	{
		return CatalogModuleUriResolver.getSystemCatalogUriResolver();
	}


	public StreamSource resolveAsStreamSource(String uri) throws TransformerException
	{
		return CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsStreamSource(uri);
	}
	public StreamSource resolveAsStreamSource(String uri, String baseUri)  throws TransformerException
	{
		return CatalogModuleUriResolver.getSystemCatalogUriResolver().resolveAsStreamSource(uri, baseUri);
	}

	public String resolve(String uri)  throws MalformedURLException, IOException {
		return CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(uri);
	}

	/**
	 * Uses a new PasswordCredStore for each call. Any failure is rethrown as a
	 * TransformerException naming the map and key.
	 */
	public String getCredential(String map, String key) throws TransformerException
	{
		try {
			PasswordCredStore pwdCredStore = new PasswordCredStore();
			return pwdCredStore.getCredential(map,key);
		} catch (Exception e) {
			throw new TransformerException("Fail to find password credential with for specified map="+ map + " key="+key,e);
		}
		
	}

	/**
	 * Works like getCredential, but looks up the password for the given user name.
	 */
	public String getOsmCredentialPassword(String username) throws TransformerException
	{
		try {
			PasswordCredStore pwdCredStore = new PasswordCredStore();
			return pwdCredStore.getOsmCredentialPassword(username);
		} catch (Exception e) {
			throw new TransformerException("Fail to find password credential with for OSM user "+ username,e);
		}
	}
	
	/**
	 * Passes the rule's severity and 500 to ConstraintSeverity.getNextLower; its result becomes
	 * the severity of a result built from a rule's evaluation exception.
	 */
	private int getIndexedSeverity(BaseConstraintRule rule){
		return HealthCheckResultProvider.ConstraintSeverity.getNextLower(rule.getSeverity(),500);
	}
}

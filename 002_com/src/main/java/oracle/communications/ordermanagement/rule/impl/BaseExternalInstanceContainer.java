/*
 * Resolves named instance documents for view rules and exposes them to Jaxen XPath as the
 * instance() function. A lookup starts at a DOM node, or at a Saxon node seen through a DOM
 * wrapper, and climbs the parent chain. At each level it reads a rule container from the node's
 * user data and asks each instance container rule for the name; the first non-null answer wins. A
 * definition is served as inline content, as an XQuery result, or from an adapter class whose
 * output is cached per node or in a process-wide LRU map. When the context is Saxon-backed,
 * results are parsed into Saxon trees and returned wrapped.
 */
package oracle.communications.ordermanagement.rule.impl;

import EDU.oswego.cs.dl.util.concurrent.SyncMap;
import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

import com.brivanex.oms.util.xml.XPathHelper;
import com.brivanex.oms.view.rule.ExternalInstanceAdapter;
import com.brivanex.oms.view.rule.ViewRuleContext;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.ElementOverNodeInfo;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.DocumentPool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.rule.XMLRule;
import oracle.communications.ordermanagement.rule.XMLRuleContainer;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.rule.XQueryFunction;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.rule.def.ExternalInstanceCache;
import oracle.communications.ordermanagement.rule.def.ExternalInstanceDef;
import oracle.communications.ordermanagement.rule.def.InlineInstanceDef;
import oracle.communications.ordermanagement.rule.def.InstanceDef;
import oracle.communications.ordermanagement.rule.def.XMLRuleDefInstanceContainer;
import oracle.communications.ordermanagement.rule.def.XQueryInstanceDef;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.JaxenException;
import org.jaxen.Navigator;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.UnresolvableException;
import org.jaxen.XPath;
import org.jaxen.XPathFunctionContext;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BaseExternalInstanceContainer implements ExternalInstanceContainer {

  private static Log LOG = LogFactory.getLog(BaseExternalInstanceContainer.class);

  /**
   * Shared statistics collector; adapter calls are timed through it only while it reports running,
   * as in retrieveAndCacheExternalInstance.
   */
  public static final ExecutionStatsCollector STATS = ExecutionStats.getCollector("xquery", "instanceFunction");
  /**
   * Key under which a node's user data holds the XMLRuleContainer that findInstance consults at
   * each level of the parent chain.
   */
  public static final String VIEW_RULE_CONTAINER_NODE_USER_DATA = "http://www.metasolv.com/provisioning/viewRuleContainer";
  /**
   * Key under which a node's user data holds the per-node ExternalInstanceCache, used for
   * definitions whose cache scope is neither 0 nor 500.
   */
  public static final String EXTERNAL_INSTANCE_CACHE_NODE_USER_DATA = "http://www.metasolv.com/provisioning/externalInstanceCache";

  /**
   * Process-wide cache for scope-500 definitions. The outer key is the definition's makeKey()
   * value, and the inner map goes from the string built by makeExternalInstanceCacheKey to a
   * CacheValue. Both levels are LRU-bounded and wrapped in SyncMap, so each single get or put runs
   * under a writer-preference read/write lock.
   */
  private static Map<Object, Map<String, CacheValue>> systemScopeExternalInstanceCache;

  /**
   * System property name formed from this class's name plus .maxCacheSize; it sets how many
   * definitions the outer system-scope cache holds.
   */
  private static final String EXTERNAL_INSTANCE_CACHE_SIZE = BaseExternalInstanceContainer.class.getName() + ".maxCacheSize";
  static {
    String cacheSizeStr = System.getProperty(EXTERNAL_INSTANCE_CACHE_SIZE);
    // Default number of definitions kept before the LRU map evicts the least recently used one.
    int cacheSize = 250;
    if (cacheSizeStr != null) {
      try {
        LOG.warn("Using unsupported override parameter[" + EXTERNAL_INSTANCE_CACHE_SIZE + "] value[" + cacheSizeStr + "]");
        // A non-numeric value throws here before the assignment, so the catch below logs it and
        // cacheSize stays 250.
        cacheSize = Integer.valueOf(cacheSizeStr);
        // Zero or negative means effectively unbounded; for example "-1" becomes
        // Integer.MAX_VALUE.
        if (cacheSize <= 0) {
          cacheSize = Integer.MAX_VALUE;
        }
      } catch (Exception x) {
        LOG.error("Error setting timeout on " + BaseExternalInstanceContainer.class.getName() + ". Tried but failed to use override parameter[" + EXTERNAL_INSTANCE_CACHE_SIZE + "] value[" + cacheSizeStr + "]", x);
      }
    }
    // LRUMap takes the maximum size, then the initial capacity, which is capped at 250 so a very
    // large limit does not preallocate. A limit of 1000 gives max 1000 with initial 250, and a
    // limit of 100 gives 100 and 100.
    systemScopeExternalInstanceCache = new SyncMap(new LRUMap(cacheSize, Math.min(cacheSize, 250)), new WriterPreferenceReadWriteLock());
    RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
    // Without a registry, refresh events never clear this cache and it only shrinks through LRU
    // eviction.
    if (refreshListenerRegistry != null) {
      refreshListenerRegistry.addListener(new RefreshListener(){
        public void refresh() {
          LOG.debug("Clearing view framework external instance cache - Running");
          // Drops every definition's inner map at once; per-node caches and the Saxon document
          // pools filled by getInlineInstance are not touched here.
          systemScopeExternalInstanceCache.clear();
          LOG.debug("Clearing view framework external instance cache - Completed");
        }});
    }
  }

  /**
   * Definitions this rule can answer for, looked up by instance name and locale in both
   * getExternalInstance variants.
   */
  private XMLRuleDefInstanceContainer xmlRuleDefInstanceContainer = null;

  public BaseExternalInstanceContainer(XMLRuleDefInstanceContainer xmlRuleDefInstanceContainer) {
    this.xmlRuleDefInstanceContainer = xmlRuleDefInstanceContainer;
  }

  protected XMLRuleDefInstanceContainer getXMLRuleDefInstanceContainer() {
    return this.xmlRuleDefInstanceContainer;
  }

  /**
   * Builds a Jaxen evaluation context whose namespace context, variable context and navigator come
   * from the given XPath. Functions come from a fresh ExtendedFunctionContext that adds instance()
   * and isInstanceOf(), bound to this view context and node. It is used to evaluate XPath
   * parameter expressions against the node where an instance is being resolved.
   */
  protected Context createXPathContext(XPath xpath, ViewRuleContext context, Node node) {
    ExtendedFunctionContext functionContext = new ExtendedFunctionContext();
    functionContext.registerFunction(null, InstanceFunction.FUNCTION_NAME, new InstanceFunction(context, node));
    functionContext.registerFunction(null, IsInstanceOfFunction.FUNCTION_NAME, new IsInstanceOfFunction(context, node));
    Context result = new Context(new ContextSupport(xpath.getNamespaceContext(), functionContext, xpath.getVariableContext(), xpath.getNavigator()));
    // Jaxen expects a list as the context node set; a value that already is a List is used as is,
    // otherwise the single node is wrapped in a one-element list.
    if (node instanceof List ) {
      result.setNodeSet((List)node);
    } else {
      List list = new ArrayList(1);
      list.add(node);
      result.setNodeSet(list);
    }
    return result;
  }

  /**
   * Function lookup that tries the standard Jaxen XPath function library first and only falls back
   * to functions registered on this context, so a registered name equal to a standard function is
   * never reached.
   */
  protected class ExtendedFunctionContext extends SimpleFunctionContext {
    @Override
    public Function getFunction(String namespaceURI, String prefix, String localName) throws UnresolvableException {
      try {
        return XPathFunctionContext.getInstance().getFunction(namespaceURI, prefix, localName);
      } catch (UnresolvableException x) {
        return super.getFunction(namespaceURI, prefix, localName);
      }
    }
  }

  /**
   * XPath function instance(), bound to the view context and context node captured at creation;
   * each createXPathContext call makes a new one.
   */
  protected class InstanceFunction implements Function {
    private static final String FUNCTION_NAME = "instance";

    ViewRuleContext context;
    Node node;

    public InstanceFunction(ViewRuleContext context, Node node) {
      this.context = context;
      this.node = node;
    }

    /**
     * Dispatches on argument count: none returns the bound node, one is an instance name, and more
     * than one is a name followed by name/value pairs. For instance('x','a',1,'b',2) the map
     * becomes a=1, b=2, while instance('x','a') has a name with no value and throws.
     */
    public Object call(Context context, List args) throws FunctionCallException {
      if (args.size() == 1) {
        return instanceFunction(args.get(0), context.getNavigator());
      } else if (args.size() == 0 ) {
        return instanceFunction();
      } else {
        Iterator<Object> argIt = args.iterator();
        // Skip first param, this is the instance name
        argIt.next();
        // Map of arguement name/value pairs
        Map<String, Object> params = new HashMap<String,Object>();
        while (argIt.hasNext()) {
          // Param name is an object in order to allow Navigator to handle namespaces
          // and such as needed.
          Object paramName = argIt.next();
          // An odd number of arguments after the instance name leaves a trailing parameter name
          // with no value.
          if (!argIt.hasNext()) {
            throw new FunctionCallException( FUNCTION_NAME + "(" + StringFunction.evaluate(args.get(0), context.getNavigator()).trim() + ") - mismatched param name/value pair provided. Must be identical number of param names and param value arguments.");
          }
          Object paramValue = argIt.next();
          // The parameter name is reduced to its string value while the value stays as Jaxen
          // produced it; a repeated name keeps its last value.
          params.put(XPathHelper.getStringValueOf(paramName), paramValue);
        }
        return instanceFunction(args.get(0), context.getNavigator(), params);
      }
    }

    public Object instanceFunction(Object instanceName, Navigator nav) throws FunctionCallException {
      return instanceFunction(instanceName, nav, Collections.emptyMap());
    }

    /**
     * Converts the argument to a trimmed string using Jaxen's string() rules, so a node argument
     * yields its text. A blank or null name returns the document element of the bound node's owner
     * document. Otherwise findInstance searches upward from the bound node, and a miss becomes a
     * FunctionCallException saying the instance is not in scope.
     */
    public Object instanceFunction(Object instanceName, Navigator nav, Map<String, Object> params) throws FunctionCallException {
      try {
        String inst;
        if (instanceName != null) {
          inst = StringFunction.evaluate(instanceName, nav).trim();
        } else {
          inst = "";
        }
        if (inst.length() > 0) {
          Element result = findInstance(node, context, inst, params);
          if (result == null) {
            throw new FunctionCallException(
                new StringBuilder()
                .append("XPath function " + FUNCTION_NAME + "('").append(
                    instanceName).append("') failed. ")
                    .append(FUNCTION_NAME)
                    .append("[").append(instanceName).append("] "
                        + "is not in scope").toString());
          } else {
            return result;
          }
        } else {
          return node.getOwnerDocument().getDocumentElement();
        }
      } catch (FunctionCallException x) {
        // Rethrown untouched so the "not in scope" message is not wrapped again by the generic
        // handler below.
        throw x;
      } catch (Exception x) {
        // Any other failure, including one raised by a definition's adapter or XQuery, is wrapped
        // with the instance name.
        throw new FunctionCallException("XPath function " + FUNCTION_NAME + "('" +  instanceName + "') failed.", x);
      }
    }

    /**
     * Zero-argument form: yields the node this function was created with, not the current Jaxen
     * context node.
     */
    public Object instanceFunction() throws FunctionCallException {
      try {
        return this.node;
      } catch (Exception x) {
        throw new FunctionCallException("Call to " + FUNCTION_NAME + "() failed.", x);
      }
    }
  }

  /**
   * Routine to look for externalInstanceType definitions. Scope is
   * determined by the context node. If the definition is not defined at the
   * context node scope, the next level up will be checked and so on until
   * success or we run out of parent nodes.
   *
   *
   * @param node
   * @param context
   * @param instanceName
   * @return Value of the instance or null if not found
   * @throws Exception
   */
  public static Element findInstance(Node node, ViewRuleContext context, String instanceName) throws Exception {
    // Same search with an empty parameter map; for containers of this class, only the definition's
    // own parameter expressions then feed the adapter and the cache key.
    return findInstance(node, context, instanceName, Collections.<String,Object>emptyMap());
  }

  /**
   * Routine to look for externalInstanceType definitions. Scope is
   * determined by the context node. If the definition is not defined at the
   * context node scope, the next level up will be checked and so on until
   * success or we run out of parent nodes.
   *
   *
   * @param node
   * @param context
   * @param instanceName
   * @param params Parameter declaration name/value pairs
   * @return Value of the instance or null if not found
   * @throws Exception
   */
  public static Element findInstance(Node node, ViewRuleContext context, String instanceName, Map<String, Object> params) throws Exception {
    Element result;
    Node currentNode = node;
    // The start node is checked before its ancestors, so a definition on a nearer node hides one
    // of the same name higher up. The loop ends once getParentNode returns null.
    do {
      XMLRuleContainer ruleContainer = getXMLRuleContainer(currentNode);
      if (ruleContainer != null) {
        Collection<XMLRule> rules = ruleContainer.getAllRules();
        // Rules are asked in the order getAllRules returns them and the first non-null element
        // wins; rules that are not instance containers are skipped.
        for(XMLRule rule : rules) {
          if (rule instanceof ExternalInstanceContainer) {
            ExternalInstanceContainer container = (ExternalInstanceContainer)rule;
            // The cache comes from the current level's node, not the start node, so cached results
            // belong to the node holding the rule container.
            ExternalInstanceCache externalInstanceCache = getExternalInstanceCache(currentNode);
            result = container.getExternalInstance(context, currentNode, externalInstanceCache, instanceName, params);
            if (result != null) {
              return result;
            }
          }
        }
      }
      currentNode = currentNode.getParentNode();
    } while (currentNode != null);
    return null;
  }

  /**
   * Routine to look for externalInstanceType definitions. Scope is
   * determined by the context node and wrapped as a NodeInfo. If the definition is not defined at the
   * context node scope, the next level up will be checked and so on until
   * success or we run out of parent nodes.
   *
   *
   * @param node
   * @param context
   * @param instanceName name of instance
   * @param params parameters for this invocation
   * @param configuration saxon configuration
   * @return Value of the instance or null if not found
   * @throws Exception
   */
  public static Element findInstanceAsNodeInfo(Node node,
                                               ViewRuleContext context,
                                               String instanceName,
                                               Map<String, Object> params,
                                               Configuration configuration) throws Exception {
    // Same upward walk as findInstance, but every container is called through
    // getExternalInstanceForSaxon with the given configuration. As a result, scope-500 cache hits
    // come back as wrapped Saxon nodes even when the start node is plain DOM.
    Element result;
    Node currentNode = node;
    do {
      XMLRuleContainer ruleContainer = getXMLRuleContainer(currentNode);
      if (ruleContainer != null) {
        Collection<XMLRule> rules = ruleContainer.getAllRules();
        for(XMLRule rule : rules) {
          if (rule instanceof ExternalInstanceContainer) {
            ExternalInstanceContainer container = (ExternalInstanceContainer)rule;
            ExternalInstanceCache externalInstanceCache = getExternalInstanceCache(currentNode);
            result = container.getExternalInstanceForSaxon(context, currentNode, externalInstanceCache, instanceName, params, configuration);
            if (result != null) {
              return result;
            }
          }
        }
      }
      currentNode = currentNode.getParentNode();
    } while (currentNode != null);
    return null;
  }

  /**
   * Returns the ExternalInstanceCache, whether node was saved only in the wrapped node user data or not. The abstraction of NodeOverNodeInfo
   * seems to be a lossy one that does not contain/hold the user data that may have been set on an underlying Node.
   * @param contextNode
   * @return the cache found for the node, or null
   */
  private static ExternalInstanceCache getExternalInstanceCache(Node contextNode) {
    // User data set directly on the node is checked first. A Saxon wrapper does not carry it, so
    // the underlying NodeInfo is asked next through the helper; null means neither holds a cache.
    ExternalInstanceCache externalInstanceCache = (ExternalInstanceCache)contextNode.getUserData(EXTERNAL_INSTANCE_CACHE_NODE_USER_DATA);
    if (externalInstanceCache == null && contextNode instanceof NodeOverNodeInfo) {
      externalInstanceCache = (ExternalInstanceCache)XQueryExpressionRuleHelper.getNodeInfoUserData(((NodeOverNodeInfo)contextNode).getUnderlyingNodeInfo(), EXTERNAL_INSTANCE_CACHE_NODE_USER_DATA);
    }
    return externalInstanceCache;
  }

  /**
   * Same two-step lookup as getExternalInstanceCache, but for the rule container key; null means
   * the node defines no instances and the search moves on to its parent.
   */
  private static XMLRuleContainer getXMLRuleContainer(Node contextNode) {
    XMLRuleContainer ruleContainer;
    ruleContainer = (XMLRuleContainer)contextNode.getUserData(VIEW_RULE_CONTAINER_NODE_USER_DATA);
    if (ruleContainer == null && contextNode instanceof NodeOverNodeInfo) {
      ruleContainer = (XMLRuleContainer)XQueryExpressionRuleHelper.getNodeInfoUserData(((NodeOverNodeInfo)contextNode).getUnderlyingNodeInfo(), VIEW_RULE_CONTAINER_NODE_USER_DATA);
    }
    return ruleContainer;
  }

  @Override
  public Element getExternalInstanceForSaxon(
      ViewRuleContext context,
      Node contextNode,
      ExternalInstanceCache externalInstanceCache,
      String instanceName,
      Map<String, Object> params,
      Configuration configuration) throws Exception{
    // Looks up by name and the context's locale; null tells the caller to try the next rule or
    // ancestor.
    InstanceDef instanceDef = getXMLRuleDefInstanceContainer().getInstanceDef(instanceName, context.getLocale());
    if (instanceDef == null) {
      return null;
    }
    Element cachedNode;
    if (instanceDef instanceof ExternalInstanceDef) {
      // Only adapter-backed definitions receive the configuration and the flag asking for Saxon
      // output; inline and XQuery definitions are handled exactly as in getExternalInstance.
      cachedNode = getExternalInstance(context, contextNode, externalInstanceCache, instanceName, params, (ExternalInstanceDef)instanceDef, true, configuration);
    } else if (instanceDef instanceof InlineInstanceDef) {
      cachedNode = getInlineInstance(contextNode, instanceName, instanceDef);
    } else if (instanceDef instanceof XQueryInstanceDef) {
      cachedNode = getXQueryInstance(context, contextNode, instanceName, (XQueryInstanceDef) instanceDef);
    } else {
      // An unknown definition kind is treated as not found, so the search continues.
      cachedNode = null;
    }
    return cachedNode;
  }

  @Override
  public Element getExternalInstance(ViewRuleContext context, Node contextNode, ExternalInstanceCache externalInstanceCache, String instanceName, Map<String, Object> params) throws Exception {
    // DOM-oriented variant with identical dispatch. The adapter path gets false and no
    // configuration, so it returns Saxon nodes only when the context node itself is a Saxon
    // wrapper.
    InstanceDef instanceDef = getXMLRuleDefInstanceContainer().getInstanceDef(instanceName, context.getLocale());
    if (instanceDef == null) {
      return null;
    }
    Element cachedNode;
    if (instanceDef instanceof ExternalInstanceDef) {
      cachedNode = getExternalInstance(context, contextNode, externalInstanceCache, instanceName, params, (ExternalInstanceDef)instanceDef, false, null);
    } else if (instanceDef instanceof InlineInstanceDef) {
      cachedNode = getInlineInstance(contextNode, instanceName, instanceDef);
    } else if (instanceDef instanceof XQueryInstanceDef) {
      cachedNode = getXQueryInstance(context, contextNode, instanceName, (XQueryInstanceDef) instanceDef);
    } else {
      cachedNode = null;
    }
    return cachedNode;
  }
  /**
   * Returns the definition's stored content as is for a plain DOM context. For a Saxon-wrapped
   * context, the content is serialized and parsed once into the context configuration's global
   * document pool, then reused on later calls.
   */
  private Element getInlineInstance(Node contextNode, String instanceName, InstanceDef instanceDef) throws XPathException {
    Element cachedNode;
    cachedNode = ((InlineInstanceDef)instanceDef).getInstanceContent();
    if (contextNode != null && contextNode instanceof NodeOverNodeInfo) {
      NodeInfo saxonContextNode = ((NodeOverNodeInfo)contextNode).getUnderlyingNodeInfo();
      DocumentPool docPool = saxonContextNode.getConfiguration().getGlobalDocumentPool();
      // Pool key built from the definition's hash code, the instance name and this concrete class
      // name, e.g. 12345/order/<class name>; the same definition used under another name or
      // subclass gets its own parsed document.
      String uri = instanceDef.hashCode()+"/"+instanceName+"/"+getClass().getName();
      DocumentInfo saxonDoc = docPool.find(uri);
      if (saxonDoc == null) {
        saxonDoc = saxonContextNode.getConfiguration().buildDocument(new StreamSource(new StringReader(XMLHelper.asXML(cachedNode))));
        docPool.add(saxonDoc, uri);
      }
      // Yields the wrapped first child of the parsed document, which is the root element when the
      // serialized content starts with it.
      cachedNode = getDocumentElement(saxonDoc);
    }
    return cachedNode;
  }

  /**
   * Runs the definition's XQuery against the context node with the predefined namespaces on every
   * call; nothing on this path is cached.
   */
  private Element getXQueryInstance(ViewRuleContext context, Node node,
                                    String instanceName,
                                    XQueryInstanceDef instanceDef) throws TransformerException, RuntimeException {
    Object result = XQueryHelper.evaluateXQuery(
        instanceDef.getXQueryExpression(), context, node, XQueryExpression.PREDEFINED_NAMESPACES);
    if (LOG.isTraceEnabled() && result instanceof Node) {
      LOG.trace("xquery result for xqueryInstanceType: name[" + instanceName + "]\n" + context.toXMLString((Node)result));
    }
    Element cachedNode;
    // A document result yields its root element and an element result is returned directly; any
    // other result, including null, is rejected.
    if (result instanceof Document) {
      cachedNode = ((Document)result).getDocumentElement();
    } else if (result instanceof Element){
      cachedNode = (Element)result;
    } else {
      throw new RuntimeException("XQuery for externalInstance[" + instanceName
          + "] did not return an Element or Document");
    }
    return cachedNode;
  }

  /**
   * Resolves parameters, then serves the instance from cache or by calling the adapter. Values
   * supplied by the caller win over the definition's own expressions. Names supplied but not
   * declared still enter the map, so they reach both the adapter and the cache key.
   */
  private Element getExternalInstance(ViewRuleContext context, Node contextNode,
                                      ExternalInstanceCache externalInstanceCache, String instanceName,
                                      Map<String, Object> params,
                                      ExternalInstanceDef externalDef,
                                      boolean returnAsNodeInfo,
                                      Configuration configuration) throws JaxenException, XMLRuleException, Exception, XPathException, InstantiationException, IllegalAccessException {
    Object paramValue;

    // Resolve parameter values in this context
    Map<String, Object> resolvedParams = new HashMap<String,Object>();
    Map<String, Object> declaredParams = externalDef.getParameters();
    // Values of some parameters have already been resolved in caller.
    resolvedParams.putAll(params);

    // Only declared parameters missing from the caller's map are evaluated, each against the
    // context node, in the key-set order of the declared map.
    for (String paramName : declaredParams.keySet()) {
      // Is this parameter resolved and passed to us
      if (!resolvedParams.containsKey(paramName)) {
        Object paramExpr = declaredParams.get(paramName);
        // Parameter is not already resolved, resolve now
        if (paramExpr instanceof XPath) {
          XPath paramXPath = (XPath)paramExpr;
          if (paramXPath != null) {
            // Evaluate the XPath against the node where the external instance is defined
            Context xpathContext = createXPathContext(paramXPath, context, contextNode);
            paramValue = XQueryHelper.normalizeQueryResult(paramXPath.evaluate(xpathContext));
            resolvedParams.put(paramName, paramValue);
            if (LOG.isTraceEnabled()) {
              LOG.trace("xpath result for externalInstanceType: name[" + instanceName + "] parameter[" + paramName + "] result[" + XQueryHelper.queryResultToString(paramValue) + "]");
            }
          } else {
            throw new XMLRuleException("Null external instance XPath parameter value for parameter[" + paramName + "]");
          }
        } else if (paramExpr instanceof String) {
          if (paramExpr != null) {
            try {
              paramValue = XQueryHelper.evaluateXQuery(paramExpr.toString(), context, contextNode, XQueryExpression.PREDEFINED_NAMESPACES);
              resolvedParams.put(paramName, paramValue);
              if (LOG.isTraceEnabled()) {
                LOG.trace("xquery result for externalInstanceType: name[" + instanceName + "] parameter[" + paramName + "] result[" + XQueryHelper.queryResultToString(paramValue) + "]");
              }
            } catch (Exception x) {
              LOG.error("Error evaluating XQuery expression for externalInstanceType: name[" + instanceName + "] parameter[" + paramName + "] ", x);
              throw x;
            }
          } else {
            throw new XMLRuleException("Null external instance XPath parameter value for parameter[" + paramName + "]");
          }
        } else {
          // Any other expression type fails the whole lookup instead of leaving the parameter
          // unresolved.
          throw new XMLRuleException("Unknown expression type[" + paramExpr.getClass() + "] for parameter[" + paramName + "]");
        }
      }
    }

    // Check for cached result
    Element cachedNode;
    // The lookup key depends on every resolved value, so two calls differing in any parameter
    // value use separate entries.
    cachedNode = findCachedExternalInstance(externalDef, resolvedParams, externalInstanceCache, contextNode, returnAsNodeInfo, configuration);
    // A miss, an expired system-scope entry or scope 0 all lead to a fresh adapter call whose
    // result is stored before it is returned.
    if ( cachedNode == null ) {
      // Cache didn't contain an entry or one that is still valid. Retrieve it
      // and cache it.

      cachedNode = retrieveAndCacheExternalInstance(context, contextNode, externalInstanceCache, instanceName, externalDef, resolvedParams, cachedNode, configuration);
    } else {
      // Trace-only output of the cached element; it has no other effect.
      if (LOG.isTraceEnabled()) {
        Class<ExternalInstanceAdapter> adapterClass = externalDef.getAdapterClass();
        LOG.trace("cache result for externalInstanceType: name[" + instanceName + "] class[" + adapterClass.getName() + "] cached result[\n" + (cachedNode==null ? null : context.toXMLString(cachedNode)) + "\n]");
      }
    }
    return cachedNode;
  }

  /**
   * Creates a new adapter through its no-argument constructor on every call, so no adapter object
   * is reused between lookups. The incoming cachedNode value is replaced by the adapter's result.
   */
  private Element retrieveAndCacheExternalInstance(ViewRuleContext context,
                                                   Node contextNode,
                                                   ExternalInstanceCache externalInstanceCache,
                                                   String instanceName,
                                                   ExternalInstanceDef externalDef,
                                                   Map<String, Object> resolvedParams,
                                                   Element cachedNode, Configuration configuration) throws InstantiationException, IllegalAccessException, Exception, XPathException {
    // Build DOM object
    Class<ExternalInstanceAdapter> adapterClass = externalDef.getAdapterClass();
    // Create new instance of Adapter
    ExternalInstanceAdapter adapter = adapterClass.newInstance();
    // Invoke Adapter to build instance object
    if (LOG.isDebugEnabled()) {
      LOG.debug("invoking adapter for externalInstanceType: name[" + instanceName + "] class[" + adapter.getClass().getName() + "]");
    }
    try {
      ExecutionStatsTimer t;
      // A timer is taken only while statistics collection runs; its label joins the adapter class
      // name with instance('name').
      if ( STATS.isRunning() ) {
        t = STATS.startTimer(adapter.getClass().getName() + ": " + InstanceFunction.FUNCTION_NAME + "('" + instanceName + "')");
      } else {
        t = null;
      }
      // The adapter receives the resolved parameters, including any undeclared ones the caller
      // passed in.
      cachedNode = adapter.retrieveInstance(context, resolvedParams);
      if ( t != null ) {
        t.stop();
      }
    } catch (Exception x) {
      // An adapter failure is logged with the instance and class names and rethrown, so nothing is
      // cached for that call.
      LOG.error("failed to invoke adapter for externalInstanceType: name[" + instanceName + "] class[" + adapter.getClass().getName() + "]", x);
      throw x;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("invocation result for externalInstanceType: name[" + instanceName + "] class[" + adapter.getClass().getName() + "] result[\n" + (cachedNode==null ? null : context.toXMLString(cachedNode)) + "\n]");
    }
    // Update cache
    cachedNode = updateExternalInstanceCache(externalDef, resolvedParams, context.getLocale(), cachedNode, externalInstanceCache, contextNode, configuration);
    return cachedNode;
  }

  /**
   * Returns the cached instance data or null if nothing is cached or cache
   * entry has expired.
   *
   * @param instanceDef
   * @param parameters
   * @return Cached instance data or null if nothing is cached or cache entry
   *         has expired.
   * @throws XPathException
   */
  protected Element findCachedExternalInstance(ExternalInstanceDef instanceDef, Map<String, Object> parameters, ExternalInstanceCache eiCache, Node contextNode, boolean returnAsNodeInfo, Configuration configuration) throws XPathException {
      if (instanceDef != null) {
          // Scope 0 never caches and 500 uses the process-wide map; every other value uses the
          // per-node cache found for the rule's node.
          switch (instanceDef.getCacheScope()) {
              case 0:
                  // we are not allowed to cache, so always go to the adapters
                  return null;
              case 500:
                  // system scope data
                  Object defKey = instanceDef.makeKey();
                  Map<String, CacheValue> cacheForDefinition = systemScopeExternalInstanceCache.get(defKey);
                  if (cacheForDefinition != null) {
                      String resultKey = makeExternalInstanceCacheKey(instanceDef.getAdapterClass(), parameters);
                      CacheValue cacheValue = cacheForDefinition.get(resultKey);
                      if (cacheValue != null) {
                          // An expired entry is reported as a miss but left in place, and the
                          // following update overwrites it under the same key. Expiry is only
                          // checked here, on read.
                          if (cacheValue.isExpired()) {
                              return null;
                          } else if (contextNode != null && ((contextNode instanceof NodeOverNodeInfo) || returnAsNodeInfo)) {
                              NodeInfo saxonNode;
                              if (contextNode instanceof NodeOverNodeInfo) {
                                  configuration = ((NodeOverNodeInfo)contextNode).getUnderlyingNodeInfo().getConfiguration();
                                  saxonNode =
                                      cacheValue.getSaxonNode(configuration);
                              } else {
                                  saxonNode = cacheValue.getSaxonNode(configuration);
                              }
                              // The first request from a configuration parses the cached DOM into
                              // that configuration and stores the copy in the entry, so later hits
                              // in the same configuration reuse it.
                              if (saxonNode == null) {
                                  saxonNode = addSaxonCachedNode(cacheValue.getDomNode(), configuration, cacheValue);
                              }
                              return (Element)ElementOverNodeInfo.wrap(saxonNode);
                          } else {
                              return cacheValue.getDomNode();
                          }
                      }
                  }
                  return null;
              default:
                  // Per-node cache keyed by the same parameter string; it returns whatever element
                  // was stored, DOM or Saxon, with no expiry check in this method.
                  String key = makeExternalInstanceCacheKey(instanceDef.getAdapterClass(), parameters);
                  return eiCache.getCachedExternalInstance(key);
          }
      } else {
          return null;
      }
  }

  /**
   * Stores a freshly retrieved instance according to the definition's cache scope. It returns the
   * element callers should use, which is a wrapped Saxon copy whenever the context node is a Saxon
   * wrapper.
   */
  private Element updateExternalInstanceCache(ExternalInstanceDef instanceDef, Map<String, Object> parameterValues, Locale locale, Element externalInstance, ExternalInstanceCache eiCache, Node contextNode, Configuration configuration) throws XPathException {
      Element result;
      switch (instanceDef.getCacheScope()) {
          case 0:
              // do not cache
              return externalInstance;
          case 500:
              // system scope data
              Object defKey = instanceDef.makeKey();
              String resultKey = makeExternalInstanceCacheKey(instanceDef.getAdapterClass(), parameterValues);
              Map<String, CacheValue> cacheForDefinition = systemScopeExternalInstanceCache.get(defKey);
              if (cacheForDefinition == null) {
                  // this is a new definition which we haven't seen before - put a new inner-cache in place
                  if (LOG.isDebugEnabled()) {
                      LOG.debug("The SystemScopeExternalInstanceCache currently caches the results of [" + systemScopeExternalInstanceCache.size() + "] definitions, and the results of a new definition [" + defKey + "] is being added.");
                  }
                  // The inner map for a new definition is bounded by that definition's own max
                  // size, independent of the outer limit.
                  cacheForDefinition = new SyncMap(new LRUMap(instanceDef.getCacheMaxSize()),
                                                   new WriterPreferenceReadWriteLock());
                  systemScopeExternalInstanceCache.put(defKey, cacheForDefinition);
              }
              // Creation time is taken now, so the timeout counts from this store rather than from
              // the original request.
              CacheValue cacheValue = new CacheValue(instanceDef.getCacheTimeout(), externalInstance);
              if (contextNode != null && (contextNode instanceof NodeOverNodeInfo)) {
                  // Parses a Saxon copy for the context's configuration and registers it in the
                  // entry before the entry is put into the map.
                  result =
                      (Element)ElementOverNodeInfo.wrap(addSaxonCachedNode(externalInstance, ((NodeOverNodeInfo)contextNode).getUnderlyingNodeInfo().getConfiguration(), cacheValue));
              } else {
                  result = externalInstance;
              }
              // Replaces any earlier entry for the same parameters, including an expired one.
              cacheForDefinition.put(resultKey, cacheValue);
              break;
          default:
              String key = makeExternalInstanceCacheKey(instanceDef.getAdapterClass(), parameterValues);
              if (contextNode != null && (contextNode instanceof NodeOverNodeInfo)) {
                  NodeInfo saxonContextNode = ((NodeOverNodeInfo)contextNode).getUnderlyingNodeInfo();
                  // For a Saxon context the per-node cache receives the Saxon copy, so later hits
                  // from findCachedExternalInstance return Saxon nodes directly.
                  DocumentInfo saxonDoc =
                      saxonContextNode.getConfiguration().buildDocument(new StreamSource(new StringReader(XMLHelper.asXML(externalInstance))));
                  result = getDocumentElement(saxonDoc);
                  eiCache.addCachedExternalInstance(key, result);
              } else {
                  eiCache.addCachedExternalInstance(key, externalInstance);
                  result = externalInstance;
              }
      }
      return result;
  }


  /**
   * Wraps the first child of a parsed document as a DOM Element view.
   */
  private Element getDocumentElement(DocumentInfo saxonDoc) {
    NodeInfo saxonNode = getDocumentNode(saxonDoc);
    return (Element)ElementOverNodeInfo.wrap(saxonNode);
  }

  private NodeInfo getDocumentNode(DocumentInfo saxonDoc) {
    // The first node on the child axis, which is the root element for a document that begins with
    // it; the iterator returns null for a document with no children.
    AxisIterator iterator = saxonDoc.iterateAxis(Axis.CHILD.getAxisNumber());
    return iterator.next();
  }

  /**
   * Serializes the DOM result, parses it in the given configuration, and records the parsed node
   * in the cache entry under that configuration before returning it.
   */
  private NodeInfo addSaxonCachedNode(Element externalInstance, Configuration configuration, CacheValue cacheValue) throws XPathException {
    DocumentInfo saxonDoc =
      configuration.buildDocument(new StreamSource(new StringReader(XMLHelper.asXML(externalInstance, false, true))));
    NodeInfo saxonNode = getDocumentNode(saxonDoc);
    cacheValue.addSaxonNode(saxonNode);
    return saxonNode;
  }

  /**
   * Concatenates name={value} for each parameter in the map's key iteration order, then appends
   * the adapter class name. For a single parameter id and adapter p.Adapter this gives
   * id={...}adapterClass={p.Adapter}, with queryResultToString of the value inside the first
   * braces. With no parameters the key holds only the adapter part.
   */
  private String makeExternalInstanceCacheKey(Class<ExternalInstanceAdapter> adapterClass, Map<String, Object> parameterValues) {
    StringBuilder cacheKey = new StringBuilder();
    for (String key : parameterValues.keySet()) {
      Object value = parameterValues.get(key);
      cacheKey.append(key + "={");
      cacheKey.append(XQueryHelper.queryResultToString(value));
      cacheKey.append("}");
    }
    cacheKey.append("adapterClass={" + adapterClass.getName() + "}");
    return cacheKey.toString();
  }

  /**
   * One system-scope cache entry: the adapter's DOM result, its creation time, its lifetime in
   * milliseconds, and a thread-safe map of Saxon copies with one per configuration that has read
   * it.
   */
  class CacheValue {
    private final Element domNode;
    /**
     * Keyed by Configuration so each configuration is served a tree that was built in that
     * configuration.
     */
    private final Map<Configuration, NodeInfo> saxonNodes;
    private long timeout;
    private final long createTime;


    public CacheValue(long timeout, Element domNode) {
      this.timeout = 0L;
      this.saxonNodes = new ConcurrentHashMap<Configuration, NodeInfo>();
      this.createTime = System.currentTimeMillis();
      this.timeout = timeout;
      this.domNode = domNode;
    }

    public Element getDomNode() {
      return domNode;
    }

    public long getTimeOut() {
      return this.timeout;
    }

    /**
     * Expired once the current time passes creation plus timeout. Created at 1000 with timeout
     * 60000, an entry is valid through 61000 and expired at 61001; a timeout of 0 expires after
     * the first millisecond.
     */
    public boolean isExpired() {
      return System.currentTimeMillis() > getTimeOut() + this.createTime;
    }

    public NodeInfo getSaxonNode(Configuration config) {
      return this.saxonNodes.get(config);
    }

    /**
     * Keyed by the node's own configuration, so a second node from the same configuration replaces
     * the first.
     */
    public void addSaxonNode(NodeInfo saxonNode) {
      this.saxonNodes.put(saxonNode.getConfiguration(), saxonNode);
    }
  }

  /**
   * XPath function isInstanceOf(type, baseType) that delegates to XQueryFunction.isInstanceOf; it
   * uses only its two arguments, not the bound context or node.
   */
  protected class IsInstanceOfFunction implements Function {
    private static final String FUNCTION_NAME = "isInstanceOf";

    final ViewRuleContext context;
    final Node node;

    public IsInstanceOfFunction(ViewRuleContext context, Node node) {
      this.context = context;
      this.node = node;
    }

    @SuppressWarnings("unchecked")
    public Object call(Context context, List args) throws FunctionCallException {
      if (args.size() == 2) {
        // Arguments are converted with toString rather than Jaxen's string() rules, so string
        // literals pass through as written.
        String complexType = args.get(0).toString();
        String baseComplexType = args.get(1).toString();
        return XQueryFunction.isInstanceOf(complexType, baseComplexType);
      } else{
        // Any argument count other than two is rejected.
        throw new FunctionCallException("isInstanceOf - Invalid paramters.");
      }
    }
  }

}

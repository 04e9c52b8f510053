/*
 * Turns XQuery expression rules found in an XMLBeans metadata tree into cached entries and
 * evaluates them against DOM nodes. parseXmlMetadataEntity walks the tree recursively. For each
 * inline or URI rule it stores the query text or resolved URL, plus a ViewRuleContext built from
 * the rule's external instances, keyed by the rule object's identity. Each evaluate method fetches
 * that entry, parsing the rule on first use, and attaches the context to the target node. It then
 * delegates to XQueryHelper and detaches the context in a finally block. Saxon-wrapped nodes get
 * their context through a static map instead of DOM user data.
 */
package oracle.communications.ordermanagement.rule;

import com.metasolv.oms.orderModel.x2002.x06.x25.ExternalInstanceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.InstanceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.XpathType;
import com.metasolv.oms.orderModel.x2002.x06.x25.XqueryType;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionUriRuleType;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.TransformerException;

import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.rule.def.impl.AbstractXMLRuleDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseExternalInstanceDef;
import oracle.communications.ordermanagement.rule.impl.AbstractXMLRule;
import oracle.communications.ordermanagement.rule.impl.BaseXMLRuleContext;
import oracle.communications.ordermanagement.util.ThreadLocalMap;
import oracle.communications.ordermanagement.util.net.URLHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.map.CompositeMap;
import org.apache.commons.collections4.map.SingletonMap;
import org.apache.xmlbeans.XmlObject;
import org.jaxen.JaxenException;
import org.w3c.dom.Node;

/**
 * Prepares XQuery expression rules (inline or by URI) together with their embedded
 * external instances, and evaluates them against DOM nodes.
 */
public class XQueryExpressionRuleHelper {

  private static final String OSM_NAMESPACE = "http://xmlns.oracle.com/communications/ordermanagement/model";

  /**
   * Prefix the map constructor looks for to decide whether the caller's bindings already supply
   * the predefined one.
   */
  private static final String OSM_PREFIX = "osm";

  /**
   * A single osm binding, wrapped unmodifiable; used as-is by the no-argument constructor and as
   * the second half of the composite map otherwise.
   */
  private static final Map<String, Object> PREDEFINED_NAMESPACES = Collections.unmodifiableMap(
    new SingletonMap("osm",
      "http://xmlns.oracle.com/communications/ordermanagement/model"));

  /**
   * Context for Saxon-wrapped target nodes, keyed by the underlying NodeInfo. setDomUserData
   * writes it and clearDomUserData removes it. It is not final because the refresh listener in the
   * static block swaps in a new empty map, discarding every stored entry.
   */
  private static Map<NodeInfo, Map<String, Object>> NODE_INFO_USER_DATA = new ThreadLocalMap<NodeInfo, Map<String, Object>>();

  /**
   * Returns null both when the node has no entry, e.g. outside an evaluation, and when paramName
   * is not one of the two keys setDomUserData stores.
   */
  public static Object getNodeInfoUserData(NodeInfo node, String paramName) {
    Map<String, Object> params = NODE_INFO_USER_DATA.get(node);
    if (params != null) {
      return params.get(paramName);
    }
    return null;
  }

  /**
   * @immutable
   */
  private static class RuleMapEntry {

    /**
     * processXmlObject sets exactly one of source and URI: a URI rule leaves the source null, an
     * inline rule leaves the URI null. The context is null when the rule has no external
     * instances.
     */
    private final ViewRuleContext viewRuleContext;
    private final String xquerySource;
    private final String xqueryUri;

    /**
     * Argument order is URI then source, unlike the field order below.
     */
    public RuleMapEntry(ViewRuleContext viewRuleContext, String xqueryUri, String xquerySource) {
      this.viewRuleContext = viewRuleContext;
      this.xquerySource = xquerySource;
      this.xqueryUri = xqueryUri;
    }

    public ViewRuleContext getViewRuleContext() {
      return viewRuleContext;
    }

    public String getXQuerySource() {
      return xquerySource;
    }

    public String getXQueryUri() {
      return xqueryUri;
    }
  }

  /**
   * the complete rule context for this instance creator set up, needed for properly
   * executing the query
   */
  private final Map<XmlObject, RuleMapEntry> ruleMap = new IdentityHashMap<XmlObject, RuleMapEntry>();

  /**
   * Namespace bindings available during rule execution.
   */
  private Map<String, Object> namespaces = null;

  static {
    // The listener is registered only when a registry is available; without one the node map is
    // never reset.
    RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
    if (refreshListenerRegistry != null) {
      refreshListenerRegistry.addListener(new RefreshListener() {

        @Override
        public void refresh() {
          NODE_INFO_USER_DATA = new ThreadLocalMap<NodeInfo, Map<String, Object>>();
        }
      });
    }
  }

  public XQueryExpressionRuleHelper() {
    namespaces = PREDEFINED_NAMESPACES;
  }

  /**
   * A caller map that lacks osm is layered over the predefined binding, e.g. {x=urn:a} resolves
   * both x and osm. A caller map that already binds osm is used alone, so its own osm namespace
   * wins.
   */
  public XQueryExpressionRuleHelper(Map<String, Object> namespaces) {
    this.namespaces = namespaces.containsKey(OSM_PREFIX) ? namespaces : new CompositeMap(namespaces, PREDEFINED_NAMESPACES);
  }

  public void parseXmlMetadataEntity(XmlObject obj) throws ClassNotFoundException,
                                                           JaxenException, XPathException,
                                                           IOException, XMLRuleException {
    // Calling this again for a rule already seen replaces its entry, because the map put
    // overwrites by identity.
    processXmlObject(obj, ruleMap, 0);
  }

  public List<Object> evaluateList(
    AbstractExpressionRuleType exprRule,
    Node targetNode,
    Map<String, Object> parameters) throws XMLRuleException {

    // Throws XMLRuleException if the rule cannot be parsed; in that case no user data has been
    // attached, so the finally block below is never reached.
    RuleMapEntry entry = prepareNode(exprRule, targetNode);

    try {
      return XQueryHelper.evaluateList(entry.getXQueryUri(), entry.getXQuerySource(), // xquerySource can be null here
        entry.getViewRuleContext(), targetNode, namespaces, parameters);
    } catch (TransformerException x) {
      // Keeps the transformer's message and cause so callers only deal with one exception type.
      throw new XMLRuleException(x.getMessage(), x);
    } finally {
      // Runs on success and on failure, so a wrapped node's map entry never outlives this call.
      clearDomUserData(targetNode);
    }
  }

  public List<Node> evaluateListAsNodes(
    AbstractExpressionRuleType exprRule,
    org.w3c.dom.Node targetNode,
    Map<String, Object> parameters) throws XMLRuleException {

    RuleMapEntry entry = prepareNode(exprRule, targetNode);

    try {
      String xQuerySource = entry.getXQuerySource();
      return XQueryHelper.evaluateListAsNodes(
        entry.getXQueryUri(), xQuerySource, // xquerySource can be null here
        entry.getViewRuleContext(),
        targetNode,
        namespaces,
        parameters);

    } catch (TransformerException x) {
      throw new XMLRuleException(x.getMessage(), x);
    } finally {
      clearDomUserData(targetNode);
    }
  }

  private RuleMapEntry prepareNode(AbstractExpressionRuleType exprRule, Node targetNode) throws XMLRuleException {
    // The map compares keys by identity, so a rule reaches the cache only when the same XmlObject
    // instance is passed again; an equal copy is parsed afresh.
    RuleMapEntry entry = ruleMap.get(exprRule);

    if (entry == null) {
      try {
        // Walks the whole rule, also recording any rules nested beneath it, then the entry is read
        // again from the map.
        parseXmlMetadataEntity(exprRule);
        entry = ruleMap.get(exprRule);
      } catch (JaxenException ex) {
        throw new XMLRuleException("Could not prepare Expression Rule: " + exprRule.xmlText(), ex);
      } catch (XPathException ex) {
        throw new XMLRuleException("Could not prepare Expression Rule: " + exprRule.xmlText(), ex);
      } catch (ClassNotFoundException ex) {
        throw new XMLRuleException("Could not load viewframework external instance for Expression Rule: " + exprRule.xmlText(), ex);
      } catch (IOException ex) {
        throw new XMLRuleException("Could not prepare Expression Rule: " + exprRule.xmlText(), ex);
      }
    }

    // Set user data specific to the node to be re-evaluated
    setDomUserData(targetNode, entry.getViewRuleContext());

    return entry;
  }

  /**
   * Same prepare, delegate, clear sequence as evaluateList, differing only in the XQueryHelper
   * result type.
   */
  public Long evaluateLong(
    AbstractExpressionRuleType exprRule,
    org.w3c.dom.Node targetNode,
    Map<String, Object> parameters) throws XMLRuleException {
    RuleMapEntry entry = prepareNode(exprRule, targetNode);

    try {
      return XQueryHelper.evaluateLong(entry.getXQueryUri(), entry.getXQuerySource(), // xquerySource can be null here
        entry.getViewRuleContext(), targetNode, namespaces, parameters);
    } catch (TransformerException x) {
      throw new XMLRuleException(x.getMessage(), x);
    } finally {
      clearDomUserData(targetNode);
    }
  }

  public Boolean evaluateBoolean(
    AbstractExpressionRuleType exprRule,
    org.w3c.dom.Node targetNode,
    Map<String, Object> parameters) throws XMLRuleException {
    RuleMapEntry entry = prepareNode(exprRule, targetNode);

    try {
      return XQueryHelper.evaluateBoolean(entry.getXQueryUri(), entry.getXQuerySource(), // xquerySource can be null here
        entry.getViewRuleContext(), targetNode, namespaces, parameters);
    } catch (TransformerException x) {
      throw new XMLRuleException(x.getMessage(), x);
    } finally {
      clearDomUserData(targetNode);
    }
  }

  public String evaluateString(
    AbstractExpressionRuleType exprRule,
    org.w3c.dom.Node targetNode,
    Map<String, Object> parameters) throws XMLRuleException {
    RuleMapEntry entry = prepareNode(exprRule, targetNode);

    try {
      return XQueryHelper.evaluateString(entry.getXQueryUri(), entry.getXQuerySource(), // xquerySource can be null here
        entry.getViewRuleContext(), targetNode, namespaces, parameters);
    } catch (TransformerException x) {
      throw new XMLRuleException(x.getMessage(), x);
    } finally {
      clearDomUserData(targetNode);
    }
  }

  public org.w3c.dom.Node evaluateXQuery(
    AbstractExpressionRuleType exprRule,
    org.w3c.dom.Node targetNode,
    Map<String, Object> parameters) throws XMLRuleException {

    RuleMapEntry entry = prepareNode(exprRule, targetNode);

    try {
      // The URI form takes precedence; otherwise the entry came from an inline rule and the source
      // text is used.
      if (entry.getXQueryUri() != null) {
        return XQueryHelper.evaluateXQueryUri(entry.getXQueryUri(), entry.getViewRuleContext(), targetNode, null, parameters);
      } else { // entry.getXQuerySource() != null
        return XQueryHelper.evaluateXQuery(entry.getXQuerySource(), entry.getViewRuleContext(), targetNode, null, parameters);
      }
    } catch (TransformerException x) {
      throw new XMLRuleException(x.getMessage(), x);
    } finally {
      clearDomUserData(targetNode);
    }
  }

  private void setDomUserData(org.w3c.dom.Node domNode, ViewRuleContext viewRuleContext) {
    // Plain DOM nodes take the context as user data. Both keys receive the same ViewRuleContext,
    // which serves as rule container and external instance cache alike.
    if (!(domNode instanceof NodeOverNodeInfo)) {
      domNode.setUserData("http://www.metasolv.com/provisioning/viewRuleContainer", viewRuleContext, null);
      domNode.setUserData("http://www.metasolv.com/provisioning/externalInstanceCache", viewRuleContext, null);
    } else {
      // Wrapped nodes are stored under their underlying NodeInfo, the same key getNodeInfoUserData
      // looks up during evaluation.
      HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("http://www.metasolv.com/provisioning/viewRuleContainer", viewRuleContext);
      params.put("http://www.metasolv.com/provisioning/externalInstanceCache", viewRuleContext);
      NODE_INFO_USER_DATA.put(((NodeOverNodeInfo)domNode).getUnderlyingNodeInfo(), params);
    }
  }

  private void clearDomUserData(org.w3c.dom.Node domNode) {
    // Only wrapped nodes have map entries to remove.
    if (domNode instanceof NodeOverNodeInfo) {
      NODE_INFO_USER_DATA.remove(((NodeOverNodeInfo)domNode).getUnderlyingNodeInfo());
    }
  }

  private void processXmlObject(
    XmlObject obj,
    Map<XmlObject, RuleMapEntry> ruleContextMap,
    int depth) throws ClassNotFoundException, JaxenException,
                      XPathException, IOException, XMLRuleException {

    // The URI form is tested first, so an object matching both rule types is recorded as a URI
    // rule.
    if (obj instanceof XqueryExpressionUriRuleType) {
      XqueryExpressionUriRuleType rule = (XqueryExpressionUriRuleType)obj;
      String ruleUri = rule.getXqueryUri();
      URL url = URLHelper.createURL(ruleUri);  // may throw IOException

      // The URL is stored normalised through toString, so a relative or differently written URI is
      // resolved once here rather than per evaluation.
      ruleContextMap.put(
        rule,
        new RuleMapEntry(createViewRuleContext(rule), url.toString(), null));

    } else if (obj instanceof XqueryExpressionRuleType) {
      XqueryExpressionRuleType rule = (XqueryExpressionRuleType)obj;
      org.w3c.dom.Node xqueryNode = rule.getXquery().getDomNode();
      // The query text is the serialised children of the xquery element, so the stored source is
      // the bare query body.
      String xquerySource = XMLHelper.asXML(xqueryNode.getChildNodes(), false); // omit parent node
      ruleContextMap.put(rule, new RuleMapEntry(createViewRuleContext(rule), null, xquerySource));

    }

    // iterate over all children

    XmlObject[] children = obj.selectPath("./*");
    // Recursion goes into every element child, including those of a rule just recorded, so rules
    // at any depth of the tree are cached.
    for (XmlObject child : children) {
      processXmlObject(child, ruleContextMap, depth + 1);
    }
  }


  private static ViewRuleContext createViewRuleContext(AbstractExpressionRuleType abstractExpressionRule) throws ClassNotFoundException,
                                                                                                                JaxenException,
                                                                                                                XPathException {

    // One rule is added per external instance; instances of any other InstanceType are skipped.
    BaseXMLRuleContext executionContext = new BaseXMLRuleContext();

    for (InstanceType embeddedInstanceBean : abstractExpressionRule.getInstanceArray()) {
      if (embeddedInstanceBean instanceof ExternalInstanceType) {
        ExternalInstanceType externalInstanceBean = (ExternalInstanceType)embeddedInstanceBean;

        // Each external instance gets its own rule definition holding one instance definition,
        // named after the instance and tagged with the default locale's language.
        AbstractXMLRuleDef ruleDef = new AbstractXMLRuleDef();
        BaseExternalInstanceDef externalInstanceDef =
          (BaseExternalInstanceDef)
          ruleDef.getOrCreateInstanceDef(embeddedInstanceBean.getName(), Locale.getDefault().getLanguage(),
                                         new oracle.communications.ordermanagement.rule.def.InstanceType("externalInstance",
                                           oracle.communications.ordermanagement.rule.def.InstanceType.TypeSource.DB_SOURCE));
        externalInstanceDef.setAdapterClass(externalInstanceBean.getAdapter());


        for (XpathType parameter : externalInstanceBean.getParameterArray()) {
          // Parameter values are stored as serialised XML of the parameter's children, marked
          // xqueryType for XqueryType parameters and xpathType for all others.
          String parameterValue = XMLHelper.asXML(parameter.getDomNode().getChildNodes(), false);
          externalInstanceDef.addParameter(parameter.getName(), parameterValue,
            (parameter instanceof XqueryType) ? "xqueryType" : "xpathType");
        }

        // Each cache setting is copied only when both the cache element and that attribute are
        // present; absent ones leave the definition's defaults.
        if (externalInstanceBean.isSetCache() && externalInstanceBean.getCache().isSetScope()) {
          int cacheScope;
          // map the modelled cache scope onto the instance definition's scope value
          switch (externalInstanceBean.getCache().getScope().intValue()) {
          // Scope 1 becomes 0 and scope 3 becomes 500; any other modelled value, e.g. 2, becomes
          // 300.
          case 1:
            cacheScope = 0;
            break;
          case 3:
            cacheScope = 500;
            break;
          default:
            cacheScope = 300;
          }
          externalInstanceDef.setCacheScope(cacheScope);
        }

        if (externalInstanceBean.isSetCache() && externalInstanceBean.getCache().isSetTimeout()) {
          externalInstanceDef.setCacheTimeout(externalInstanceBean.getCache().getTimeout().longValue());
        }

        if (externalInstanceBean.isSetCache() && externalInstanceBean.getCache().isSetMaxSize()) {
          externalInstanceDef.setCacheMaxSize(externalInstanceBean.getCache().getMaxSize().intValue());
        }

        executionContext.addRule(new AbstractXMLRule(ruleDef));
      }
    }

    // A rule without external instances yields a null context, which setDomUserData then attaches
    // as null.
    if (executionContext.getAllRules().size() == 0) {
      executionContext = null;
    }
    return executionContext;
  }
}

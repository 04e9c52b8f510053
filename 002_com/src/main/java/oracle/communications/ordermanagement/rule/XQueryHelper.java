/*
 * Compiles and runs XQuery with Saxon against XML given as JAXP Sources or DOM nodes, and turns
 * the results into DOM nodes, numbers, booleans or strings. Every public evaluate and transform
 * entry point hands a runner callback to the nested XQueryTransformer. That transformer times the
 * call, fetches the compiled expression by URI or by source text from
 * XQueryConfigurationExpressionHolder, builds a dynamic context in prepareDynamicQueryContext and
 * lets the runner evaluate it. The context item is built either as a new Saxon tree or as a
 * wrapped DOM node, chosen by a static flag read from a system property at class load. A second
 * static flag and the running state of the transform statistics collectors decide whether trace
 * listeners are attached, and the remaining helpers serialize results and convert between Source
 * kinds and text.
 */
package oracle.communications.ordermanagement.rule;

import com.brivanex.oms.model.order.dom.OrderDocument;
import com.brivanex.oms.view.rule.ViewRuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.lib.ModuleURIResolver;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.trace.ContextStackFrame;
import net.sf.saxon.trace.TraceEventMulticaster;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

import oracle.communications.ordermanagement.util.CommonEnvironment;
import oracle.communications.ordermanagement.util.dom.xml.BaseDocument;
import oracle.communications.ordermanagement.util.dom.xml.NoNamespaceElement;
import oracle.communications.ordermanagement.util.dom.xml.WrappedElement;
import oracle.communications.ordermanagement.util.io.StringBufferReader;
import oracle.communications.ordermanagement.util.io.StringBuilderReader;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSSerializerFilter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XQueryHelper {
  private static final String XQUERY_DECLARE_ORDERING_UNORDERED = "declare ordering unordered;";
  private static final Log LOG = LogFactory.getLog(XQueryHelper.class);
  public static final String VIEW_FRAMEWORK_FUNCTION_NAMESPACE_PREFIX = "vf";
  /**
   * The "java:" scheme followed by the XQueryFunction class name; compileQuery declares it under
   * the prefix vf in each static context it creates, before any caller namespaces.
   */
  public static final String VIEW_FRAMEWORK_FUNCTION_NAMESPACE = "java:" + XQueryFunction.class.getName();

  /**
   * Timed once per compileQuery call, keyed by the query URI or, when that is empty, by the full
   * query text.
   */
  private static final ExecutionStatsCollector STATS_COMPILE = ExecutionStats.getCollector
      ("xquery", XQueryHelper.class, "compile");
  /**
   * Times each XQueryTransformer run; while this or the detail collector is running, isXQueryStats
   * is true and prepareDynamicQueryContext attaches a statistics trace listener that reports to
   * both.
   */
  public static final ExecutionStatsCollector STATS_TRANSFORM = ExecutionStats.getCollector
      ("xquery", XQueryHelper.class, "transform");
  public static final ExecutionStatsCollector STATS_TRANSFORM_DETAIL = ExecutionStats.getCollector
      ("xquery", XQueryHelper.class, "transform", "detail");

  /**
   * System property name: the fully qualified class name followed by ".Trace".
   */
  private static final String XQUERY_TRACE_PARAM = XQueryHelper.class.getName() + ".Trace";
  /**
   * Both flags are plain static fields initialized in declaration order, after LOG and
   * XQUERY_TRACE_PARAM above, which their initializer methods use; the setters at the end replace
   * them at run time for all later calls.
   */
  private static boolean XQUERY_USE_TINY_TREE = getXQueryUseTinyTreeParam();
  private static boolean XQUERY_TRACE = getXQueryTraceParam();

  /**
   * Reads the system property named by the class name plus ".UseTinyTree". An unset property falls
   * back to the string "false", so by default contexts are built by wrapping DOM; only a value
   * Boolean.parseBoolean accepts as true, such as "TRUE", turns the Saxon tree on. The initial
   * true is overwritten on the normal path and restored only when reading the property throws, for
   * instance a SecurityException from System.getProperty.
   */
  private static boolean getXQueryUseTinyTreeParam() {
    boolean result = true;
    try {
      result = Boolean.parseBoolean(System.getProperty(XQueryHelper.class.getName() + ".UseTinyTree", Boolean.FALSE.toString()));
      if (result) {
        LOG.info("Using Saxon tiny tree model for xquery instead of DOM");
      }
    } catch (Exception x) {
      LOG.warn("Unable to get tinytree parameter - defaulting to true", x);
      result = true;
    }

    return result;
  }

  /**
   * Same pattern for tracing: an unset property or any value other than a case-insensitive "true"
   * gives false, which is also the result when reading the property throws; the chosen value is
   * logged at info level either way.
   */
  private static boolean getXQueryTraceParam() {
    boolean result = false;
    try {
      result = Boolean.parseBoolean(System.getProperty(XQUERY_TRACE_PARAM, Boolean.FALSE.toString()));
      LOG.info(XQUERY_TRACE_PARAM + " set to " + result);
      if (result) {
        LOG.info("Trace of xquery statements is enabled");
      }
    } catch (Exception x) {
      LOG.warn("Unable to get parameter " + XQUERY_TRACE_PARAM + " - defaulting to false", x);
      result = false;
    }

    return result;
  }

  public static void setResolvers(ModuleURIResolver moduleUriResolver, URIResolver uriResolver) {
  }

  /**
   * All members are static; the protected constructor blocks direct instantiation while still
   * allowing subclasses.
   */
  protected XQueryHelper() {
  }

  private static String setStandardXQueryDeclares(String xquerySource) {
    return xquerySource;
  }

  /**
   * Reads the whole reader into a string and compiles that text; the reader is closed in the
   * finally block whether reading or compiling succeeds, so callers must not use it afterwards.
   */
  public static XQueryExpression compileQuery(String xqueryUri, Reader xqueryReader, Map<String, Object> namespaceMap,
                                              Configuration configuration, ErrorListener errorListener) throws
      XPathException, IOException {
    try {
      return compileQuery(xqueryUri, IOUtils.toString(xqueryReader), namespaceMap, configuration, errorListener);
    } finally {
      IOUtils.closeQuietly(xqueryReader);
    }
  }

  /**
   * Compiles xquerySrc in a new static context from the given configuration; the URI is not used
   * to read the query, it only keys statistics, labels error logs and becomes the expression's
   * location URI.
   */
  public static XQueryExpression compileQuery(String xqueryUri, String xquerySrc, Map<String, Object> namespaceMap,
                                              Configuration configuration, ErrorListener errorListener) throws
      XPathException, IOException {
    try {
      // Example: with xqueryUri "" and source "1+1", the statistics key is "1+1"; with a URI, all
      // compiles of that URI share one key.
      String key = StringUtils.defaultIfEmpty(xqueryUri, xquerySrc);
      ExecutionStatsTimer timer = STATS_COMPILE.startTimer(key);
      try {
        StaticQueryContext staticContext = configuration.newStaticQueryContext();
        staticContext.declareNamespace(VIEW_FRAMEWORK_FUNCTION_NAMESPACE_PREFIX, VIEW_FRAMEWORK_FUNCTION_NAMESPACE);
        // Module imports inside the query resolve through whatever module resolver the
        // configuration holds, which setConfigurationProperties sets to the catalog resolver.
        staticContext.setModuleURIResolver(configuration.getModuleURIResolver());

        if (MapUtils.isNotEmpty(namespaceMap)) {
          for (String namespacePrefix : namespaceMap.keySet()) {
            // Each map value is declared through its toString, so values need not be strings; a
            // null value fails here with a NullPointerException, which is not an XPathException
            // and so escapes without the error log below.
            staticContext.declareNamespace(namespacePrefix, namespaceMap.get(namespacePrefix).toString());
          }
        }

        // Without a listener the static context keeps its default error reporting.
        if (errorListener != null) {
          staticContext.setErrorListener(errorListener);
        }

        XQueryExpression expression = staticContext.compileQuery(setStandardXQueryDeclares(xquerySrc));

        // The location URI is set after compilation and only for a non-blank URI; a string that
        // java.net.URI rejects is logged as a warning and the compiled expression is still
        // returned.
        if (StringUtils.isNotBlank(xqueryUri)) {
          try {
            expression.getStaticContext().setLocationURI(new URI(xqueryUri));
          } catch (URISyntaxException e) {
            LOG.warn("Cannot set location uri for xquery. uri[" + xqueryUri + "]", e);
          }
        }
        return expression;
      } finally {
        // Stopped in finally so failed compilations are timed as well.
        timer.stop();
      }
    } catch (XPathException e) {
      // Only XPathException is logged here, with file, line and column when the error has a
      // locator, and then rethrown unchanged for the caller to handle.
      handleXPathException(xqueryUri, e);
      throw e;
    }
  }

  /**
   * Logs a compile or run error at error level with a location suffix. With a locator the suffix
   * carries its system id, the catalog-resolved form of that id, line and column; without one it
   * uses Saxon's location string, or the query URI when that string is empty. Nothing is rethrown
   * here; callers rethrow after logging.
   */
  private static void handleXPathException(String xqueryUri, XPathException e) {
    String actualLocation = getActualScriptErrorUri(e);
    String location;
    SourceLocator locator = e.getLocator();
    if (locator != null) {
      location = ". File[" + e.getLocator().getSystemId() + " (actual location resolved to [" + actualLocation + "])] Line[" + e.getLocator().getLineNumber() + "] Column[" + e.getLocator().getColumnNumber() + "]";
    } else {
      location = "File[" + (StringUtils.defaultIfEmpty(e.getLocationAsString(), xqueryUri)) + "]";
    }
    LOG.error(e.getMessage() + ". " + location, e);
  }

  /**
   * Same as the six-argument transform with no error listener.
   */
  public static void transform(String xqueryUri, Map<String, Object> namespaceMap, Map<String, Object> parameters,
                               Source contextNode, Result result) throws TransformerException {
    transform(xqueryUri, namespaceMap, parameters, contextNode, result, null);
  }

  /**
   * The URI is first resolved through the system catalog resolver, so the expression is looked up,
   * timed and labelled by the resolved form rather than the one passed in.
   */
  public static void resolveAndtransform(String xqueryUri, Map<String, Object> namespaceMap, Map<String, Object> parameters,
                                         Source contextNode, Result result, ErrorListener errorListener) throws
      TransformerException, MalformedURLException, IOException {
    String resolvedUri = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(xqueryUri);
    transform(resolvedUri, namespaceMap, parameters, contextNode, result, errorListener);
  }

  /**
   * Runs the query at a URI and returns only its first item, with no Result object, since
   * evaluateSingle returns a value instead of writing output. The view rule context is set only
   * when not null, after the caller's parameters have been applied. A Saxon node result is wrapped
   * as a DOM node so callers can treat it like any other DOM Node.
   */
  private static Object evaluateSingleFromUri(String xqueryUri, final ViewRuleContext viewRuleContext, Node contextNode,
                                              Map<String, Object> namespaceMap, Map<String, Object> parameters,
                                              ErrorListener errorListener) throws TransformerException {
    XQueryTransformer<Object> xQueryTransformer = new XQueryTransformer<>();
    Object result = xQueryTransformer.transform(xqueryUri, null, namespaceMap, parameters, new DOMSource(contextNode),
        null, errorListener, new XQueryExpressionRunner<Object>() {
          @Override
          public Object run(XQueryExpression xQueryExpression, DynamicQueryContext dynamicContext, Result result) throws XPathException {
            if (viewRuleContext != null) {
              dynamicContext.setParameter("vf:viewRuleContext", viewRuleContext);
            }
            return xQueryExpression.evaluateSingle(dynamicContext);
          }
        });

    if (result instanceof NodeInfo) {
      return NodeOverNodeInfo.wrap((NodeInfo) result);
    }
    return result;
  }

  /**
   * A DOM node result becomes XML text through XMLHelper.asXML, an empty result, which arrives as
   * null, becomes the empty string, and other values use toString.
   */
  public static String resolveAndEvaluateString(String xqueryUri, Map<String, Object> namespaceMap,
                                                Map<String, Object> parameters, Node contextNode,
                                                ErrorListener errorListener) throws TransformerException,
      MalformedURLException, IOException {
    String resolvedUri = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(xqueryUri);
    Object result = evaluateSingleFromUri(resolvedUri, null, contextNode, namespaceMap, parameters, errorListener);
    if (result instanceof Node) {
      return XMLHelper.asXML((Node) result, false);
    } else {
      return (result == null) ? "" : result.toString();
    }
  }

  /**
   * Builds the dynamic context for one run. The context item comes from the Source as a new Saxon
   * tree when XQUERY_USE_TINY_TREE is set, otherwise by wrapping DOM through unravel; both use the
   * compiled expression's configuration. Error listener, catalog URI resolver, optional trace
   * listeners and the caller's parameters are then applied.
   */
  private static DynamicQueryContext prepareDynamicQueryContext(XQueryExpression xQueryExpression, String xqueryUri,
                                                                String xquerySource, Map<String, Object> parameters,
                                                                Source contextNode, Result result,
                                                                ErrorListener errorListener) throws TransformerException {
    try {
      DynamicQueryContext dynamicContext = new DynamicQueryContext(xQueryExpression.getStaticContext().getConfiguration());
      Item contextItem;
      if (XQUERY_USE_TINY_TREE) {
        contextItem = createTinyTreeContextItem(xQueryExpression, contextNode);
      } else {
        contextItem = unravel(xQueryExpression.getStaticContext().getConfiguration(), contextNode);
      }
      if (errorListener != null) {
        dynamicContext.setErrorListener(errorListener);
      }
      dynamicContext.setContextItem(contextItem);
      // Runtime URI lookups, such as documents the query loads, go through the same catalog
      // resolver as compilation.
      dynamicContext.setURIResolver(CatalogModuleUriResolver.getSystemCatalogUriResolver());

      // Listeners are attached only for a non-empty URI, so queries run from source text are never
      // measured per step or traced; for the same reason the defaultIfEmpty fallback always yields
      // the URI here.
      if (isXQueryStats() && StringUtils.isNotEmpty(xqueryUri)) {
        addTraceListener(dynamicContext, new ExecStatsXQueryTraceListener(StringUtils.defaultIfEmpty(xqueryUri, xquerySource),
            STATS_TRANSFORM, STATS_TRANSFORM_DETAIL));
      }
      // When statistics and tracing are both on, addTraceListener chains this listener after the
      // statistics one so both receive events.
      if (isXQueryTrace() && StringUtils.isNotEmpty(xqueryUri)) {
        addTraceListener(dynamicContext, new ExtendedXQueryTraceListener(StringUtils.defaultIfEmpty(xqueryUri, xquerySource)));
      }

      // With tracing off the fn:trace destination is set to null, which in Saxon discards fn:trace
      // output.
      if (!isXQueryTrace()) {
        dynamicContext.setTraceFunctionDestination(null);
      }
      dynamicContext.clearParameters();
      // Every map entry becomes an external variable under its key, with its value passed as it
      // is; runners that set vf:viewRuleContext do so after this loop.
      if (MapUtils.isNotEmpty(parameters)) {
        for (String parameterName : parameters.keySet()) {
          Object parameter = parameters.get(parameterName);
          dynamicContext.setParameter(parameterName, parameter);
        }
      }
      return dynamicContext;
    } catch (Exception e) {
      // Any failure while building the context is rethrown as a TransformerException naming the
      // query URI and its catalog-resolved location. With a null URI, toString throws inside the
      // inner try, so the message reads "File[null (actual location resolved to [null]".
      String actualLocation = null;
      try {
        actualLocation = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(xqueryUri.toString());
      } catch (Exception e1) {
        // do nothing
      }
      throw new TransformerException(e.getMessage() + ". File[" + xqueryUri + " (actual location resolved to [" + actualLocation + "]", e);
    } catch (Throwable x) {
      // Errors and other non-Exception throwables become a TransformerException that carries only
      // their message.
      throw new TransformerException(x.getMessage());
    }
  }

  /**
   * Keeps an existing listener by combining it with the new one through TraceEventMulticaster
   * instead of replacing it.
   */
  private static void addTraceListener(DynamicQueryContext dynamicContext, TraceListener traceListener) {
    if (dynamicContext.getTraceListener() != null) {
      dynamicContext.setTraceListener(TraceEventMulticaster.add(dynamicContext.getTraceListener(), traceListener));
    } else {
      dynamicContext.setTraceListener(traceListener);
    }
  }

  /**
   * The cast on null selects the public overload taking a ViewRuleContext; without it the call
   * would be ambiguous with the private overload whose last parameter is an
   * XQueryExpressionRunner.
   */
  public static void transform(String xqueryUri, Map<String, Object> namespaceMap, Map<String, Object> parameters,
                               Source contextNode, Result result, ErrorListener errorListener) throws TransformerException {
    transform(xqueryUri, null, namespaceMap, parameters, contextNode, result, errorListener, (ViewRuleContext) null);
  }

  /**
   * Evaluates the whole result sequence and writes one node of it to the Result. The query comes
   * from xqueryUri when that is non-empty, otherwise from xquerySource. An empty sequence leaves
   * the Result exactly as the caller passed it.
   */
  public static void transform(String xqueryUri, String xquerySource, Map<String, Object> namespaceMap, Map<String, Object> parameters,
                               Source contextNode, Result result, ErrorListener errorListener, final ViewRuleContext viewRuleContext)
      throws TransformerException {
    XQueryTransformer<List<Object>> xQueryTransformer = new XQueryTransformer<>();
    List<Object> objectList = xQueryTransformer.transform(xqueryUri, xquerySource, namespaceMap, parameters, contextNode, result, errorListener,
        new XQueryExpressionRunner<List<Object>>() {
          @Override
          public List<Object> run(XQueryExpression xQueryExpression, DynamicQueryContext dynamicContext, Result result) throws XPathException {
            // Unlike evaluateList and evaluateSingle, the view rule context is only set when one
            // is given.
            if (viewRuleContext != null) {
              dynamicContext.setParameter("vf:viewRuleContext", viewRuleContext);
            }
            return xQueryExpression.evaluate(dynamicContext);
          }
        });
    if (CollectionUtils.isNotEmpty(objectList)) {
      // Atomic values become text nodes and Saxon nodes become DOM wrappers, so the items can be
      // compared by DOM node type below.
      List<Node> nodeList = objectListToNodeList(objectList);
      if (objectList.size() > 1) {
        LOG.warn("Warning: xquery[" + xqueryUri + "] returned NodeList but only a single Node is expected");
      }
      try {
        // With several items the first document or element node wins, else the first item stays.
        // Example: the sequence text "x", element a, element b writes element a; a sequence of two
        // text nodes writes the first.
        Node resultNode = nodeList.get(0);
        if (nodeList.size() > 1) {
          for (Node node : nodeList) {
            if (node.getNodeType() == Node.DOCUMENT_NODE || node.getNodeType() == Node.ELEMENT_NODE) {
              resultNode = node;
              break;
            }
          }
        } else {
          resultNode = nodeList.get(0);
        }
        // A DOMResult receives the node itself, while a StreamResult gets it serialized; an
        // IOException from writing becomes a TransformerException.
        populateResult(resultNode, result);
      } catch (IOException x) {
        throw new TransformerException(x.getMessage(), x);
      }
    }
  }

  /**
   * Lets Saxon's XQueryExpression.run serialize the full result sequence straight into the Result
   * with default output properties, given by the null argument; no node is picked and no view rule
   * context is set. The runner returns the Result itself.
   */
  public static void transformx(String xqueryUri, String xquerySource, Map<String, Object> namespaceMap, Map<String, Object> parameters,
                                Source contextNode, Result result, ErrorListener errorListener) throws TransformerException {
    XQueryTransformer<Object> xQueryTransformer = new XQueryTransformer<>();
    xQueryTransformer.transform(xqueryUri, xquerySource, namespaceMap, parameters, contextNode, result, errorListener,
        new XQueryExpressionRunner<Object>() {
          @Override
          public Object run(XQueryExpression xQueryExpression, DynamicQueryContext dynamicContext, Result result) throws XPathException {
            xQueryExpression.run(dynamicContext, result, null);
            return result;
          }
        });
  }

  /**
   * A null URI makes XQueryTransformer take the expression from the source text, which also
   * becomes the statistics key.
   */
  public static void transformFromXQuerySource(String xquerySource, Map<String, Object> namespaceMap, Map<String, Object> parameters,
                                               Source contextNode, Result result, ErrorListener errorListener,
                                               final ViewRuleContext viewRuleContext) throws TransformerException {
    transform(null, xquerySource, namespaceMap, parameters, contextNode, result, errorListener, viewRuleContext);
  }

  /**
   * Shortcut for runners that return a plain Object; used by evaluateSingle.
   */
  private static Object transform(String xqueryUri, String xquerySource, Map<String, Object> namespaceMap, Map<String, Object> parameters,
                                  Source contextNode, Result result, ErrorListener errorListener, XQueryExpressionRunner<Object> runner) throws TransformerException {
    XQueryTransformer<Object> xQueryTransformer = new XQueryTransformer<>();
    return xQueryTransformer.transform(xqueryUri, xquerySource, namespaceMap, parameters, contextNode, result, errorListener, runner);
  }

  /**
   * Shared pipeline for every evaluation: obtain the compiled expression, build the dynamic
   * context, then let the runner decide how to evaluate. R is whatever the runner returns, such as
   * a list from evaluate or a single object from evaluateSingle.
   */
  private static class XQueryTransformer<R> {
    public R transform(String xqueryUri, String xquerySource, Map<String, Object> namespaceMap, Map<String, Object> parameters,
                       Source contextNode, Result result, ErrorListener errorListener, XQueryExpressionRunner<R> runner)
        throws TransformerException {
      // The key falls back from URI to source text to the literal "empty", so the timer never gets
      // an empty key.
      ExecutionStatsTimer timer = STATS_TRANSFORM.startTimer(StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(xqueryUri, xquerySource), "empty"));
      try {
        XQueryConfigurationExpressionHolder expressions = getExpressionHolder();
        XQueryExpression xQueryExpression;
        // A non-empty URI wins even when source text is also given; the source text is then
        // ignored.
        if (StringUtils.isNotEmpty(xqueryUri)) {
          xQueryExpression = expressions.getXQueryExpressionByUri(xqueryUri, namespaceMap, errorListener);
        } else {
          xQueryExpression = expressions.getXQueryExpressionFromSource(xquerySource, namespaceMap, errorListener);
        }
        DynamicQueryContext dynamicContext = prepareDynamicQueryContext(xQueryExpression, xqueryUri, xquerySource, parameters, contextNode,
            result, errorListener);
        // The Result passed in is handed to the runner unchanged and may be null for runners that
        // only return values.
        return runner.run(xQueryExpression, dynamicContext, result);
      } catch (IllegalArgumentException e) {
        // Caught before the general Exception branch so argument errors get the same location
        // message; with a null URI the catalog lookup fails on toString and the resolved location
        // is reported as null.
        String actualLocation = null;
        try {
          actualLocation = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(xqueryUri.toString());
        } catch (Exception e1) {
          // ignore
        }
        throw new TransformerException(e.getMessage() + ". File[" + xqueryUri + " (actual location resolved to [" + actualLocation + "]", e);
      } catch (UncheckedXPathException e) {
        // Saxon may wrap an XPathException in this unchecked exception; it is unwrapped so the
        // caller receives the XPathException itself, logged once with its location.
        handleXPathException(xqueryUri, e.getXPathException());
        throw e.getXPathException();
      } catch (XPathException e) {
        // Logged with its location and rethrown unchanged; XPathException is a
        // TransformerException, so it fits the declared throws clause.
        handleXPathException(xqueryUri, e);
        throw e;
      } catch (Exception e) {
        // Remaining exceptions, including the TransformerException that prepareDynamicQueryContext
        // throws, are wrapped again with the URI and its resolved location.
        String actualLocation = null;
        try {
          actualLocation = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(xqueryUri.toString());
        } catch (Exception e1) {
          // ignore
        }
        throw new TransformerException(e.getMessage() + ". File[" + xqueryUri + " (actual location resolved to [" + actualLocation + "]", e);
      } catch (Throwable x) {
        // Errors are reduced to a TransformerException carrying the message only.
        throw new TransformerException(x.getMessage());
      } finally {
        // Always stops the timer, so failed runs are counted too.
        timer.stop();
      }
    }
  }

  /**
   * Callback that chooses the Saxon evaluation call (evaluate, evaluateSingle or run) and the
   * shape of the value returned; it runs after the dynamic context already holds the caller's
   * parameters, so parameters it sets are added after those.
   */
  private interface XQueryExpressionRunner<R> {
    R run(XQueryExpression xQueryExpression, DynamicQueryContext dynamicContext, Result result) throws XPathException;
  }

  /**
   * Declared to throw Exception, so callers either propagate it or wrap it, as XQueryTransformer
   * and buildDocumentAsDom do.
   */
  private static XQueryConfigurationExpressionHolder getExpressionHolder() throws Exception {
    return XQueryConfigurationExpressionHolder.getExpressionHolder();
  }

  /**
   * Builds a Saxon document with the configuration held by the expression holder.
   */
  public static DocumentInfo buildDocument(Source source) throws Exception {
    XQueryConfigurationExpressionHolder expressionsHolder = getExpressionHolder();
    return expressionsHolder.getConfiguration().buildDocument(source);
  }

  /**
   * Returns a DOM Document for the Source. A Saxon NodeInfo is wrapped, a DOMSource's node is
   * returned as it is, and anything else is first built into a Saxon document and then wrapped.
   * The casts require document nodes: a DOMSource holding an element, or a NodeInfo that is not a
   * document node, fails with ClassCastException.
   */
  public static Document buildDocumentAsDom(Source source) throws IllegalArgumentException, SAXException {
    Document doc;

    if (source instanceof NodeInfo) {
      doc = (Document) NodeOverNodeInfo.wrap((NodeInfo) source);
    } else if (source instanceof DOMSource) {
      doc = (Document) ((DOMSource) source).getNode();
    } else {
      try {
        DocumentInfo docInfo = buildDocument(source);
        doc = (Document) NodeOverNodeInfo.wrap(docInfo);
      } catch (RuntimeException e) {
        // Runtime failures are logged and rethrown with the Source class in the message; they are
        // caught before the general branch so they are not reported as an unsupported Source
        // class.
        String message = "Error occurred while producing a DOM representation of the provided "
            + source.getClass();
        if (LOG.isErrorEnabled()) {
          LOG.error(message, e);
        }
        throw new RuntimeException(message, e);
      } catch (Exception x) {
        // Checked failures from building, such as an XPathException, become an
        // IllegalArgumentException naming the Source class.
        throw new IllegalArgumentException("Unsupported source class[" + source.getClass() + "] " + x.getMessage(), x);
      }
    }

    // The debug branch pretty-prints the whole document, so its cost grows with document size.
    if (LOG.isDebugEnabled()) {
      LOG.debug("buildDocumentAsDom:" + XMLHelper.prettyPrintXML(doc, true));
    }
    return doc;
  }

  /**
   * Evaluates source text with no parameters.
   */
  public static Node evaluateXQuery(String exp, ViewRuleContext viewRuleContext, Node contextNode, Map<String, Object> namespaceMap) throws TransformerException {
    return evaluateXQuery(exp, viewRuleContext, contextNode, namespaceMap, null);
  }

  public static Node evaluateXQuery(String exp, ViewRuleContext viewRuleContext, Node contextNode,
                                    Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    // The node is wrapped in a DOMSource so the Source overload can handle it.
    return evaluateXQuery(exp, viewRuleContext, new DOMSource(contextNode), namespaceMap, parameters);
  }


  public static Node evaluateXQueryUri(String xqueryUri, ViewRuleContext viewRuleContext, Node contextNode,
                                    Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    return evaluateXQueryUri(xqueryUri, viewRuleContext, new DOMSource(contextNode), namespaceMap, parameters);
  }

  /**
   * Runs the query at the URI and returns the node written into a fresh DOMResult; the return is
   * null when the query yields an empty sequence, because nothing is then written.
   */
  public static Node evaluateXQueryUri(String xqueryUri, ViewRuleContext viewRuleContext, Source source,
                                       Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    DOMResult result = new DOMResult();
    transform(xqueryUri, null, namespaceMap, parameters, source, result, null, viewRuleContext);
    return result.getNode();
  }

  /**
   * Same as evaluateXQueryUri but compiles from the source text exp; also null for an empty
   * result.
   */
  public static Node evaluateXQuery(String exp, ViewRuleContext viewRuleContext, Source source,
                                    Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    DOMResult result = new DOMResult();
    transformFromXQuerySource(exp, namespaceMap, parameters, source, result, null, viewRuleContext);
    return result.getNode();
  }

  /**
   * Source-text form with no URI.
   */
  public static List<Object> evaluateList(String exp, ViewRuleContext viewRuleContext, Node contextNode,
                                          Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    return evaluateList(null, exp, viewRuleContext, contextNode, namespaceMap, parameters);
  }

  /**
   * Returns the raw result sequence from Saxon's evaluate as a list. Unlike transform, the view
   * rule context is set even when null, and neither an error listener nor a Result is used.
   */
  public static List<Object> evaluateList(String xqueryUri, String xquerySource, final ViewRuleContext viewRuleContext,
                                          Node contextNode, Map<String, Object> namespaceMap, Map<String, Object> parameters)
      throws TransformerException {
    XQueryTransformer<List<Object>> xQueryTransformer = new XQueryTransformer<>();

    return xQueryTransformer.transform(xqueryUri, xquerySource, namespaceMap, parameters, new DOMSource(contextNode),
        null, null, new XQueryExpressionRunner<List<Object>>() {
          @Override
          public List<Object> run(XQueryExpression xQueryExpression, DynamicQueryContext dynamicContext, Result result) throws XPathException {
            dynamicContext.setParameter("vf:viewRuleContext", viewRuleContext);
            return xQueryExpression.evaluate(dynamicContext);
          }
        });
  }


  /**
   * Same evaluation as evaluateList, with each item turned into a DOM node by
   * objectListToNodeList.
   */
  public static List<Node> evaluateListAsNodes(String xqueryUri, String xquerySource, ViewRuleContext viewRuleContext,
                                          Node contextNode, Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {

    List<Object> results = evaluateList(xqueryUri, xquerySource,  viewRuleContext, contextNode, namespaceMap, parameters);


    return objectListToNodeList(results);

  }

  /**
   * Turns a result list into DOM nodes: DOM nodes stay as they are, Saxon nodes get
   * NodeOverNodeInfo wrappers, and each other non-null value becomes a text node holding its
   * String.valueOf form. Null items are dropped, so the output may be shorter than the input; a
   * null list yields an empty immutable list.
   */
  private static List<Node> objectListToNodeList(List<Object> results) {
    if (results == null) {
      return Collections.emptyList();
    }
    List<Node> retList = new ArrayList<Node>(results.size());
    Document doc = null;
    for (Object obj : results) {
      if (obj instanceof Node) {
        retList.add((Node) obj);
        // The first DOM node's owner document is reused to create text nodes; a Document item has
        // no owner document, so it leaves doc null for the next node. Example: for [42, element
        // e], 42 gets a text node in a new empty document; for [element e, 42] the text node
        // belongs to e's document.
        if (doc==null) {
         doc = ((Node)obj).getOwnerDocument();
        }
      } else if (obj instanceof NodeInfo) {
        retList.add(NodeOverNodeInfo.wrap((NodeInfo) obj));
      } else {
        if (obj != null) {
          if (doc==null) {
            // Built lazily, only when an atomic value appears before any DOM node that has an
            // owner document.
            DocumentBuilder db = XMLHelper.getDocumentBuilder(true, false, false);
            doc = db.newDocument();
          }
          retList.add(doc.createTextNode(String.valueOf(obj)));
        }
      }
    }
    return retList;
  }


  /**
   * Source-text form with no URI.
   */
  public static Long evaluateLong(String xquerySource, ViewRuleContext viewRuleContext, Node contextNode,
                                  Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    return evaluateLong(null, xquerySource, viewRuleContext, contextNode, namespaceMap, parameters);
  }

  /**
   * Coerces the single result to a Long. Numbers are truncated by longValue, so 3.9 gives 3; true
   * gives 1 and false 0; strings and DOM node values go through Long.valueOf, so "12" gives 12.
   */
  public static Long evaluateLong(String xqueryUri, String xquerySource, ViewRuleContext viewRuleContext, Node contextNode,
                                  Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    Object result = evaluateSingle(xqueryUri, xquerySource, viewRuleContext, contextNode, namespaceMap, parameters);
    Long l;
    if (result instanceof Long) {
      l = (Long) result;
    } else {
      if (result instanceof Number) {
        l = ((Number) result).longValue();
      } else if (result instanceof Boolean) {
        boolean b = ((Boolean) result).booleanValue();
        l = b ? 1l : 0l;
      } else {
        String arg;
        if (result instanceof String) {
          arg = (String) result;
        } else if (result instanceof Node) {
          // An element's node value is null in DOM, so Long.valueOf throws NumberFormatException
          // and the NaN bit pattern below is returned.
          arg = ((Node) result).getNodeValue();
        } else if (result == null) {
          // An empty result parses the context node's String.valueOf form instead, which falls
          // through to the NaN bit pattern unless that text is a whole number.
          arg = String.valueOf(contextNode);
        } else {
          arg = String.valueOf(result);
        }
        try {
          l = Long.valueOf(arg);
        } catch (NumberFormatException e) {
          // Text that does not parse, such as "1.5" or "abc", gives
          // Double.doubleToLongBits(Double.NaN), 0x7ff8000000000000L, as an ordinary long rather
          // than null.
          l = Double.doubleToLongBits(Double.NaN);
        }
      }
    }

    return l;
  }

  /**
   * Source-text form with no URI.
   */
  public static Boolean evaluateBoolean(String xquerySource, ViewRuleContext viewRuleContext, Node contextNode,
                                        Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    return evaluateBoolean(null, xquerySource, viewRuleContext, contextNode, namespaceMap, parameters);
  }

  /**
   * Coerces the single result to a Boolean: NaN and zero, including -0.0, are false and other
   * numbers true; a string is true when non-empty, so "false" gives true; null is false; any other
   * object, such as a DOM node, is true when its toString is non-empty.
   */
  public static Boolean evaluateBoolean(String xqueryUri, String xquerySource, ViewRuleContext viewRuleContext, Node contextNode,
                                        Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    Object result = evaluateSingle(xqueryUri, xquerySource, viewRuleContext, contextNode, namespaceMap, parameters);
    boolean bool;
    if (result instanceof Boolean) {
      bool = (Boolean) result;
    } else {
      if (result instanceof Number) {
        double dbl = ((Number) result).doubleValue();
        bool = (!Double.isNaN(dbl) && Math.abs(dbl) != 0d);
      } else if (result instanceof String) {
        bool = ((String) result).length() > 0;
      } else {
        bool = (result == null) ? false : String.valueOf(result).length() > 0;
      }
    }
    return Boolean.valueOf(bool);
  }

  /**
   * Source-text form with no URI.
   */
  public static String evaluateString(String exp, ViewRuleContext viewRuleContext, Node contextNode,
                                      Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    return evaluateString(null, exp, viewRuleContext, contextNode, namespaceMap, parameters);
  }

  /**
   * Node results are serialized with XMLHelper.asXML, an empty result gives "" rather than null,
   * and other values use toString.
   */
  public static String evaluateString(String xqueryUri, String xquerySource, ViewRuleContext viewRuleContext,
                                      Node contextNode, Map<String, Object> namespaceMap,
                                      Map<String, Object> parameters) throws TransformerException {
    Object result = evaluateSingle(xqueryUri, xquerySource, viewRuleContext, contextNode, namespaceMap, parameters);
    if (result instanceof Node) {
      return XMLHelper.asXML((Node) result, false);
    } else {
      return (result == null) ? "" : result.toString();
    }
  }


  /**
   * Source-text form with no URI.
   */
  public static Node evaluateAsNode(String xquerySource, ViewRuleContext viewRuleContext, Node contextNode,
                                    Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {
    return evaluateAsNode(null, xquerySource, viewRuleContext, contextNode, namespaceMap, parameters);
  }

  /**
   * Returns the single result as a DOM node, or null for an empty result or for any atomic value
   * such as a number or string.
   */
  public static Node evaluateAsNode(String xqueryUri, String xquerySource, ViewRuleContext viewRuleContext,
                                    Node contextNode, Map<String, Object> namespaceMap,
                                    Map<String, Object> parameters) throws TransformerException {
    Object result = evaluateSingle(xqueryUri, xquerySource, viewRuleContext, contextNode, namespaceMap, parameters);

    if (result instanceof Node) {
      return (Node) result;
    } else if (result instanceof NodeInfo) {
      return NodeOverNodeInfo.wrap((NodeInfo) result);
    } else {
      return null;
    }

  }

  /**
   * Runs evaluateSingle, which yields the first item of the result or null for an empty sequence,
   * with the view rule context always set, even when null. Saxon nodes are wrapped so the typed
   * evaluate methods only need to test for DOM Node.
   */
  private static Object evaluateSingle(String xqueryUri, String xquerySource, final ViewRuleContext viewRuleContext, Node contextNode, Map<String, Object> namespaceMap, Map<String, Object> parameters) throws TransformerException {

    Object result = transform(xqueryUri, xquerySource, namespaceMap, parameters, new DOMSource(contextNode), null, null,
        new XQueryExpressionRunner<Object>() {
          @Override
          public Object run(XQueryExpression xQueryExpression, DynamicQueryContext dynamicContext, Result result) throws XPathException {
            dynamicContext.setParameter("vf:viewRuleContext", viewRuleContext);
            return xQueryExpression.evaluateSingle(dynamicContext);
          }
        });

    if (result instanceof NodeInfo) {
      return NodeOverNodeInfo.wrap((NodeInfo) result);
    }
    return result;
  }

  /**
   * Recursively simplifies a query result: a one-item list collapses to its normalized item, a
   * longer list becomes a new list of normalized items, an empty list becomes "", a Saxon node
   * becomes a DOM wrapper and anything else is returned as it is. Example: [[n]] gives n's
   * wrapper, and [a, [b]] gives a two-item list whose second item is b unwrapped.
   */
  public static Object normalizeQueryResult(Object queryResult) {
    Object normalizedResult;
    if (queryResult instanceof List<?>) {
      List<?> queryResultList = (List<?>) queryResult;
      if (queryResultList.size() == 1) {
        normalizedResult = normalizeQueryResult(queryResultList.get(0));
      } else if (queryResultList.size() > 1) {
        List<Object> resultList = new ArrayList<Object>(queryResultList.size());
        for (Object resultItem : queryResultList) {
          resultList.add(normalizeQueryResult(resultItem));
        }
        normalizedResult = resultList;
      } else {
        normalizedResult = "";
      }
    } else if (queryResult instanceof NodeInfo) {
      normalizedResult = NodeOverNodeInfo.wrap((NodeInfo) queryResult);
    } else {
      normalizedResult = queryResult;
    }

    return normalizedResult;
  }

  /**
   * Serializes any query result without stripping tags: lists and node lists through
   * listResultToString, single nodes as pretty-printed XML, strings as they are, other values by
   * toString, and null as null. NodeList is tested before Node, so an object that is both is
   * serialized as a list of its items.
   */
  public static String queryResultToString(Object queryResult) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("queryResult:" + (queryResult == null ? null : queryResult.getClass()));
    }
    String result;
    if (queryResult instanceof List) {
      result = listResultToString((List) queryResult, false);
    } else if (queryResult instanceof NodeList) {
      result = listResultToString((NodeList) queryResult, false);
    } else if (queryResult != null) {
      if (queryResult instanceof Node) {
        result = nodeResultToString((Node) queryResult, false);
      } else if (queryResult instanceof NodeInfo) {
        result = nodeResultToString((NodeInfo) queryResult, false);
      } else if (queryResult instanceof String) {
        result = (String) queryResult;
      } else {
        result = queryResult.toString();
      }
    } else {
      result = null;
    }

    return result;
  }

  /**
   * Same dispatch, but DOM nodes are serialized through XMLHelper.asXML with the given
   * LSSerializerFilter instead of being pretty-printed.
   */
  public static String queryResultToString(Object queryResult, LSSerializerFilter filter) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("queryResult:" + (queryResult == null ? null : queryResult.getClass()));
    }
    String result;
    if (queryResult instanceof List) {
      result = listResultToString((List) queryResult, filter);
    } else if (queryResult instanceof NodeList) {
      result = listResultToString((NodeList) queryResult, filter);
    } else if (queryResult != null) {
      if (queryResult instanceof Node) {
        result = nodeResultToString((Node) queryResult, filter);
      } else if (queryResult instanceof NodeInfo) {
        result = nodeResultToString((NodeInfo) queryResult, filter);
      } else if (queryResult instanceof String) {
        result = (String) queryResult;
      } else {
        result = queryResult.toString();
      }
    } else {
      result = null;
    }

    return result;
  }

  /**
   * Picks one item of a list or node list by index and turns it into text, its text content when
   * stripNodeTag is true or pretty-printed XML otherwise. Unlike queryResultToString, Node is
   * tested before NodeList here, so an object that is both is treated as a single node and the
   * index is ignored; for non-list results the index only appears in debug logs. Null gives null.
   */
  public static String getNodeFromResult(Object queryResult, int index, boolean stripNodeTag) {
    String result = null;
    if (LOG.isDebugEnabled()) {
      LOG.debug("queryResult class:" + (queryResult == null ? null : queryResult.getClass()));
    }
    if (queryResult != null) {
      if (queryResult instanceof Node) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("queryResult is Node, " + index + "," + stripNodeTag);
        }
        result = nodeResultToString((Node) queryResult, stripNodeTag);
      } else if (queryResult instanceof List) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("queryResult is List, " + index + "," + stripNodeTag);
        }
        result = getNodeResultToString((List) queryResult, index, stripNodeTag);
      } else if (queryResult instanceof NodeList) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("queryResult is NodeList, " + index + "," + stripNodeTag);
        }
        result = getNodeResultToString((NodeList) queryResult, index, stripNodeTag);
      } else if (queryResult instanceof String) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("queryResult is String, " + index + "," + stripNodeTag);
        }
        result = (String) queryResult;
      } else if (queryResult instanceof NodeInfo) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("queryResult is NodeInfo, " + index + "," + stripNodeTag);
        }
        result = nodeResultToString((NodeInfo) queryResult, stripNodeTag);
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("queryResult is unknown, " + index + "," + stripNodeTag);
        }
        result = queryResult.toString();
      }
    }
    return result;
  }

  /**
   * With two or more items, each is preceded by the platform line separator, so [a, b] gives
   * separator, a, separator, b; items that are neither DOM nor Saxon nodes add only a separator.
   * One item gives that node's text, or null when it is not a node; an empty list gives null.
   */
  private static String listResultToString(List<?> resultList, boolean stripNodeTag) {
    String result = null;
    if (resultList.size() > 1) {
      StringBuilder buf = new StringBuilder();
      for (Object resultItem : resultList) {
        buf.append(CommonEnvironment.LINE_SEPARATOR);
        if (resultItem instanceof Node) {
          buf.append(nodeResultToString((Node) resultItem, stripNodeTag));
        } else if (resultItem instanceof NodeInfo) {
          buf.append(nodeResultToString((NodeInfo) resultItem, stripNodeTag));
        }
      }
      result = buf.toString();
    } else if (resultList.size() == 1) {
      Object resultItem = resultList.get(0);
      if (resultItem instanceof Node) {
        result = nodeResultToString((Node) resultItem, stripNodeTag);
      } else if (resultItem instanceof NodeInfo) {
        result = nodeResultToString((NodeInfo) resultItem, stripNodeTag);
      }
    }
    return result;
  }

  /**
   * Filter-based twin of the list serializer above, with the same separator and null rules.
   */
  private static String listResultToString(List<?> resultList, LSSerializerFilter filter) {
    String result = null;
    if (resultList.size() > 1) {
      StringBuilder buf = new StringBuilder();
      for (Object resultItem : resultList) {
        buf.append(CommonEnvironment.LINE_SEPARATOR);
        if (resultItem instanceof Node) {
          buf.append(nodeResultToString((Node) resultItem, filter));
        } else if (resultItem instanceof NodeInfo) {
          buf.append(nodeResultToString((NodeInfo) resultItem, filter));
        }
      }
      result = buf.toString();
    } else if (resultList.size() == 1) {
      Object resultItem = resultList.get(0);
      if (resultItem instanceof Node) {
        result = nodeResultToString((Node) resultItem, filter);
      } else if (resultItem instanceof NodeInfo) {
        result = nodeResultToString((NodeInfo) resultItem, filter);
      }
    }
    return result;
  }

  /**
   * The index is honoured only for lists of two or more items; a one-item list always returns that
   * item. Example: size 3 and index 1 give the second item, index 5 throws
   * IndexOutOfBoundsException, and a negative index or an empty list gives null. A non-node item
   * at the index gives "" while a non-node single item gives null.
   */
  private static String getNodeResultToString(List<?> resultList, int index, boolean stripNodeTag) {
    String result = null;
    if (resultList.size() > 1 && index >= 0) {
      StringBuilder buf = new StringBuilder();
      Object resultItem = resultList.get(index);
      if (resultItem instanceof Node) {
        buf.append(nodeResultToString((Node) resultItem, stripNodeTag));
      } else if (resultItem instanceof NodeInfo) {
        buf.append(nodeResultToString((NodeInfo) resultItem, stripNodeTag));
      }
      result = buf.toString();
    } else if (resultList.size() == 1) {
      Object resultItem = resultList.get(0);
      if (resultItem instanceof Node) {
        result = nodeResultToString((Node) resultItem, stripNodeTag);
      } else if (resultItem instanceof NodeInfo) {
        result = nodeResultToString((NodeInfo) resultItem, stripNodeTag);
      }
    }
    return result;
  }

  /**
   * DOM NodeList version of the list serializer: every item is serialized, since a NodeList holds
   * only nodes; a single null item gives null.
   */
  private static String listResultToString(NodeList nodeList, boolean stripNodeTag) {
    String result = null;
    if (nodeList.getLength() > 1) {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < nodeList.getLength(); i++) {
        buf.append(CommonEnvironment.LINE_SEPARATOR);
        Node resultItem = nodeList.item(i);
        buf.append(nodeResultToString(resultItem, stripNodeTag));
      }
      result = buf.toString();
    } else if (nodeList.getLength() == 1) {
      Node firstNode = nodeList.item(0);
      if (firstNode != null) {
        result = nodeResultToString(firstNode, stripNodeTag);
      }
    }
    return result;
  }

  /**
   * Same as the NodeList serializer above, with a filter.
   */
  private static String listResultToString(NodeList nodeList, LSSerializerFilter filter) {
    String result = null;
    if (nodeList.getLength() > 1) {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < nodeList.getLength(); i++) {
        buf.append(CommonEnvironment.LINE_SEPARATOR);
        Node resultItem = nodeList.item(i);
        buf.append(nodeResultToString(resultItem, filter));
      }
      result = buf.toString();
    } else if (nodeList.getLength() == 1) {
      Node firstNode = nodeList.item(0);
      if (firstNode != null) {
        result = nodeResultToString(firstNode, filter);
      }
    }
    return result;
  }

  /**
   * The index is used only for two or more items; one item ignores it. An empty NodeList that is
   * itself a Node, such as a childless element in a DOM implementation whose elements implement
   * NodeList, is serialized as that node instead of giving null.
   */
  private static String getNodeResultToString(NodeList nodeList, int index, boolean stripNodeTag) {
    String result = null;
    if (nodeList.getLength() > 1 && index >= 0) {
      StringBuilder buf = new StringBuilder();
      Node resultItem = nodeList.item(index);
      buf.append(nodeResultToString(resultItem, stripNodeTag));
      result = buf.toString();
    } else if (nodeList.getLength() == 1) {
      Node firstNode = nodeList.item(0);
      if (firstNode != null) {
        result = nodeResultToString(firstNode, stripNodeTag);
      }
    } else if (nodeList instanceof Node) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("The nodeList[" + nodeList.getClass() + "] object is detected empty and is also an instance of the Node interface. "
            + "Hence it is redirected to Node from NodeList");
      }
      return nodeResultToString((Node) nodeList, stripNodeTag);
    }
    return result;
  }

  /**
   * Gives the node's text content via XMLHelper.getText when stripNodeTag is true, otherwise
   * pretty-printed XML; with debug logging on, both forms are computed once more just for the log.
   */
  private static String nodeResultToString(Node queryResult, boolean stripNodeTag) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("queryResult type:" + queryResult.getNodeType());
      LOG.debug("XMLHelper.getText:" + XMLHelper.getText(queryResult));
      LOG.debug("XMLHelper.prettyPrintXML:" + XMLHelper.prettyPrintXML(queryResult));
    }
    return stripNodeTag ? XMLHelper.getText(queryResult) : XMLHelper.prettyPrintXML(queryResult);
  }

  /**
   * Places the node as document element of a new OrderDocument through a NoNamespaceElement and
   * serializes that element with the filter.
   */
  private static String nodeResultToString(Node queryResult, LSSerializerFilter filter) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("queryResult type:" + queryResult.getNodeType());
      LOG.debug("XMLHelper.getText:" + XMLHelper.getText(queryResult));
      LOG.debug("XMLHelper.prettyPrintXML:" + XMLHelper.prettyPrintXML(queryResult));
    }
    OrderDocument wrappedDom = new OrderDocument();
    wrappedDom.setDocumentElement(new NoNamespaceElement(queryResult, wrappedDom));
    return XMLHelper.asXML(wrappedDom.getDocumentElement(), filter);
  }

  /**
   * A Saxon node is normalized to its DOM wrapper and then handled like a DOM node; the cast holds
   * because normalizeQueryResult maps a NodeInfo to a NodeOverNodeInfo, which implements Node.
   */
  private static String nodeResultToString(NodeInfo queryResult, boolean stripNodeTag) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("queryResult type:" + queryResult.getClass() + ", after normalization:" + normalizeQueryResult(queryResult).getClass());
    }
    return stripNodeTag ? XMLHelper.getText((Node) normalizeQueryResult(queryResult)) : XMLHelper.prettyPrintXML((Node) normalizeQueryResult(queryResult));
  }

  /**
   * Same normalization as above, then serialized through XMLHelper.asXML with the filter.
   */
  private static String nodeResultToString(NodeInfo queryResult, LSSerializerFilter filter) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("queryResult type:" + queryResult.getClass() + ", after normalization:" + normalizeQueryResult(queryResult).getClass());
    }
    return XMLHelper.asXML((Node) normalizeQueryResult(queryResult), filter);
  }

  /**
   * Catalog-resolved form of the error's system id, or "" when the error has no locator, no system
   * id, or the resolver throws.
   */
  public static String getActualScriptErrorUri(XPathException e) {
    String actualLocation = "";
    if (e.getLocator() != null && e.getLocator().getSystemId() != null) {
      try {
        actualLocation = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(e.getLocator().getSystemId());
      } catch (Exception x) {
        // do nothing
      }
    }
    return actualLocation;
  }

  /**
   * Prints each non-null frame of the Saxon context stack between a "[" line and a "]" line and
   * returns the text; an error without a dynamic context gives "", and a failure part way through
   * is logged and the text printed so far is returned.
   */
  public static String getXQueryStackTrace(XPathException e) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      PrintStream printStream = new PrintStream(stream);
      if (e.getXPathContext() != null) {
        Iterator<ContextStackFrame> it = e.getXPathContext().iterateStackFrames();
        if (it != null) {
          printStream.println("[");
          while (it.hasNext()) {
            ContextStackFrame frame = it.next();
            if (frame != null) {
              frame.print(printStream);
            }
          }
          printStream.println("]");
        }
      }
    } catch (Exception x) {
      LOG.error(x);
    }
    return stream.toString();
  }

  /**
   * Builds a new Saxon document from the Source with the expression's configuration and returns
   * the first child of the document node, so the context item is normally the root element rather
   * than the document node. If a comment or processing instruction precedes the root, that node
   * becomes the context item; a document with no children gives null. Any exception becomes a
   * TransformerException.
   */
  private static Item createTinyTreeContextItem(XQueryExpression xQueryExpression, Source source) throws TransformerException {
    try {
      DocumentInfo contextDoc = xQueryExpression.getStaticContext().getConfiguration().buildDocument(source);
      AxisIterator iterator = contextDoc.iterateAxis(Axis.CHILD.getAxisNumber());
      return iterator.next();

    } catch (IllegalArgumentException e) {
      throw new TransformerException(e);
    } catch (Exception e) {
      throw new TransformerException(e);
    }
  }

  /**
   * Gives a Saxon NodeInfo view of a DOM node. A node that already wraps a Saxon node is unwrapped
   * instead of being wrapped twice. A document wraps itself; other nodes are wrapped within their
   * owner document, except that an element with no owner document is first placed in a new
   * BaseDocument through WrappedElement so the wrapper has a document to hold.
   */
  public static NodeInfo wrapNodeAsNodeInfo(Configuration configuration, Node contextNode) {
    if (contextNode instanceof NodeOverNodeInfo) {
      return ((NodeOverNodeInfo) contextNode).getUnderlyingNodeInfo();
    }
    Node actualContextNode;
    Document doc;
    if (contextNode.getNodeType() == Node.DOCUMENT_NODE) {
      doc = (Document) contextNode;
      actualContextNode = contextNode;
    } else {
      doc = contextNode.getOwnerDocument();
      if (doc == null && contextNode.getNodeType() == Node.ELEMENT_NODE) {
        BaseDocument baseDoc = new BaseDocument();
        baseDoc.setDocumentElement(new WrappedElement(baseDoc, baseDoc, contextNode));
        doc = baseDoc;
        actualContextNode = baseDoc.getDocumentElement();
      } else {
        actualContextNode = contextNode;
      }
    }

    DocumentWrapper saxonDoc = new DocumentWrapper(doc, "", configuration);
    return saxonDoc.wrap(actualContextNode);
  }


  /**
   * Turns a Source into a Saxon node for the DOM path. A DOMSource's node is wrapped where it is,
   * so the context can be any node; a SAXSource and any Source other than the three JAXP kinds are
   * built into a Saxon document; a StreamSource is parsed into a DOM document whose document
   * element is wrapped. Build failures for other Source kinds name the Source class.
   */
  private static NodeInfo unravel(Configuration configuration, Source source) throws TransformerException {
    Node contextNode = null;
    if (source instanceof DOMSource) {
      contextNode = ((DOMSource) source).getNode();
    } else if (source instanceof SAXSource) {
      return configuration.buildDocument(source);
    } else if (source instanceof StreamSource) {
      StreamSource streamSource = (StreamSource) source;
      try {
        Reader reader = streamSource.getReader();
        try {
          // For a StreamSource, the reader is preferred, then the InputStream, then the system id.
          // The reader is closed afterwards.
          InputSource inputSource = new InputSource(streamSource.getSystemId());
          inputSource.setCharacterStream(reader);
          inputSource.setByteStream(streamSource.getInputStream());
          // Only the parsed document element is wrapped, not the document node.
          contextNode = XMLHelper.parse(inputSource, true, false, true).getDocumentElement();
        } finally {
          IOUtils.closeQuietly(reader);
        }
      } catch (IllegalArgumentException e) {
        // Every parse or I/O failure becomes a TransformerException with the original as its
        // cause.
        throw new TransformerException(e);
      } catch (SAXException e) {
        throw new TransformerException(e);
      } catch (Exception e) {
        throw new TransformerException(e);
      }
    } else {
      try {
        return configuration.buildDocument(source);
      } catch (XPathException x) {
        throw new TransformerException("Unsupported Source type[" + source.getClass().getName() + "] " + x.getMessage(), x);
      }
    }
    return wrapNodeAsNodeInfo(configuration, contextNode);
  }

  /**
   * Delivers one node to a DOMResult or StreamResult; any other Result kind throws
   * UnsupportedOperationException.
   */
  private static void populateResult(Node node, Result result) throws IOException {
    // A DOMResult simply receives the node through setNode.
    if (result instanceof DOMResult) {
      ((DOMResult) result).setNode(node);
    } else if (result instanceof StreamResult) {
      // An OutputStream gets the XML written with the platform default encoding and is then
      // closed, so the caller cannot write to it afterwards.
      OutputStream os = ((StreamResult) result).getOutputStream();
      if (os != null) {
        try {
          IOUtils.write(XMLHelper.asXML(node, false), os);
        } finally {
          IOUtils.closeQuietly(os);
        }
      }
      Writer writer = ((StreamResult) result).getWriter();
      // When neither a writer nor an OutputStream is set, the XML goes to the file named by the
      // system id. With only an OutputStream, the copy here is written to a throwaway StringWriter.
      if (writer == null) {
        String systemId = ((StreamResult) result).getSystemId();
        if (os == null && systemId != null) {
          // The system id must be an absolute file URI, since new File(URI) rejects any other form
          // with IllegalArgumentException; the file is written with the platform default encoding.
          writer = new OutputStreamWriter(new FileOutputStream(new File(URI.create(systemId))));
        } else {
          writer = new StringWriter();
        }
      }
      try {
        // The writer, whether the caller's or one opened here, is closed after writing.
        IOUtils.write(XMLHelper.asXML(node, false), writer);
      } finally {
        IOUtils.closeQuietly(writer);
      }
    } else {
      throw new UnsupportedOperationException("Result class[" + result.getClass() + "] not supported");
    }
  }

  /**
   * Sets Saxon features on a configuration: the catalog resolver for module imports and for other
   * URIs, line numbering, and timing plus compile-time tracing tied to the trace and statistics
   * flags. Those flags are read only when this runs, so turning them on later does not change this
   * configuration. Multithreading and bytecode generation are switched off.
   */
  public static void setConfigurationProperties(Configuration configuration) {
    configuration.setConfigurationProperty("http://saxon.sf.net/feature/moduleURIResolver", CatalogModuleUriResolver.getSystemCatalogUriResolver());
    configuration.setConfigurationProperty("http://saxon.sf.net/feature/linenumbering", Boolean.TRUE);
    configuration.setConfigurationProperty("http://saxon.sf.net/feature/timing", isXQueryTrace());
    configuration.setConfigurationProperty("http://saxon.sf.net/feature/compile-with-tracing", isXQueryTrace() || isXQueryStats());
    configuration.setConfigurationProperty("http://saxon.sf.net/feature/allow-multithreading", Boolean.FALSE);
    configuration.setConfigurationProperty("http://saxon.sf.net/feature/generateByteCode", Boolean.FALSE);

    configuration.setURIResolver(CatalogModuleUriResolver.getSystemCatalogUriResolver());
    configuration.setModuleURIResolver(CatalogModuleUriResolver.getSystemCatalogUriResolver());
  }

  /**
   * Reads a Source back into XML text. A StreamSource prefers its Reader over its InputStream and
   * is rejected when it has neither, even if a system id is set; the InputStream is decoded with
   * the platform default encoding. A DOMSource is serialized by XMLHelper.asXML, a SAXSource is
   * read from its InputSource character stream only, and a Saxon node is serialized by
   * QueryResult.serialize. Streams are read to the end but not closed here.
   */
  public static String fromSource(Source source) throws IllegalArgumentException, IOException, XPathException {
    String xmlText;
    if (source instanceof StreamSource) {
      StreamSource streamSource = (StreamSource) source;
      if (streamSource.getReader() != null) {
        xmlText = IOUtils.toString(((StreamSource) source).getReader());
      } else if (streamSource.getInputStream() != null) {
        xmlText = IOUtils.toString(streamSource.getInputStream());
      } else {
        throw new IllegalArgumentException("Reader or InputStream not set on StreamSource");
      }
    } else if (source instanceof DOMSource) {
      xmlText = XMLHelper.asXML(((DOMSource) source).getNode(), true, true);
    } else if (source instanceof SAXSource) {
      try {
        xmlText = IOUtils.toString(((SAXSource) source).getInputSource().getCharacterStream());
      } catch (IOException e) {
        // I/O failures are reported as IllegalArgumentException with the original as cause.
        throw new IllegalArgumentException(e.getLocalizedMessage(), e);
      }
    } else if (source instanceof NodeInfo) {
      xmlText = QueryResult.serialize((NodeInfo) source);
    } else {
      throw new IllegalArgumentException("Unsupported Source class[" + source.getClass().getName() + "]");
    }

    return xmlText;
  }

  public static Source toSource(StringBuilder xmlText, String sourceClass) throws Exception {
    return toSource(new StringBuilderReader(xmlText), sourceClass);
  }

  public static Source toSource(StringBuffer xmlText, String sourceClass) throws Exception {
    return toSource(new StringBufferReader(xmlText), sourceClass);
  }

  /**
   * sourceClass must be the exact fully qualified class name, for example
   * "javax.xml.transform.stream.StreamSource". A StreamSource keeps the Reader unread for later
   * parsing, a DOMSource is parsed right away, and a SAXSource comes from XMLHelper.getSAXSource;
   * any other name throws IllegalArgumentException.
   */
  public static Source toSource(Reader reader, String sourceClass) throws Exception {
    Source source;
    if (SAXSource.class.getName().equals(sourceClass)) {
      source = XMLHelper.getSAXSource(reader);
    } else if (StreamSource.class.getName().equals(sourceClass)) {
      StreamSource streamSource = new StreamSource();
      streamSource.setReader(reader);
      source = streamSource;
    } else if (DOMSource.class.getName().equals(sourceClass)) {
      source = new DOMSource(XMLHelper.parseText(reader, true, false, false));
    } else {
      throw new IllegalArgumentException("Unsupported Result class[" + sourceClass + "]");
    }

    return source;
  }

  public static Source toSource(String xmlText, String sourceClass) throws Exception {
    return toSource(new StringReader(xmlText), sourceClass);
  }

  /**
   * Checked on every call, so starting or stopping either transform collector affects the next
   * prepared context at once.
   */
  public static boolean isXQueryStats() {
    return STATS_TRANSFORM.isRunning() || STATS_TRANSFORM_DETAIL.isRunning();
  }

  /**
   * Takes effect for trace listeners and fn:trace output on the next prepared context; Saxon's
   * compile-time tracing feature only changes when setConfigurationProperties runs again.
   */
  public static void setXQueryTrace(boolean xQUERY_TRACE) {
    XQUERY_TRACE = xQUERY_TRACE;
  }

  public static boolean isXQueryTrace() {
    return XQUERY_TRACE;
  }

  /**
   * Switches how later runs build the context item: a new Saxon tree when true, wrapped DOM when
   * false.
   */
  public static void setXQueryUseTinyTree(boolean xQUERY_USE_TINY_TREE) {
    XQUERY_USE_TINY_TREE = xQUERY_USE_TINY_TREE;
  }

  public static boolean isXQueryUseTinyTree() {
    return XQUERY_USE_TINY_TREE;
  }
}

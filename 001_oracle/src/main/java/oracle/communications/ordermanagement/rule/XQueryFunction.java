/*
 * Supplies the static functions that XQuery and XPath rules call to fetch a named instance as a
 * Saxon node. Each public overload funnels into getInstance. The fixed-arity forms pack their
 * Element arguments into an array, and the array form turns each element into a name/value pair.
 * The starting node comes either from an explicit argument or from the current context item
 * through getContextNode. The view rule context is read from the query controller's parameters
 * under VIEW_RULE_CONTEXT_PARAM, so the caller must set that parameter before the query runs.
 * getInstance then asks BaseExternalInstanceContainer for the named instance and returns it as a
 * Saxon node, or returns the starting node itself when no name is given.
 */
package oracle.communications.ordermanagement.rule;

import com.brivanex.oms.util.xml.XPathHelper;
import com.brivanex.oms.view.rule.ViewRuleContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;
import oracle.communications.ordermanagement.rule.impl.BaseExternalInstanceContainer;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XQueryFunction {
	/**
	 * Name of the controller parameter that holds the ViewRuleContext; every lookup here casts
	 * whatever is stored under it, so a value of any other type fails with a ClassCastException.
	 */
	public static final String VIEW_RULE_CONTEXT_PARAM = "vf:viewRuleContext"; 

	private static Log log = LogFactory.getLog(XQueryFunction.class);

	/**
	 * Protected so the class is not instantiated directly while all its functions stay static.
	 */
	protected XQueryFunction() {
	}
	
	// #### xquery functions can only have up to 10 args. If more needed then add additional functions that take additional args

	private static final String INSTANCE_FUNCTION = "instance";

	/**
	 * Form with no optional parameters: passing null for both arrays makes getInstance use an
	 * empty parameter map.
	 */
	private static NodeInfo instance(final Controller controller,
			final ViewRuleContext viewRuleContext, Node node, final String instanceName) {

		return getInstance(controller, viewRuleContext, node, instanceName, null, null);
	}

	/**
	 * Uses the current context item as the starting node; getContextNode yields null for a
	 * non-node item, and that null is passed on unchanged.
	 */
	public static NodeInfo instance(final XPathContext context,
			final String instanceName, final Element[] params) {
		final Node node = getContextNode(context);
		return instance(context, node, instanceName, params);
	}

	/**
	 * Each parameter element supplies its own tag name as the key and its first child as the
	 * value, so <region>EU</region> gives the pair region mapped to the text node EU, and an
	 * element with no children gives a null value. Both arrays are sized from params, so they
	 * always have equal length on this path.
	 */
	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, final Element[] params) {
		String[] paramNames = new String[params.length];
		Node[] paramValues = new Node[params.length];

		int counter = 0;
		for (Node param : params) {
			String name = param.getNodeName();
			Node value = param.getFirstChild();
			paramNames[counter] = name;
			paramValues[counter] = value;
			counter++;
		}

		ViewRuleContext viewRuleContext = (ViewRuleContext)context.getController().getParameter(VIEW_RULE_CONTEXT_PARAM);

		return getInstance(context.getController(), viewRuleContext, node, instanceName, paramNames, paramValues);
	}

	/**
	 * Builds the parameter map, resolves the instance and converts it to a Saxon node. Any
	 * exception raised inside, including the ones thrown below, is rethrown wrapped in a
	 * RuntimeException naming the function and instance, so the specific reason is found in the
	 * cause.
	 */
	private static NodeInfo getInstance(final Controller controller,
			final ViewRuleContext viewRuleContext, Node node, final String instanceName, Object[] paramNames, Object[] paramValues) {

		try {
			Map<String, Object> params;
			// Either array being null or empty means no parameters, even if the other array has
			// entries; the shared empty map cannot be modified.
			if (ArrayUtils.isEmpty(paramNames) || ArrayUtils.isEmpty(paramValues)) {
				params = Collections.emptyMap();
			} else {
				// Reached only through direct calls with unequal arrays, since the public path
				// always builds arrays of equal length.
				if (!ArrayUtils.isSameLength(paramNames, paramValues)) {
					throw new RuntimeException("XPath function " + INSTANCE_FUNCTION +"('" + instanceName +
							"') failed. Optional param values and param names collections have mismatched size - they must contain identical number of elements. Names["+paramNames.length +"] Values[" + paramValues.length + "]");
				} else {
					params = new HashMap<String, Object>(paramNames.length);

					int counter = 0;
					// Names and values are paired by position; if two parameters share a name, the
					// later value replaces the earlier one in the map.
					for (Object paramObj : paramNames) {
						String paramName;
						paramName = XPathHelper.getStringValueOf(paramObj);

						Object value = paramValues[counter++];
						params.put(paramName, value);
					}
				}
			}

			// A null, empty or whitespace-only name, as passed by instance(context), skips the
			// lookup and returns the starting node itself.
			if (StringUtils.isNotBlank(instanceName)) {
				Element result = BaseExternalInstanceContainer.findInstanceAsNodeInfo(node, viewRuleContext,
						instanceName, params, controller.getConfiguration());

				if (result != null) {
					// The guard avoids pretty-printing the whole result when debug logging is off.
					if (log.isDebugEnabled()) {
						log.debug("vf:instance('" + instanceName + "') returned[\n" + XMLHelper.prettyPrintXML(result) + "\n]");
					}

					NodeInfo saxonNode;
					// If the result is already a DOM view over a Saxon node, its underlying node
					// is returned directly instead of wrapping the wrapper again.
					if (result instanceof NodeOverNodeInfo) {
						saxonNode = ((NodeOverNodeInfo) result)
								.getUnderlyingNodeInfo();
					} else {
						saxonNode = XQueryHelper.wrapNodeAsNodeInfo(
								controller.getConfiguration(), result);
					}
					return saxonNode;
				} else {
					// A null result means the named instance is not reachable from this node and
					// context; this message ends up as the cause of the outer wrapper.
					throw new RuntimeException("XPath function " + INSTANCE_FUNCTION + "('" + instanceName + "') failed. instance[" +
							instanceName + "] is not in scope");
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace("vf:instance() returned[\n" + XMLHelper.prettyPrintXML(node) + "\n]");
				}

				// With no name, the starting node is wrapped as is, and a null node from
				// getContextNode reaches this call unchanged.
				return XQueryHelper
						.wrapNodeAsNodeInfo(controller.getConfiguration(),
								node);
			}
		} catch (Exception x) {
			throw new RuntimeException(
					"XPath function " + INSTANCE_FUNCTION + "('" + instanceName + "') failed.", x);
		}
	}

	/**
	 * Packs the two parameter elements into an array and defers to the array form; the following
	 * overloads do the same for three to ten elements.
	 */
	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, Element param1, Element param2) {
		Element[] params = {param1, param2};
		return instance(context, node, instanceName, params);
	}

	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, Element param1, Element param2, Element param3) {
		Element[] params = {param1, param2, param3};
		return instance(context, node, instanceName, params);
	}

	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, Element param1, Element param2, Element param3, Element param4) {
		Element[] params = {param1, param2, param3, param4};
		return instance(context, node, instanceName, params);
	}

	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, Element param1, Element param2, Element param3, Element param4,
			Element param5) {
		Element[] params = {param1, param2, param3, param4, param5};
		return instance(context, node, instanceName, params);
	}

	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, Element param1, Element param2, Element param3, Element param4,
			Element param5, Element param6) {
		Element[] params = {param1, param2, param3, param4, param5, param6};
		return instance(context, node, instanceName, params);
	}

	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, Element param1, Element param2, Element param3, Element param4,
			Element param5, Element param6, Element param7) {
		Element[] params = {param1, param2, param3, param4, param5, param6, param7};
		return instance(context, node, instanceName, params);
	}

	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, Element param1, Element param2, Element param3, Element param4,
			Element param5, Element param6, Element param7, Element param8) {
		Element[] params = {param1, param2, param3, param4, param5, param6, param7, param8};
		return instance(context, node, instanceName, params);
	}

	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, Element param1, Element param2, Element param3, Element param4,
			Element param5, Element param6, Element param7, Element param8, Element param9) {
		Element[] params = {param1, param2, param3, param4, param5, param6, param7, param8, param9};
		return instance(context, node, instanceName, params);
	}

	public static NodeInfo instance(final XPathContext context, final Node node,
			final String instanceName, Element param1, Element param2, Element param3, Element param4,
			Element param5, Element param6, Element param7, Element param8, Element param9, Element param10) {
		Element[] params = {param1, param2, param3, param4, param5, param6, param7, param8, param9, param10};
		return instance(context, node, instanceName, params);
	}

	/**
	 * Starts from an explicit element with no parameters; unlike instance(context, name), it does
	 * not check that the view rule context was set.
	 */
	public static NodeInfo instance(final XPathContext context,
			final Element node, final String instanceName) {
		final ViewRuleContext viewRuleContext = (ViewRuleContext)context.getController().getParameter(VIEW_RULE_CONTEXT_PARAM);
		return instance(context.getController(), viewRuleContext, node, instanceName);
	}

    /**
     * Same packing as the explicit-node overloads above, but the starting node is taken from the
     * context item; this family also runs from two to ten parameters.
     */
    public static NodeInfo instance(final XPathContext context,
                                    final String instanceName, Element param1,
                                    Element param2) {
        Element[] params = {param1, param2};
        return instance(context, instanceName, params);
    }

    public static NodeInfo instance(final XPathContext context,
                                    final String instanceName, Element param1,
                                    Element param2, Element param3) {
        Element[] params = {param1, param2, param3};
        return instance(context, instanceName, params);
    }

    public static NodeInfo instance(final XPathContext context,
                                    final String instanceName, Element param1,
                                    Element param2, Element param3, Element param4) {
        Element[] params = {param1, param2, param3, param4};
        return instance(context, instanceName, params);
    }

    public static NodeInfo instance(final XPathContext context,
                                    final String instanceName, Element param1,
                                    Element param2, Element param3, Element param4,
                                    Element param5) {
        Element[] params = {param1, param2, param3, param4, param5};
        return instance(context, instanceName, params);
    }

    public static NodeInfo instance(final XPathContext context,
                                    final String instanceName, Element param1,
                                    Element param2, Element param3, Element param4,
                                    Element param5, Element param6) {
        Element[] params = {param1, param2, param3, param4, param5, param6};
        return instance(context, instanceName, params);
    }

    public static NodeInfo instance(final XPathContext context,
                                    final String instanceName, Element param1,
                                    Element param2, Element param3, Element param4,
                                    Element param5, Element param6, Element param7) {
        Element[] params = {param1, param2, param3, param4, param5, param6, param7};
        return instance(context, instanceName, params);
    }

    public static NodeInfo instance(final XPathContext context,
                                    final String instanceName, Element param1,
                                    Element param2, Element param3, Element param4,
                                    Element param5, Element param6, Element param7,
                                    Element param8) {
        Element[] params = {param1, param2, param3, param4, param5, param6, param7, param8};
        return instance(context, instanceName, params);
    }

    public static NodeInfo instance(final XPathContext context,
                                    final String instanceName, Element param1,
                                    Element param2, Element param3, Element param4,
                                    Element param5, Element param6, Element param7,
                                    Element param8, Element param9) {
        Element[] params = {param1, param2, param3, param4, param5, param6, param7, param8, param9};
        return instance(context, instanceName, params);
    }

    public static NodeInfo instance(final XPathContext context,
                                    final String instanceName, Element param1,
                                    Element param2, Element param3, Element param4,
                                    Element param5, Element param6, Element param7,
                                    Element param8, Element param9, Element param10) {
        Element[] params = {param1, param2, param3, param4, param5, param6, param7, param8, param9, param10};
        return instance(context, instanceName, params);
    }

    /**
     * Requires both a context item and a view rule context; if either is missing, or the item is
     * not a node, it throws with the same context-not-set message.
     */
    public static NodeInfo instance(final XPathContext context,
			final String instanceName) {
		final Item contextItem = context.getContextItem();
		final ViewRuleContext viewRuleContext = (ViewRuleContext)context.getController().getParameter(VIEW_RULE_CONTEXT_PARAM);
		if (contextItem != null && viewRuleContext != null) {
			final Node node = getContextNode(context);

			if (node != null) {
				return instance(context.getController(), viewRuleContext, node,
						instanceName);
			} else {
				throw new RuntimeException("XPath function " + INSTANCE_FUNCTION + "('" + instanceName + "') failed - context not set.");

			} 
		} 
		throw new RuntimeException("XPath function " + INSTANCE_FUNCTION + "('" + instanceName + "') failed - context not set.");
	}

	/**
	 * A DOM-backed item yields the original DOM node, any other Saxon node yields a DOM view over
	 * it, and anything else, including no item at all, yields null.
	 */
	private static Node getContextNode(final XPathContext context) {
		Node node;
		final Item contextItem = context.getContextItem();
		if (contextItem instanceof DOMNodeWrapper) {
			node = (Node) ((DOMNodeWrapper) contextItem).getUnderlyingNode();
		} else if (contextItem instanceof NodeInfo) {

			node = NodeOverNodeInfo.wrap((NodeInfo) contextItem);	// #### resultant node is immutable
		} else {
			node = null;
		}
		return node;
	}

	/**
	 * The null name resolves to the String overload, so this returns the context node itself once
	 * the context checks pass.
	 */
	public static NodeInfo instance(final XPathContext context) {
		return instance(context, null);
	}

	/**
	 * Delegates the type-hierarchy check to the registered services provider; with no provider
	 * registered, it answers false rather than throwing.
	 */
	public static boolean isInstanceOf(String complexType,
			String baseComplexType) {
		boolean isInstanceOf;
		SolutionContextServicesProvider coreServicesProvider = SolutionContext
				.getSolutionContextServicesProvider();
		if (coreServicesProvider == null) {
			isInstanceOf = false;
		} else {
			isInstanceOf = coreServicesProvider.isInstanceOf(complexType,
					baseComplexType);
		}
		return isInstanceOf;
	}
}

/*
 * Evaluates a lookup rule definition against a DOM node and turns the result into rows of column
 * values. When the inherited expression check passes, the result selector picks items under the
 * given node. Each picked item becomes one row, whose cells come from the definition's column
 * XPaths in the column map's order. Node results are flattened to text, with whitespace optionally
 * normalized by configuration.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.LookupRule;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.ViewRuleFailedException;
import com.brivanex.oms.view.rule.def.LookupRuleDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.rule.impl.AbstractViewRule;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;
import oracle.communications.ordermanagement.util.configuration.ConfigurationProvider;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Node;

/**
 * Implementation of the {@link LookupRule}.
 */
public class BaseLookupRule extends AbstractViewRule<LookupRuleDef> implements LookupRule
{

	public BaseLookupRule(LookupRuleDef ruleDef)
	{
		super(ruleDef);
	}

	public LookupRuleDef getLookupRuleDef()
	{
		return getViewRuleDef();
	}

	public boolean isLookupRuleActive(ViewRuleContext context, Node node) throws Exception
	{
		return allExpressionsEqual(context, node, true);
	}

	public List<Object[]> evalLookupRule(ViewRuleContext context, Node node) throws Exception
	{
		// When allExpressionsEqual does not hold against true, null is returned rather than an
		// empty list.
		if (allExpressionsEqual(context, node, true))
		{
			LookupRuleDef lookupRule = getLookupRuleDef();
			Map<String, XPath> columns = lookupRule.getColumns();
			// A missing or empty column map is logged and raised as ViewRuleFailedException, so
			// each returned row has at least one cell.
			if (columns == null || columns.isEmpty())
			{
				context
						.log()
						.error(
								"Error in lookup rule definition. No itemset value definitions were specified " +
										"for the lookupRule on node[" + node.getNodeName() + "]");
				throw new ViewRuleFailedException(
						"No itemset value definitions were specified for the lookupRule on node[" + node.getNodeName() + "]");
			}

			Collection<XPath> xpaths = columns.values();

			XPath resultXPath = lookupRule.getResultSelector();

			Context xpathContext = createXPathContext(resultXPath, context, node);
			List<?> selectedNodes = resultXPath.selectNodes(xpathContext);
			List<Object[]> resultArray = new ArrayList<Object[]>();

			Iterator<?> nodesIt = selectedNodes.iterator();
			while (nodesIt.hasNext())
			{
				Object currentNode = nodesIt.next();
				Object[] values = new Object[columns.size()];
				resultArray.add(values);
				// The row is added first, so the position is the 1-based row number, e.g. 3 for
				// the third selected item.
				xpathContext.setPosition(resultArray.size());

				Iterator<?> colIt = xpaths.iterator();
				int counter = 0;
				// A non-node result still adds a row, but all its cells stay null.
				if (currentNode instanceof Node)
				{
					while (colIt.hasNext())
					{
						XPath valueXPath = (XPath) colIt.next();
						List<Object> valueList = new ArrayList<Object>(1);
						valueList.add(currentNode);
						// Each column XPath is evaluated with the current node as its only context
						// node.
						xpathContext.setNodeSet(valueList);
						values[counter] = valueXPath.selectSingleNode(xpathContext);
						if (values[counter] instanceof Node)
						{
							values[counter] = getNodeContentAsString(valueXPath.selectSingleNode(xpathContext));
						}
						counter++;
					}
				}
			}
			return resultArray;
		}
		else
		{
			return null;
		}
	}

	private String getNodeContentAsString(Object obj) throws JaxenException
	{
		// Read on every call; with normalizing on, "  a   b " becomes "a b", otherwise only the
		// ends are trimmed, giving "a   b".
		boolean trimSpaces = ConfigurationProvider.getParameter("normalize_space_for_lookup_rule", true, Boolean.class);
		XPath normalizedTextXPath;
		if (trimSpaces)
		{
			normalizedTextXPath = new NoNamespaceDOMXPath("normalize-space(string(.))");
		}
		else
		{
			normalizedTextXPath = new NoNamespaceDOMXPath("string(.)");
		}
		return normalizedTextXPath.stringValueOf(obj).trim();
	}
}

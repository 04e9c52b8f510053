/*
 * Builds the rows of a lookup for a node. When the rule applies, the result selector picks the
 * items, and each column XPath is evaluated against each item to fill one Object array per item,
 * in selection order. An inapplicable rule yields null, and a definition without columns is logged
 * and rejected.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.model.MetaDataManager;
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

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Node;

public class BaseLookupRule extends AbstractViewRule<LookupRuleDef> implements LookupRule {

    public BaseLookupRule(LookupRuleDef ruleDef) {
        super(ruleDef);
    }

    public LookupRuleDef getLookupRuleDef() {
        return getViewRuleDef();
    }

    /**
     * Uses the same activity test as evalLookupRule, so callers can check activity without
     * building rows.
     */
    public boolean isLookupRuleActive(ViewRuleContext context, Node node) throws Exception {
        return allExpressionsEqual(context, node, true);
    }

    public List evalLookupRule(ViewRuleContext context, Node node) throws Exception {
        if (allExpressionsEqual(context, node, true)) {
            LookupRuleDef lookupRule = getLookupRuleDef();
            Map columns = lookupRule.getColumns();
            if (columns != null && !columns.isEmpty()) {
                Collection xpaths = columns.values();
                XPath resultXPath = lookupRule.getResultSelector();
                Context xpathContext = createXPathContext(resultXPath, context, node);
                // One XPath context is shared by all rows and columns; its position and node set
                // are reset for each evaluation below.
                List selectedNodes = resultXPath.selectNodes(xpathContext);
                List resultArray = new ArrayList();
                for (Iterator nodesIt = selectedNodes.iterator(); nodesIt.hasNext();) {
                    Object currentNode = nodesIt.next();
                    Object[] values = new Object[columns.size()];
                    // The row is added before it is filled so that the list size gives its 1-based
                    // position; for example, the third selected item is evaluated with position 3.
                    resultArray.add(values);
                    xpathContext.setPosition(resultArray.size());
                    // Values are stored in the iteration order of columns.values(), so the column
                    // order within a row follows the definition's map.
                    Iterator colIt = xpaths.iterator();
                    int counter = 0;
                    // Items that are not DOM nodes, such as strings or numbers from the selector,
                    // leave a row of nulls of the full column width.
                    if (currentNode instanceof Node) {
                        while (colIt.hasNext()) {
                            XPath valueXPath = (XPath) colIt.next();
                            List valueList = new ArrayList(1);
                            valueList.add(currentNode);
                            xpathContext.setNodeSet(valueList);
                            values[counter] = valueXPath.selectSingleNode(xpathContext);
                            if (values[counter] instanceof Node) {
                                // A node result is replaced by its trimmed string value; non-node
                                // results such as strings, numbers or null are kept as returned.
                                values[counter] = valueXPath.stringValueOf(xpathContext).trim();
                            }
                            counter ++;
                        }
                    }
                }
                return resultArray;
            } else {
                context.log().error("Error in lookup rule definition. No itemset value definitions were specified for the lookupRule on node[" +
                                    node.getNodeName() + "]");
                throw new ViewRuleFailedException("No itemset value definitions were specified for the lookupRule on node[" +
                                                  node.getNodeName() + "]");
            }
        } else {
            return null;
        }
    }


    private static XPath normalizedTextXPath;

    private String getNodeContentAsString(Object obj) throws JaxenException {

        boolean trimSpaces =
            MetaDataManager.getMetaData()
                .getParameterAsBoolean("normalize_space_for_lookup_rule",
                                       true);
        if (normalizedTextXPath == null) {
            if (trimSpaces) {
                normalizedTextXPath =
                        new NoNamespaceDOMXPath("normalize-space(string(.))");
            } else {
                normalizedTextXPath =
                        new NoNamespaceDOMXPath("string(.)");
            }
        }
        return normalizedTextXPath.stringValueOf(obj).trim();
    }
}

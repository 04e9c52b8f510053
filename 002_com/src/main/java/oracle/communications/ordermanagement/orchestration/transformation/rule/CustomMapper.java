/*
 * Maps a source order item into a target by evaluating the rule item's XQuery value expression
 * against the source element and passing each resulting element node to the target's mapProperty.
 * All of those calls share one breadcrumb built from the source and the rule. A result holding any
 * non-element node fails the whole mapping with a TransformationException, and an evaluation error
 * is rethrown the same way with the rule item's description.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.CustomMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;

import java.util.List;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItemProperty;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Mapper that transfers content from an OrderItem to a MappedOrderItem using a custom XQuery expression to generate
 * the element that will be inserted into the MappedOrderItem.
 */
public class CustomMapper implements Mapper {
	private final XQueryExpressionRuleHelper xqueryExpressionRuleHelper;
	private final CustomMappingRuleItemType ruleItem;
	private final MappingRuleType rule;

	public CustomMapper(MappingRuleType rule, CustomMappingRuleItemType ruleItem, XQueryExpressionRuleHelper xqueryExpressionRuleHelper) {
		this.xqueryExpressionRuleHelper = xqueryExpressionRuleHelper;
		this.ruleItem = ruleItem;
		this.rule = rule;
	}

	@Override
	public boolean map(OrderItem source, MappedOrderItem target) throws TransformationException {
		// An empty result list leaves the target untouched, and map returns false.
		List<Node> result = executeXQueryExpression(source);

		Breadcrumb breadcrumb = new BreadcrumbImpl(source, rule);
		boolean somethingChanged = false;
		for (Node node : result) {
			// Nodes are handled in order, so elements before a non-element node have already been
			// passed to mapProperty when the exception is thrown.
			if (Node.ELEMENT_NODE == node.getNodeType()) {
				MappedOrderItemProperty property = target.mapProperty(Element.class.cast(node), breadcrumb);
				// A null property from mapProperty counts as no change, and one non-null result is
				// enough to make the method return true.
				if (!somethingChanged && property != null) {
					somethingChanged = true;
				}
			}
			else {
				throw new TransformationException("Invalid XQuery response for " +
						AbstractRuleItemMapper.getMappingRuleItemDescription(rule, ruleItem) + ". Expected an element but found type " + node.getNodeType());
			}
		}

		return somethingChanged;
	}

	protected List<Node> executeXQueryExpression(OrderItem source) throws TransformationException {
		try {
			// The expression is evaluated against the source item's element, with null passed as
			// the third argument.
			return xqueryExpressionRuleHelper.evaluateListAsNodes(ruleItem.getValueExpression(), source.getElement(), null);
		}
		catch (XMLRuleException e) {
			throw new TransformationException("Failed to evaluate mapping expression for " +
					AbstractRuleItemMapper.getMappingRuleItemDescription(rule, ruleItem), e);
		}
	}
}

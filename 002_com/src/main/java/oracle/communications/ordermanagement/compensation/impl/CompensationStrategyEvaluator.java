/*
 * Decides how a task is compensated when it is rolled back or reevaluated, using the task's
 * compensation strategy. If the strategy defines an expression for that case, the expression runs
 * as XQuery over the target document, with the logger and rule context bound in. The action is
 * then read back from the context. Otherwise the design-time value is mapped to an enum constant
 * by its string form. Unrecognised design-time values give null.
 */
package oracle.communications.ordermanagement.compensation.impl;

import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.compensation.CompensationAction;
import oracle.communications.ordermanagement.compensation.CompensationStrategyRuleContext;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Helper class to evaluate the expression based compensation strategies
 * 
 */

public class CompensationStrategyEvaluator {

	private final static Log LOG = LogFactory.getLog(CompensationStrategyEvaluator.class);

	/**
	 * One helper instance is shared by every evaluation made through this class's static methods.
	 */
	private final static XQueryExpressionRuleHelper XQUERY_EXPR_RULE_HELPER = new XQueryExpressionRuleHelper();
	/**
	 * Parameter names under which the rule context and the logger are passed into the expression.
	 */
	private final static String XQUERY_JAVA_BINDING_CONTEXT_PREFIX = "context";
	private final static String XQUERY_JAVA_BINDING_LOG_PREFIX = "log";

	/**
	 * Actions possible when a task is rolled back; reevaluation adds REDO.
	 */
	public enum RollbackCompensationAction implements CompensationAction {
		UNDO, IGNORE
	};

	public enum ReevaluateCompensationAction implements CompensationAction {
		REDO, UNDO, IGNORE
	};

	/**
	 * Assumes the task has a compensation strategy; if getCompensationStrategy returns null, this
	 * chained call throws NullPointerException.
	 */
	public static boolean isRollbackStrategyExpressionBased(GenericTaskType task) {

		if (task.getCompensationStrategy().getOnTaskRollbackExp() != null)
			return true;
		return false;
	}

	public static boolean isReevaluateStrategyExpressionBased(
			GenericTaskType task) {
		if (task.getCompensationStrategy().getOnTaskReevaluateExp() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks both levels, so a task with no in-progress compensation settings returns false
	 * instead of failing.
	 */
	public static boolean hasRedoCompletionExpression(GenericTaskType task) {

		if (task.getInProgressCompensation() != null
				&& task.getInProgressCompensation()
						.getRedoCompletionExpression() != null) {
			return true;
		} 
			return false;
	}

	/**
	 * Reads only the design-time rollback value and ignores any expression: "undo" gives UNDO,
	 * "ignore" gives IGNORE, and any other value gives null.
	 */
	public static RollbackCompensationAction getRollbackCompensationAction(
			GenericTaskType task) {
		if (task.getCompensationStrategy().getOnTaskRollback().toString()
				.equals("undo")) {
			return RollbackCompensationAction.UNDO;
		}
		if (task.getCompensationStrategy().getOnTaskRollback().toString()
				.equals("ignore")) {
			return RollbackCompensationAction.IGNORE;
		}
		return null;
	}

	/**
	 * Same mapping for reevaluation, with "redo" also giving REDO.
	 */
	public static ReevaluateCompensationAction getReevaluateCompensationAction(
			GenericTaskType task) {

		if (task.getCompensationStrategy().getOnTaskReevaluate().toString()
				.equals("redo")) {
			return ReevaluateCompensationAction.REDO;
		}
		if (task.getCompensationStrategy().getOnTaskReevaluate().toString()
				.equals("undo")) {
			return ReevaluateCompensationAction.UNDO;
		}
		if (task.getCompensationStrategy().getOnTaskReevaluate().toString()
				.equals("ignore")) {
			return ReevaluateCompensationAction.IGNORE;
		}
		return null;
	}

	/**
	 * An expression, when present, takes precedence: for a task with both an expression and a
	 * static "ignore", the result is whatever ends up on the context, and "ignore" is read only
	 * when no expression exists.
	 */
	public static RollbackCompensationAction getRollbackCompensationAction(
			GenericTaskType task, Document targetDocument,
			CompensationStrategyRuleContext context) throws XMLRuleException {
		if (isRollbackStrategyExpressionBased(task)) {

			AbstractExpressionRuleType expression = task
					.getCompensationStrategy().getOnTaskRollbackExp();
			if (LOG.isDebugEnabled()) {
				LOG.debug("evaluating the task [" + task.getName()
						+ " ] comp strategy expression on undo:"
						+ expression.toString());
			}

			return getRollbackCompensationAction(expression, targetDocument,
					context);
		} else {
			if (task.getCompensationStrategy().getOnTaskRollback().toString()
					.equals("undo")) {
				return RollbackCompensationAction.UNDO;
			}
			if (task.getCompensationStrategy().getOnTaskRollback().toString()
					.equals("ignore")) {
				return RollbackCompensationAction.IGNORE;
			}
		}
		return null;

	}

	/**
	 * Reevaluation counterpart of the rollback method above; the expression's choice arrives
	 * through the context, and the static branch returns null for unrecognised values.
	 */
	public static ReevaluateCompensationAction getReevaluateCompensationAction(
			GenericTaskType task, Document targetDocument,
			CompensationStrategyRuleContext context) throws XMLRuleException {
		if (isReevaluateStrategyExpressionBased(task)) {

			AbstractExpressionRuleType expression = task
					.getCompensationStrategy().getOnTaskReevaluateExp();
			if (LOG.isDebugEnabled()) {
				LOG.debug("evaluating the task [" + task.getName()
						+ " ] comp strategy expression on redo:"
						+ expression.toString());
			}
			return getReevaluateCompensationAction(expression, targetDocument,
					context);
		} else {
			if (task.getCompensationStrategy().getOnTaskReevaluate().toString()
					.equals("redo")) {
				return ReevaluateCompensationAction.REDO;
			}
			if (task.getCompensationStrategy().getOnTaskReevaluate().toString()
					.equals("undo")) {
				return ReevaluateCompensationAction.UNDO;
			}
			if (task.getCompensationStrategy().getOnTaskReevaluate().toString()
					.equals("ignore")) {
				return ReevaluateCompensationAction.IGNORE;
			}
		}
		return null;

	}

	/**
	 * Builds a fresh map for each evaluation, binding the logger under "log" and the rule context
	 * under "context".
	 */
	private static Map<String, Object> createParameters(
			CompensationStrategyRuleContext compensationContext) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(XQUERY_JAVA_BINDING_LOG_PREFIX, LOG);
		params.put(XQUERY_JAVA_BINDING_CONTEXT_PREFIX, compensationContext);
		return params;
	}

	/**
	 * Evaluates the expression for its side effects only: the value evaluateString returns is
	 * discarded, so an expression selects an action only by acting on the bound context. At debug
	 * level the whole input document is pretty-printed.
	 */
	private static void evaluateStrategyExpression(
			AbstractExpressionRuleType expression, Document targetDocument,
			CompensationStrategyRuleContext compensationContext)
			throws XMLRuleException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("inputDoc:" + XMLHelper.prettyPrintXML(targetDocument));
		}
		Map<String, Object> params = createParameters(compensationContext);
		XQUERY_EXPR_RULE_HELPER.evaluateString(expression, targetDocument,
				params);

	}

	private static RollbackCompensationAction getRollbackCompensationAction(
			AbstractExpressionRuleType expression, Document targetDocument,
			CompensationStrategyRuleContext context) throws XMLRuleException {

		// The fallback check runs after evaluation, so a default is applied only when the
		// expression left no action on the context.
		evaluateStrategyExpression(expression, targetDocument, context);
		((AbstractCompensationContextImpl) context).ckeckIfCompensationActionSet();
		// The context must be an AbstractCompensationContextImpl holding a
		// RollbackCompensationAction; any other context type or held action makes these casts
		// throw ClassCastException.
		return (RollbackCompensationAction) ((AbstractCompensationContextImpl) context)
				.getCompensationAction();

	}

	private static ReevaluateCompensationAction getReevaluateCompensationAction(
			AbstractExpressionRuleType expression, Document targetDocument,
			CompensationStrategyRuleContext context) throws XMLRuleException {

		// Same sequence as the rollback variant, but the held action must be a
		// ReevaluateCompensationAction.
		evaluateStrategyExpression(expression, targetDocument, context);
		((AbstractCompensationContextImpl) context).ckeckIfCompensationActionSet();
		return (ReevaluateCompensationAction) ((AbstractCompensationContextImpl) context)
				.getCompensationAction();

	}

}

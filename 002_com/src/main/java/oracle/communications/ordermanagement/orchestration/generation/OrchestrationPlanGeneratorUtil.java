package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.DurationType;
import com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionRuleType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.date.XMLDateTimeFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Static helpers that turn model duration and date definitions into values, evaluating XQuery
 * expressions where these are given.
 */
public class OrchestrationPlanGeneratorUtil
{
    private static final Log                LOG                     = LogFactory
                                                                                .getLog(OrchestrationPlanGeneratorUtil.class);

    private static final XQueryExpressionRuleHelper XQUERY_EXPR_RULE_HELPER = new XQueryExpressionRuleHelper();

    /**
     * Shared instance returned for every absent or empty duration; callers must not mutate it,
     * since GDuration is mutable.
     */
    public static final GDuration EMPTY_DURATION = new GDuration();

    /**
     * Resolve the {@link DurationType} to a value.
     * 
     * @param durationType {@link DurationType}
     * @param targetNode the target {@link Node} to eval the Duration
     *            {@link AbstractExpressionRuleType} against, can be
     *            <code>null</code>
     * @return {@link GDuration}
     * @throws OrchestrationPlanGeneratorException
     */
    public static GDuration getDuration(DurationType durationType, Node targetNode)
        throws OrchestrationPlanGeneratorException
    {
        //evaluate <ORCH:duration> durationExpression
        if (durationType != null && durationType.getDurationExpression() != null)
        {
            try
            {
                AbstractExpressionRuleType durationExpressionRuleType = durationType.getDurationExpression();

                //process for empty
                if (durationExpressionRuleType instanceof XqueryExpressionRuleType)
                {
                    XqueryExpressionRuleType durationExpression = (XqueryExpressionRuleType)durationExpressionRuleType;
                    // An XQuery element with no child nodes counts as an empty duration and is not
                    // evaluated.
                    if (durationExpression.getXquery().getDomNode().getChildNodes().getLength() == 0)
                    {
                        return EMPTY_DURATION;
                    }
                }

                Map<String, Object> xqueryParams = new HashMap<String, Object>();
                // The customer order is optional; when absent, the expression runs without the
                // inputDoc variable.
                Document customerOrder = OrchestrationXQueryFunctions.getCustomerOrder();

                // pass the customer order to the expression as 'inputDoc'
                if (customerOrder != null)
                {
                    xqueryParams.put("inputDoc", customerOrder);
                }

                String durationString = XQUERY_EXPR_RULE_HELPER.evaluateString(durationExpressionRuleType,
                                                                               targetNode,
                                                                               xqueryParams);
                // The result must be a lexical duration such as P1DT2H; anything else fails the
                // parse and is rethrown below as the checked exception.
                return new GDuration(durationString);
            }
            catch (Exception e)
            {
                LOG.error("Error Evaluating Duration XQueryExpression", e);
                // Any failure, including a parse error or a null pointer from the model, becomes a
                // checked generator exception carrying the cause.
                throw new OrchestrationPlanGeneratorException("Error Evaluating Duration XQueryExpression", e);
            }
        }

        //use <ORCH:duration> durationValue
        if (durationType != null && durationType.getDurationValue() != null)
        {
            return durationType.getDurationValue();
        }

        return EMPTY_DURATION;
    }

    /**
     * If expression is <code>null</code> Get <code>null</code>. Otherwise resolve the
     * {@link AbstractExpressionRuleType} to a value and parse it as an XML date-time.
     * 
     * @param expression the expression to resolve
     * @param targetNode the target {@link Node} to eval the Date
     *            {@link AbstractExpressionRuleType} against, can be
     *            <code>null</code>
     * @return the parsed {@link Date}, or <code>null</code> if the expression
     *            is empty or yields an empty value
     * @throws OrchestrationPlanGeneratorException
     */
    public static Date getDate(AbstractExpressionRuleType expression, Node targetNode)
        throws OrchestrationPlanGeneratorException
    {
        Date result = null;
        if (expression != null)
        {
            try
            {
                //process for empty
                if (expression instanceof XqueryExpressionRuleType)
                {
                    XqueryExpressionRuleType dateTimeExpression = (XqueryExpressionRuleType)expression;
                    // An XQuery element with no child nodes yields null and is not evaluated.
                    if (dateTimeExpression.getXquery().getDomNode().getChildNodes().getLength() == 0)
                    {
                        return result;
                    }
                }

                // No parameters are passed here, unlike getDuration, so date expressions cannot
                // see inputDoc.
                String dateString = XQUERY_EXPR_RULE_HELPER.evaluateString(expression, targetNode, null);

                // An empty or null evaluation result yields null rather than a parse error.
                if (StringUtils.isNotEmpty(dateString))
                {
                    result = new XMLDateTimeFormat().parseDate(dateString);
                }
            }
            catch (Exception e)
            {
                throw new OrchestrationPlanGeneratorException("Error Evaluating Date XQueryExpression", e);
            }
        }
        return result;
    }
}

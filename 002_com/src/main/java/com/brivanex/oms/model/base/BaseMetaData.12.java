package com.brivanex.oms.model.base;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.view.rule.def.base.BaseCalculateRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseConstraintRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseHelpDef;
import com.brivanex.oms.view.rule.def.base.BaseInformationRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseLayoutDef;
import com.brivanex.oms.view.rule.def.base.BaseLocationDef;
import com.brivanex.oms.view.rule.def.base.BaseLookupRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseStyleRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseTableDef;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import net.sf.saxon.trans.XPathException;
import oracle.communications.ordermanagement.rule.def.InstanceType;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseExternalInstanceDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseInlineInstanceDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseXQueryInstanceDef;
import org.apache.commons.logging.Log;
import org.jaxen.JaxenException;

/**
 * Metadata that builds view rule definitions from database rows and attaches their expressions,
 * instances and parameters.
 */
public class BaseMetaData implements MetaData
{

    /**
     * Rule defs keyed by VIEW_RULE_ID. This map is null until populated, and expression loading
     * dereferences it.
     */
    private Map<Long,XMLRuleDef>                viewRuleDefsForAll             = null;

    private static final Log LOG;

    /**
     * Attaches each expression row to a rule def that must already be in viewRuleDefsForAll, which
     * must be non-null. The five generic expression types are checked first and apply to any
     * AbstractViewRuleDef. Only other types are dispatched on the rule def's class. Unknown
     * combinations are ignored without a log.
     */
    private void addAllExpressionsForViewRuleDef(ResultSet rs) throws SQLException, XPathParseException
    {
        while (rs.next()) {
            // getLong returns 0 for SQL NULL, so a missing id becomes 0 rather than null.
            Long expressionId = new Long(rs.getLong("EXPRESSION_ID"));
            Long viewRuleId = new Long(rs.getLong("VIEW_RULE_ID"));
            String expressionType = rs.getString("EXPRESSION_TYPE");
            String expressionText = rs.getString("EXPRESSION_TEXT");
            String property1 = rs.getString("PROPERTY1");
            String property2 = rs.getString("PROPERTY2");
            String property3 = rs.getString("PROPERTY3");
            String property4 = rs.getString("PROPERTY4");
            String property5 = rs.getString("PROPERTY5");
            String property6 = rs.getString("PROPERTY6");
            String viewRuleType = rs.getString("VIEW_RULE_TYPE");
            XMLRuleDef viewRuleDef = viewRuleDefsForAll.get(viewRuleId);

            // Expressions whose rule was not created are skipped, so the rules must be loaded
            // before this runs.
            if (viewRuleDef == null) {
                LOG.warn("View Rule Expression[" + expressionId + "] not linked to view rule[" + viewRuleId
                        + "] - ignoring.");
                continue;
            }

            try {
                if ("expression".equals(expressionType)) {
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    ruleDef.addExpression(expressionText);
                }
                else if ("externalInstance".equals(expressionType)) {
                    String instanceName = property1, language = property2, adapter = property3, cacheScopeVal = property4, cacheTimeout = property5, cacheSize = property6;

                    // An empty or missing language falls back to the JVM default locale in lower
                    // case, for example "en_us".
                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    // A missing name becomes "", so all unnamed rows for one language share a
                    // single instance def.
                    if (instanceName == null) {
                        instanceName = "";
                    }
                    if (adapter != null) {
                        // getOrCreateInstanceDef keys on name and language. An externalInstance
                        // row and its parameter rows therefore meet in the same def whichever
                        // comes first in the result set.
                        BaseExternalInstanceDef externalInstanceDef = (BaseExternalInstanceDef) ruleDef
                                .getOrCreateInstanceDef(instanceName, language, new InstanceType("externalInstance",
                                        InstanceType.TypeSource.DB_SOURCE));
                        try {
                            externalInstanceDef.setAdapterClass(adapter,getModelClassLoader());
                        }
                        catch (ClassNotFoundException x) {
                            LOG.warn("View Rule instance[" + instanceName + "] has invalid adapter class [" + adapter
                                    + "]. This rule will be ignored." + viewRuleDef.toString());
                            ruleDef = null;
                        }
                        if (cacheScopeVal != null) {
                            // Scope mapping: NO_CACHE gives 0, NODE_CACHE_SCOPE gives 300, and
                            // SYSTEM_CACHE_SCOPE gives 500. Any other text is parsed as an
                            // integer, so "500" equals SYSTEM. Unparsable text keeps 300.
                            int cacheScope = 300;
                            if (cacheScopeVal.equalsIgnoreCase("NO_CACHE")) {
                                cacheScope = 0;
                                LOG.warn("View Rule external instance["
                                        + instanceName
                                        + "] has a cache scope value of NONE. This setting is not generally recommended as it may degrade performance. A cache scope of NODE or SYSTEM is prefered.");
                            }
                            else if (cacheScopeVal.equalsIgnoreCase("NODE_CACHE_SCOPE")) {
                                cacheScope = 300;
                            }
                            else if (cacheScopeVal.equalsIgnoreCase("SYSTEM_CACHE_SCOPE")) {
                                cacheScope = 500;
                            }
                            else {
                                try {
                                    cacheScope = new Integer(cacheScopeVal).intValue();
                                }
                                catch (NumberFormatException x) {
                                    LOG.warn("View Rule external instance[" + instanceName + "] has invalid cache scope["
                                            + cacheScopeVal + "] " + viewRuleDef.toString(), x);
                                }
                            }
                            externalInstanceDef.setCacheScope(cacheScope);
                        }
                        if (cacheTimeout != null) {
                            try {
                                // The timeout is parsed as a long and narrowed to int, so only the
                                // low 32 bits survive. For example, "3000000000" becomes
                                // -1294967296.
                                externalInstanceDef.setCacheTimeout(new Long(cacheTimeout).intValue());
                            }
                            catch (NumberFormatException x) {
                                LOG.warn("View Rule instance[" + instanceName + "] has invalid cache timeout["
                                        + cacheTimeout + "] " + viewRuleDef.toString(), x);
                            }
                        }
                        if (cacheSize != null) {
                            try {
                                externalInstanceDef.setCacheMaxSize(new Integer(cacheSize).intValue());
                            }
                            catch (NumberFormatException x) {
                                LOG.warn("View Rule instance[" + instanceName + "] has invalid cache max Size["
                                        + cacheSize + "] " + viewRuleDef.toString(), x);
                            }
                        }
                    }
                    else {
                        LOG.warn("Adapter class is missing for View Rule instance[" + instanceName
                                + "]. This rule will be ignored." + viewRuleDef.toString());
                    }
                }
                else if ("parameter".equals(expressionType)) {
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    String instanceName = property1, language = property2, propertyName = property3, parameterExpressionType = property4;

                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    if (instanceName == null) {
                        instanceName = "";
                    }
                    // Parameters without an explicit type are treated as "xpathType".
                    if (parameterExpressionType == null) {
                        parameterExpressionType = "xpathType";
                    }
                    BaseExternalInstanceDef externalInstanceDef = (BaseExternalInstanceDef) ruleDef.getOrCreateInstanceDef(
                            instanceName, language, new InstanceType("externalInstance",
                                    InstanceType.TypeSource.DB_SOURCE));
                    externalInstanceDef.addParameter(propertyName, expressionText, parameterExpressionType);
                }
                else if ("inlineInstance".equals(expressionType)) {
                    String instanceName = property1, language = property2;

                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    if (instanceName == null) {
                        instanceName = "";
                    }
                    BaseInlineInstanceDef inlineInstanceDef = (BaseInlineInstanceDef) ruleDef.getOrCreateInstanceDef(
                            instanceName, language, new InstanceType("inlineInstance", InstanceType.TypeSource.DB_SOURCE));
                    try {
                        // Every exception, including an XPathException, is caught here and only
                        // logged. A bad inline instance therefore leaves the rule enabled, unlike
                        // errors that reach the outer handlers.
                        inlineInstanceDef.setInstanceContent(expressionText);
                    }
                    catch (Exception x) {
                        LOG.warn("View Rule instance[" + instanceName + "] has invalid inline xml instance ["
                                + expressionText + "] " + viewRuleDef.toString());
                    }
                }
                else if ("xqueryInstance".equals(expressionType)) {
                    String instanceName = property1, language = property2;

                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    if (instanceName == null) {
                        instanceName = "";
                    }
                    BaseXQueryInstanceDef xqueryInstanceDef = (BaseXQueryInstanceDef) ruleDef.getOrCreateInstanceDef(
                            instanceName, language, new InstanceType("xqueryInstance", InstanceType.TypeSource.DB_SOURCE));
                    try {
                        // As with inline instances, a bad XQuery expression is only logged here
                        // and the rule stays enabled.
                        xqueryInstanceDef.setXQueryExpression(expressionText);
                    }
                    catch (Exception x) {
                        LOG.warn("View Rule instance[" + instanceName + "] has invalid inline xquery expression ["
                                + expressionText + "] " + viewRuleDef.toString());
                    }

                }
                else if (viewRuleDef instanceof BaseLookupRuleDef) {
                    BaseLookupRuleDef lookupRuleDef = (BaseLookupRuleDef) viewRuleDef;

                    if (expressionType.equalsIgnoreCase("labelSelector")) {
                        // Without an explicit column name, the selector expression itself names
                        // the column.
                        if (property1 == null) {
                            property1 = expressionText;
                        }
                        String columnName = property1;
                        // Integer.MAX_VALUE stays as the position when property2 is empty or does
                        // not parse.
                        int position = Integer.MAX_VALUE;
                        if (property2 != null && !property2.equals("")) {
                            try {
                                position = Integer.parseInt(property2);
                            }
                            catch (Exception x) {
                                LOG.warn("Invalid position value (property2) for lookup rule[" + viewRuleId + "]", x);
                            }
                        }
                        // Visibility is passed only when property3 is non-empty.
                        // Boolean.parseBoolean makes any text other than "true" (any case) false.
                        if (property3 != null && !property3.equals("")) {
                            lookupRuleDef.addColumn(columnName, expressionText, position, Boolean.parseBoolean(property3));
                        }
                        else {
                            lookupRuleDef.addColumn(columnName, expressionText, position);
                        }
                        // Sort order property4 and sort direction property5
                        int sortOrder = -1;
                        String sortDirection = null;
                        if (property4 != null && !property4.equals("")) {
                            // The sort order in property4 must be numeric when present. A
                            // NumberFormatException here is not caught by the handlers below, so
                            // it leaves the method and stops loading all remaining rows.
                            sortOrder = new Integer(property4).intValue();
                        }
                        if (property5 != null && !property5.equals("")) {
                            sortDirection = property5;
                        }
                        // Only a positive sort order adds a sort column. Zero, a negative value or
                        // an absent value leaves the column unsorted.
                        if (sortOrder > 0) {
                            lookupRuleDef.addSortbyColumn(sortOrder, property1, sortDirection);
                        }
                    }
                    else if (expressionType.equalsIgnoreCase("valueSelector")) {
                        if (property1 == null) {
                            property1 = expressionText;
                        }
                        String columnName = property1;
                        int position = Integer.MAX_VALUE;
                        if (property2 != null && !property2.equals("")) {
                            try {
                                position = Integer.parseInt(property2);
                            }
                            catch (Exception x) {
                                LOG.warn("Invalid position value (property2) for lookup rule[" + viewRuleId + "]", x);
                            }
                        }
                        // The value selector also names the result column, so a later
                        // valueSelector row for the same rule replaces it.
                        lookupRuleDef.setResultColumnName(columnName);
                        lookupRuleDef.addColumn(columnName, expressionText, position);
                        // Displayed and hidden are set as opposites. Any value other than "true"
                        // (any case) hides the column.
                        if (property3 != null) {
                            lookupRuleDef.setIsResultColumnDisplayed(Boolean.valueOf(property3));
                            lookupRuleDef.addColumnHidden(columnName, !Boolean.valueOf(property3));
                        }
                        // Open selection severity in property4
                        if (property4 != null && !property4.equals("")) {
                            try {
                                // VALID maps to 0, WARNING to 500, ERROR to 1000 and CRITICAL to
                                // 1500. Unrecognised text keeps 1000, the same as ERROR.
                                int severity = 1000;
                                if (property4.equalsIgnoreCase("VALID"))
                                    severity = 0;
                                else if (property4.equalsIgnoreCase("WARNING"))
                                    severity = 500;
                                else if (property4.equalsIgnoreCase("ERROR"))
                                    severity = 1000;
                                else if (property4.equalsIgnoreCase("CRITICAL"))
                                    severity = 1500;
                                lookupRuleDef.setOpenSelectionSeverity(severity);
                            }
                            catch (Exception x) {
                                LOG.warn("Invalid openSelectionSeverity value (property4) for lookup rule[" + viewRuleId
                                        + "]", x);
                            }
                        }
                        // Sort order property5 and sort direction property6
                        int sortOrder = -1;
                        String sortDirection = null;
                        if (property5 != null && !property5.equals("")) {
                            // The sort order in property5 must be numeric when present. A bad
                            // value throws out of the method and ends the loop for every remaining
                            // row.
                            sortOrder = new Integer(property5).intValue();
                        }
                        if (property6 != null && !property6.equals("")) {
                            sortDirection = property6;
                        }
                        if (sortOrder > 0) {
                            lookupRuleDef.addSortbyColumn(sortOrder, property1, sortDirection);
                        }
                    }
                    else if (expressionType.equalsIgnoreCase("baseSelector")) {
                        lookupRuleDef.setResultSelector(expressionText);
                    }
                    else if (expressionType.equals("label")) {
                        String columnName = property1;
                        String language = property2;
                        if (language == null || language.equals("")) {
                            language = Locale.getDefault().toString().toLowerCase();
                        }
                        lookupRuleDef.addColumnDescription(language, columnName, expressionText);
                    }
                }
                else if (viewRuleDef instanceof BaseCalculateRuleDef) {
                    BaseCalculateRuleDef calculateRuleDef = (BaseCalculateRuleDef) viewRuleDef;
                    if (expressionType.equalsIgnoreCase("calculation")) {
                        calculateRuleDef.setCalculationExpression(expressionText);
                    }
                }
                else if (viewRuleDef instanceof BaseConstraintRuleDef) {
                    BaseConstraintRuleDef constraintRuleDef = (BaseConstraintRuleDef) viewRuleDef;
                    if (expressionType.equalsIgnoreCase("message")) {
                        String language = property1;
                        if (language == null || language.equals("")) {
                            language = Locale.getDefault().toString().toLowerCase();
                        }

                        constraintRuleDef.addMessage(language, expressionText);
                    }
                }
                else if (viewRuleDef instanceof BaseStyleRuleDef) {
                    BaseStyleRuleDef styleRuleDef = (BaseStyleRuleDef) viewRuleDef;

                    if (expressionType.equalsIgnoreCase("newline")) {
                        styleRuleDef.setNewLineExpression(expressionText);
                    }
                    else if (expressionType.equalsIgnoreCase("placeInNewPage")) {
                        BaseLocationDef location = (BaseLocationDef) styleRuleDef.getLocationDef();
                        // Only "true" in any case places the field on a new page. Null and other
                        // text give false.
                        location.setPlaceInNewPage(Boolean.valueOf(expressionText));
                    }
                    else if (expressionType.equalsIgnoreCase("placeInPage")) {
                        BaseLocationDef location = (BaseLocationDef) styleRuleDef.getLocationDef();
                        location.setPageName(property1);
                    }
                    else if (expressionType.equalsIgnoreCase("pageDef")) {
                        BaseLayoutDef layoutDef = (BaseLayoutDef) styleRuleDef.getLayout();
                        String pageName = property1;
                        layoutDef.addPage(pageName);
                    }
                    else if ("tableDef".equals(expressionType)) {
                        BaseLayoutDef layoutDef = (BaseLayoutDef) styleRuleDef.getLayout();
                        BaseTableDef tableDef = (BaseTableDef) layoutDef.getTable();
                        tableDef.setEnabled(true);
                    }
                    else if ("columnDef".equals(expressionType)) {
                        BaseLayoutDef layoutDef = (BaseLayoutDef) styleRuleDef.getLayout();
                        BaseTableDef tableDef = (BaseTableDef) layoutDef.getTable();
                        String path = expressionText;
                        // A null or non-"true" property1 leaves the column visible.
                        boolean hidden = Boolean.valueOf(property1);
                        tableDef.addColumn(path, hidden);
                    }
                    else if (expressionType.equals("label")) {
                        BaseLayoutDef layoutDef = (BaseLayoutDef) styleRuleDef.getLayout();
                        String pageName = property1;
                        String language = property2;
                        if (language == null || language.equals("")) {
                            language = Locale.getDefault().toString().toLowerCase();
                        }
                        layoutDef.addPageDescription(language,pageName, expressionText);
                    }
                    else if (expressionType.equalsIgnoreCase("secretField")) {
                        styleRuleDef.setSecretFieldExpression(expressionText);
                    }
                }
                else if (viewRuleDef instanceof BaseInformationRuleDef) {
                    BaseInformationRuleDef informationRuleDef = (BaseInformationRuleDef) viewRuleDef;
                    // Information rules take the language from property1, not property2 as the
                    // instance and label rows do. property2 holds the help topic instead.
                    String language = property1;

                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    if (expressionType.equalsIgnoreCase("label")) {
                        informationRuleDef.setLabelForLanguage(language, expressionText);
                    }
                    else if (expressionType.equalsIgnoreCase("hint")) {
                        informationRuleDef.setHintForLanguage(language, expressionText);
                    }
                    else if (expressionType.equalsIgnoreCase("help")) {
                        BaseHelpDef helpDef = new BaseHelpDef();
                        helpDef.setHelpTopic(property2);
                        helpDef.setHelpHtml(expressionText);
                        informationRuleDef.setHelpForLanguage(language, helpDef);
                    }
                }
            }
            catch (XPathException x) {
                LOG.error("Error loading view rule: ruleType[" + viewRuleType + "] expressionType[" + expressionType + "] rule["
                        + viewRuleId + "]", x);
                ((AbstractViewRuleDef) viewRuleDef).setEnabled(false);
            }
            catch (JaxenException x)
            {
                LOG.error("Error loading view rule: ruleType[" + viewRuleType + "] expressionType[" + expressionType + "] rule["
                        + viewRuleId + "] expression["+expressionText+"]", x);
                ((AbstractViewRuleDef) viewRuleDef).setEnabled(false);
            }

        }
    }

    /**
     * Checked exception carrying a message and the underlying cause. The fixed serialVersionUID
     * keeps its serialized form stable.
     */
    public static class XPathParseException extends Exception {
        private static final long serialVersionUID = -5941456808276373955L;
        
        public XPathParseException(String msg, Throwable cause) {
            super(msg, cause);
        }

    }

    /**
     * Reads the rule-level columns of the current row without moving the cursor. The caller must
     * position viewRuleRS first.
     */
    private XMLRuleDef createViewRuleDef(Long viewRuleId, ResultSet viewRuleRS) throws SQLException
    {
        String viewRuleType = viewRuleRS.getString("VIEW_RULE_TYPE");
        String isFinal = viewRuleRS.getString("RULE_IS_FINAL");
        String override = viewRuleRS.getString("RULE_OVERRIDES");
        String property1 = viewRuleRS.getString("PROPERTY1");
        String property2 = viewRuleRS.getString("PROPERTY2");
        String property3 = viewRuleRS.getString("PROPERTY3");
        String property4 = viewRuleRS.getString("PROPERTY4");
        String property5 = viewRuleRS.getString("PROPERTY5");
        String property6 = viewRuleRS.getString("PROPERTY6");
        return createViewRuleDef(viewRuleId, viewRuleType, isFinal, override, property1, property2, property3, property4,
                property5, property6);
    }
}
